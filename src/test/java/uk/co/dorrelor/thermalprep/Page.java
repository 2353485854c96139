package uk.co.dorrelor.thermalprep;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test side of the page: records what the activity sends and calls the activity as the page does. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  static final List<JSONObject> sent = new CopyOnWriteArrayList<>();
  private static int read;

  @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    try {
      sent.add(new JSONObject(script.substring("receive(".length(), script.length() - 1)));
    } catch (Exception e) {
      throw new AssertionError(script, e);
    }
  }

  static MainActivity start() { return start(activity -> { }); }

  /** Starts the activity; before runs once it is created, before it resumes. */
  static MainActivity start(java.util.function.Consumer<MainActivity> before) {
    sent.clear();
    read = 0;
    var controller = Robolectric.buildActivity(MainActivity.class).create();
    before.accept(controller.get());
    return controller.start().postCreate(null).resume().visible().get();
  }

  static WebView web(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static void call(MainActivity activity, String action, String json) {
    ((MainActivity.Page) shadowOf(web(activity)).getJavascriptInterface("host")).call(action, json);
  }

  /** The next message of this type that the page has not yet seen; errors fail the wait unless awaited. */
  static JSONObject await(String type) throws Exception {
    long end = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      while (read < sent.size()) {
        JSONObject message = sent.get(read++);
        if (message.getString("type").equals(type)) return message;
        if (message.getString("type").equals("error")) throw new AssertionError("error: " + message.opt("data"));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + type + " after " + sent.get(read - 1).optString("type"));
  }

  static Object data(String type) throws Exception { return await(type).opt("data"); }
}
