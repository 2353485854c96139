/*
 * Covers the two ways the app updates. The first is Play updates, with FakeAppUpdateManager and
 * the dialogs they show. The second is page bundles fetched through a Tunnel set up for the whole
 * JVM. A bundle is offered, waits for a running import, installs, and loads after restart. Later
 * it fails on a bad checksum or a bad signature, and falls back to the built-in page once its
 * files are gone.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class UpdatesTest {
  /**
   * Idles the main looper every 10 ms for up to 10 s. Returns "title: message" of the latest
   * showing dialog, or "none".
   */
  static String dialog() throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
      if (shown != null && shown.isShowing()) return shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage();
    }
    return "none";
  }

  @Test public void playOffersDownloadsAndAsksToRestart() throws Exception {
    FakeAppUpdateManager[] play = new FakeAppUpdateManager[1];
    // Swaps the activity's Play updater for one backed by a fake reporting version 15. The prefs
    // record that version 15 was offered just now.
    MainActivity activity = Page.start(created -> {
      play[0] = new FakeAppUpdateManager(created);
      play[0].setUpdateAvailable(15);
      // Offered automatically a moment ago: only a manual check offers it again today.
      created.getSharedPreferences("app-updates", Activity.MODE_PRIVATE).edit()
          .putInt("offered-version", 15).putLong("offered-at", System.currentTimeMillis()).commit();
      created.play.close();
      created.play = new PlayUpdates(created, created, play[0]);
    });
    Page.call(activity, "updates", null);
    assertTrue(dialog().startsWith("A new version is available"));
    // The positive button starts the update. The fake then accepts, downloads and completes, and
    // the app reports it ready.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    activity.onActivityResult(PlayUpdates.REQUEST_CODE, Activity.RESULT_OK, null);
    play[0].userAcceptsUpdate();
    play[0].downloadStarts();
    play[0].downloadCompletes();
    assertTrue(dialog().startsWith("Update ready"));

    ShadowAlertDialog.reset();
    // A fresh activity with its default updater offers no Play update.
    Page.call(Page.start(), "updates", null);
    assertTrue(dialog().contains("Updates are available for copies installed through Google Play."));
  }

  /**
   * Reads the status from the next "update" value the page was sent.
   */
  static String status() throws Exception { return ((JSONObject) Page.data("update")).getString("status"); }

  @Test public void pageUpdatesDownloadRestartAndFallBack() throws Exception {
    // The bundle is a zip holding one index.html. Its SHA-256 in hex becomes the release checksum.
    var zip = new ByteArrayOutputStream();
    try (var out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("index.html"));
      out.write("<p>ui.1</p>".getBytes());
    }
    String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip.toByteArray()));
    JSONObject release = UpdateRulesTest.release("0.6.2-ui.1", 1, sum);
    // Single-element arrays let the dispatcher lambda see later changes to what is served.
    String[] served = {UpdateRulesTest.envelope(release, release)};
    byte[][] bundle = {zip.toByteArray()};
    // Paths ending in /latest.json get the signed envelope, /slow never answers, and any other
    // path gets the bundle bytes. forJvm routes the app's own https fetches through the tunnel.
    try (Tunnel tunnel = new Tunnel(request -> request.getPath().endsWith("/latest.json")
        ? new MockResponse().setBody(served[0]) : request.getPath().equals("/slow")
        ? new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) : new MockResponse().setBody(new Buffer().write(bundle[0])),
        "assets.example", "assets.vendor.example").forJvm()) {
      MainActivity activity = Page.start();
      Page.call(activity, "ready", "{\"version\":\"0.6.2\"}");
      assertEquals("checking", status());
      JSONObject offer = (JSONObject) Page.data("update");
      assertEquals("0.6.2-ui.1", offer.getJSONObject("release").getString("version"));
      // The bundle downloads beside the user's job: it waits for that job to end.
      activity.importers = () -> new WebImport(tunnel.client());
      // The slow import keeps a job running, so the download waits until the cancel ends it.
      Page.call(activity, "import", "{\"url\":\"https://assets.example/slow\"}");
      Page.call(activity, "download", null);
      assertEquals("waiting", status());
      Page.call(activity, "cancel", null);
      assertEquals("ready", status());
      Page.await("error");
      // Dots in the version become underscores in the folder, so "0.6.2-ui.1" gives "0_6_2-ui_1".
      Page.call(activity, "restart", null);
      String page = shadowOf(Page.web(activity)).getLastLoadedUrl();
      assertTrue(page.endsWith("/bundles/0_6_2-ui_1/index.html"));
      Page.call(activity, "ready", "{\"version\":\"0.6.2-ui.1\"}");
      assertEquals("checking", status());
      assertEquals("current", status());

      // The next start opens the installed page; a newer release whose bundle is damaged fails.
      activity = Page.start();
      // A new start opens the installed bundle rather than the built-in page.
      assertEquals(page, shadowOf(Page.web(activity)).getLastLoadedUrl());
      // The checksum is still the first zip's, while the bundle is now other bytes, so the
      // download fails.
      JSONObject next = UpdateRulesTest.release("0.6.2-ui.2", 2, sum);
      served[0] = UpdateRulesTest.envelope(next, next);
      bundle[0] = "damaged".getBytes();
      Page.call(activity, "ready", "{\"version\":\"0.6.2-ui.1\"}");
      assertEquals("checking", status());
      assertEquals("download", status());
      Page.call(activity, "download", null);
      assertEquals("error", status());
      // The signature covers release, but the payload is next, so the check ends in error.
      served[0] = UpdateRulesTest.envelope(release, next);
      Page.call(activity, "updates", null);
      assertEquals("checking", status());
      assertEquals("error", status());

      // A bundle that has gone missing gives way to the built-in page.
      File folder = new File(activity.getFilesDir(), "bundles/0_6_2-ui_1");
      // Emptying the folder makes the next start load BUILT_IN.
      for (File file : folder.listFiles()) file.delete();
      assertEquals(MainActivity.BUILT_IN, shadowOf(Page.web(Page.start())).getLastLoadedUrl());
    }
  }
}
