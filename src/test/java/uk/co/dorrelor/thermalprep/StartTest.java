package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app on the host: `mvn test -Dtest=StartTest` prints what the page was sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartTest {
  @Test public void opensThePageAndChecksForPageUpdates() throws Exception {
    MainActivity activity = Page.start();
    // The app's own manifest reaches the host: its launcher activity and its theme, with no action bar.
    assertEquals(MainActivity.class.getName(), activity.getPackageManager()
        .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    assertNull(activity.getActionBar());
    // The app targets API 34, so the bars take the paper colour behind their dark icons.
    assertEquals(android.graphics.Color.rgb(246, 247, 242), activity.getWindow().getNavigationBarColor());
    WebView web = Page.web(activity);
    assertSame(web, ((android.view.ViewGroup) web.getParent()).getChildAt(0));
    assertEquals(MainActivity.BUILT_IN, shadowOf(web).getLastLoadedUrl());
    Page.call(activity, "ready", "{\"version\":\"0.6.2\"}");
    assertEquals("checking", ((JSONObject) Page.data("update")).getString("status"));
    // No update server is reachable from the host.
    assertEquals("error", ((JSONObject) Page.data("update")).getString("status"));
    for (JSONObject message : Page.sent) System.out.println("page <- " + message);
  }
}
