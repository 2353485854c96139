/*
 * Checks for a newer release and reports each step to the Host as a JSON event carrying status,
 * manual and later. ready must come first: it records the running version and starts a check, and
 * resume repeats the check once CHECK_EVERY has passed. Each check runs on one background thread,
 * reads metadata capped at 32 KiB and passes it to UpdateCatalog.verify with a bundled public key.
 * It then returns to the UI thread to report "current", "download" or "error". downloaded accepts
 * a bundle id, which onIdle reports and restart hands to host.activate; close stops the work.
 */
package uk.co.dorrelor.thermalprep;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

final class LiveUpdates implements AutoCloseable {
  /**
   * Ten minutes.
   */
  static final long CHECK_EVERY = 10 * 60_000L;

  interface Host {
    boolean blocked();

    void activate(String id);

    void event(JSONObject event);
  }

  private final Activity activity;

  private final Host host;

  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private final OkHttpClient client = new OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .callTimeout(15, TimeUnit.SECONDS)
      .build();

  /**
   * Written by the worker and read by close on another thread, hence volatile.
   */
  private volatile Call call;

  /**
   * An empty bundleId means no accepted download.
   */
  private String current = "", bundleId = "";

  private UpdateCatalog.Release release;

  private long lastCheck;

  private boolean pageReady, manual, later, checking, installing, closed;

  LiveUpdates(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
  }

  boolean installing() { return installing; }

  String currentVersion() { return current; }

  // Trailing sequence number of a "0.6.2-ui.N" version, or 0 for any other version.
  static int currentSequence(String version) {
    try {
      // If the version matches the pattern, the digits after its last dot are parsed, so a version
      // ending ".12" gives 12; a parse failure also gives 0.
      return version.matches(UpdateCatalog.VERSION_PATTERN)
          ? Integer.parseInt(version.substring(version.lastIndexOf('.') + 1)) : 0;
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Resets all state for the page's version; lastCheck 0 makes resume due at once, though check
   * runs anyway.
   */
  void ready(JSONObject app) {
    pageReady = true;
    installing = false;
    current = app.optString("version", "");
    bundleId = "";
    release = null;
    lastCheck = 0;
    check(false);
  }

  void resume() {
    if (pageReady && System.currentTimeMillis() - lastCheck > CHECK_EVERY) check(false);
  }

  void check(boolean manual) {
    // At most one check runs at a time, and none runs before ready or during an install.
    if (closed || checking || installing || !pageReady) return;
    this.manual = manual;
    checking = true;
    lastCheck = System.currentTimeMillis();
    later = false;
    event("checking", null);
    worker.execute(() -> {
      UpdateCatalog.Release found = null;
      Exception failure = null;
      try {
        String publicKey;
        // The key asset is read with the same 32 KiB cap as the metadata.
        try (var in = activity.getAssets().open("ota-public-key.pem")) {
          publicKey = new String(bounded(in, 32 * 1024), StandardCharsets.US_ASCII);
        }
        var request = new Request.Builder()
            .url("https://assets.example/apps/thermal-prep/ota/" + UpdateCatalog.RUNTIME + "/latest.json")
            .header("Cache-Control", "no-cache")
            .build();
        call = client.newCall(request);
        try (var response = call.execute()) {
          if (!response.isSuccessful() || response.body() == null) throw new IOException("Update check failed");
          byte[] metadata;
          try (var in = response.body().byteStream()) { metadata = bounded(in, 32 * 1024); }
          if (metadata.length > 32 * 1024) throw new IOException("Update metadata too large");
          found = UpdateCatalog.verify(new String(metadata, StandardCharsets.UTF_8), publicKey, BuildConfig.VERSION_CODE);
        }
      } catch (Exception error) { failure = error; }
      UpdateCatalog.Release availableRelease = found;
      Exception availableFailure = failure;
      activity.runOnUiThread(() -> {
        if (closed) return;
        checking = false;
        // A release is offered unless its version equals the current one or the current sequence
        // is higher; for example, current 5 against release 3 reports "current", while equal
        // sequences with different versions still offer a download.
        if (availableFailure != null) event("error", null);
        else if (availableRelease.version().equals(current) || currentSequence(current) > availableRelease.sequence())
          event("current", null);
        else { release = availableRelease; event("download", release); }
      });
    });
  }

  static byte[] bounded(InputStream in, int limit) throws IOException {
    var out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096]; int read;
    while ((read = in.read(buffer)) != -1) {
      // The check runs before writing, so the result never exceeds limit bytes.
      if (out.size() + read > limit) throw new IOException("Update metadata too large");
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  void downloaded(JSONObject bundle) {
    // Bundles for any version other than the pending release, or with ids outside the allowed
    // characters, are ignored.
    if (release == null || !release.version().equals(bundle.optString("version"))) return;
    String id = bundle.optString("id");
    if (!id.matches("[a-zA-Z0-9_-]{1,128}")) return;
    bundleId = id;
    onIdle();
  }

  void onIdle() {
    // Reports "waiting" while the host is blocked, otherwise "ready".
    if (!closed && !bundleId.isEmpty() && !installing)
      event(host.blocked() ? "waiting" : "ready", release);
  }

  /**
   * later stays true in every event until the next check resets it.
   */
  void later() { later = true; event("later", release); }

  void restart() {
    if (closed || bundleId.isEmpty() || host.blocked() || installing) return;
    // Set before activate so repeated calls are ignored until failed or ready clears it.
    installing = true;
    host.activate(bundleId);
  }

  void failed() { installing = false; event("error", null); }

  private void event(String type, UpdateCatalog.Release detail) {
    try {
      // Errors from building the event or from the host are swallowed.
      var event = new JSONObject().put("status", type)
          .put("manual", manual).put("later", later);
      if (detail != null) event.put("release", detail.json());
      host.event(event);
    } catch (Exception ignored) {}
  }

  @Override public void close() {
    // closed makes a callback already queued on the UI thread return without emitting.
    closed = true;
    if (call != null) call.cancel();
    worker.shutdownNow();
    client.dispatcher().executorService().shutdown();
    client.connectionPool().evictAll();
  }
}
