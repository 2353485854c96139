/*
 * Hosts the app's web page in a WebView and turns each named action the page sends through
 * host.call into document, save, printer or update work, answering with receive messages that
 * carry a type and data. Long operations go through job, which runs them one after another on a
 * single worker thread, brackets each with PrintGuard begin and end, and reports busy, recovery
 * and the outcome on the UI thread. Jobs copy the fields they need into locals before they are
 * queued. Page bundles offered by LiveUpdates are downloaded on a second thread, and activate
 * stores the chosen bundle id and reloads the page.
 */
package uk.co.dorrelor.thermalprep;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: shows the page in a WebView inside SafeArea's shell and joins the page's calls to the
 * app's classes. The page calls {@code host.call(action, json)}; the activity answers through
 * {@code receive({type, data})}. Long work runs on one worker thread, one job at a time, and its
 * result or error returns on the UI thread.
 */
public final class MainActivity extends Activity implements LiveUpdates.Host, PlayUpdates.Host {
  /**
   * The page in the app's assets: load and fallBack open it, and the error handler skips it, so a
   * failing built-in page does not trigger another fallback.
   */
  static final String BUILT_IN = "file:///android_asset/index.html";
  /**
   * Request codes for the open and save dialogs and for the permission request; onActivityResult
   * also tells DocumentScanner.REQUEST and PlayUpdates.REQUEST_CODE apart from these.
   */
  static final int OPEN = 1, SAVE = 2, PERMISSIONS = 3;

  /**
   * A result callback that may throw; job catches what it throws and passes it to fail.
   */
  interface Done<T> { void accept(T value) throws Exception; }

  /**
   * A single thread, so jobs run in the order they are queued and never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Kept apart from the worker so a bundle download does not wait in the queue behind document
   * jobs.
   */
  private final ExecutorService downloads = Executors.newSingleThreadExecutor();
  private final DocumentScanner scanner = new DocumentScanner();
  /**
   * A supplier, so each import gets a new WebImport; it is not private, so another class in the
   * package can replace it.
   */
  Supplier<WebImport> importers = WebImport::new;
  PlayUpdates play;
  private WebView web;
  private SharedPreferences preferences;
  private BluetoothPrinter printer;
  private LiveUpdates live;
  private PrintGuard guard;
  private WebImport importer;
  /**
   * The open document; its cache copy is deleted when another document replaces it.
   */
  private ImagePrep.Source source;
  /**
   * The last successful preview, which print encodes; it is null from a new document until its
   * prepare finishes.
   */
  private ImagePrep.Result prepared;
  /**
   * The guard revision that the preview in prepared was made for, or -1 before any preview.
   */
  private long preparedRevision = -1;
  private JSONObject settings = new JSONObject();
  /**
   * The release from the last update event with status "download"; the download action reads it.
   */
  private JSONObject offered;
  /**
   * Pages chosen by save(JSONObject), held until the save dialog answers with a target.
   */
  private int[] savePages;
  /**
   * The printer address from the last successful connect; empty until then.
   */
  private String address = "";
  /**
   * busy is true from job start until its result is handled; printing is set when a print job is
   * queued and cleared when any job ends, and lets cancel drop the printer link.
   */
  private boolean busy, printing;
  /**
   * Volatile because the UI thread sets it and the worker reads it through the suppliers given to
   * WebImport, ContentPdf and PreparedPdf; job resets it before each job.
   */
  private volatile boolean cancelled;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    preferences = getSharedPreferences("page", MODE_PRIVATE);
    // A print that started before the activity was recreated still waits for fresh paper.
    guard = new PrintGuard(saved != null && saved.getBoolean("recovery"));
    // The callback tells the page there is no printer by sending "printer" with null data.
    printer = new BluetoothPrinter(this, () -> send("printer", null));
    live = new LiveUpdates(this, this);
    play = new PlayUpdates(this, this, AppUpdateManagerFactory.create(this));
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // File access lets the WebView open downloaded bundles, which load opens by file URI under the
    // app's files.
    web.getSettings().setAllowFileAccess(true);
    web.addJavascriptInterface(new Page(), "host");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame error on a page other than the built-in one falls back; errors of
        // subresources are ignored.
        if (request.isForMainFrame() && !BUILT_IN.equals(request.getUrl().toString())) fallBack();
      }
    });
    setContentView(SafeArea.wrap(this, web));
    load();
  }

  @Override protected void onResume() {
    super.onResume();
    play.resume();
    live.resume();
  }

  @Override protected void onPause() {
    play.pause();
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Stored so that onCreate can rebuild the guard with a print still waiting for fresh paper.
    out.putBoolean("recovery", guard.recovery());
  }

  @Override protected void onDestroy() {
    // The helpers close before the WebView is destroyed; a job that ends later still calls send,
    // which catches the failure of a page that is gone.
    live.close();
    play.close();
    printer.close();
    worker.shutdownNow();
    downloads.shutdownNow();
    web.destroy();
    super.onDestroy();
  }

  /** The page's one entry point; every call runs on the UI thread. */
  final class Page {
    /**
     * JavaScript interface methods run on a WebView background thread, so each call is moved to
     * the UI thread, where handle and the fields it touches are used.
     */
    @JavascriptInterface public void call(String action, String json) {
      runOnUiThread(() -> handle(action, json));
    }
  }

  /**
   * Null or empty json parses as an empty object; an unknown action, bad JSON or any thrown
   * exception ends in fail, which sends the message to the page as an error.
   */
  void handle(String action, String json) {
    try {
      JSONObject args = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
      switch (action) {
        case "ready" -> {
          live.ready(args);
          // After ready, the page learns whether a print is still waiting for fresh paper.
          send("recovery", guard.recovery());
        }
        case "open" -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/pdf", "image/jpeg", "image/png"}), OPEN);
        case "scan" -> scanner.start(this, this::startScan, this::fail);
        case "prepare" -> {
          guard.changed();
          // The new settings replace the old object whole, so options the page leaves out are no
          // longer set.
          settings = args;
          prepare();
        }
        case "save" -> save(args);
        case "import" -> {
          // The field lets cancel reach the running import; the local keeps this call's importer
          // even if a later import replaces the field.
          WebImport current = importer = importers.get();
          String url = args.optString("url");
          draft(() -> current.fetch(url, () -> cancelled, this::progress));
        }
        case "text" -> draft(() -> new WebImport.Draft(args.optString("title"), "", args.optString("text")));
        case "cancel" -> {
          // The flag stays set until the next job starts, so work that polls it stops early.
          cancelled = true;
          if (importer != null) importer.cancel();
          if (printing) {
            // Cancelling a print drops the link, as disconnect does.
            printer.cancel();
            send("printer", null);
          }
        }
        case "devices" -> devices();
        case "connect" -> connect(args.optString("address"));
        case "disconnect" -> {
          printer.disconnect();
          send("printer", null);
        }
        case "check" -> {
          // The page confirms the preview it shows; the revision recorded here is the one print
          // later passes to guard.approve.
          guard.checked(preparedRevision);
          send("checked", preparedRevision);
        }
        case "print" -> print(args);
        case "fresh-paper" -> {
          guard.freshPaper();
          send("recovery", false);
        }
        case "replies" -> send("replies", new JSONArray(printer.replies()));
        case "updates" -> {
          play.check(true);
          live.check(true);
        }
        // offered is null before any download event, and download then returns without work.
        case "download" -> download(offered);
        case "later" -> live.later();
        case "restart" -> live.restart();
        default -> throw new IllegalArgumentException("Unknown action: " + action);
      }
    } catch (Exception error) {
      fail(error);
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // PlayUpdates gets its result before the OK check, so a declined or cancelled update also
    // reaches it.
    if (request == PlayUpdates.REQUEST_CODE) play.result(result);
    if (result != RESULT_OK || data == null) return;
    try {
      if (request == OPEN && data.getData() != null) {
        // A picked file keeps the current settings, while a scan opens with the settings
        // DocumentScanner derives from them.
        openUri(data.getData(), displayName(data.getData()), settings);
      } else if (request == DocumentScanner.REQUEST) {
        DocumentScanner.Scan scan = scanner.read(data);
        if (scan != null)
          openUri(scan.pdf(), DocumentScanner.name(scan.pages()), DocumentScanner.settingsFor(settings));
      } else if (request == SAVE && data.getData() != null) {
        save(data.getData());
      }
    } catch (Exception error) {
      fail(error);
    }
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // When the first permission asked for, Bluetooth connect, is granted, the device list is
    // fetched again.
    if (request == PERMISSIONS && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
      handle("devices", null);
  }

  // Jobs

  /** Runs work on the worker as the one operation of PrintGuard; done or fail follow on the UI thread. */
  private <T> void job(Callable<T> work, Done<T> done) {
    // Starting a job clears cancelled, so a cancel sent to the previous job does not stop this
    // one.
    guard.begin();
    busy = true;
    cancelled = false;
    send("busy", true);
    worker.execute(() -> {
      T value = null;
      Exception failure = null;
      try {
        value = work.call();
      } catch (Exception error) {
        failure = error;
      }
      // Copied into effectively final locals because the UI lambda cannot capture the reassigned
      // variables.
      T result = value;
      Exception error = failure;
      runOnUiThread(() -> {
        // Busy state is cleared before done runs, so done can queue another job, as opened does
        // through prepare.
        guard.end();
        busy = false;
        printing = false;
        send("busy", false);
        send("recovery", guard.recovery());
        play.onIdle();
        live.onIdle();
        try {
          // Rethrown so a failure of the work and a failure of done reach fail by the same path.
          if (error != null) throw error;
          done.accept(result);
        } catch (Exception thrown) {
          fail(thrown);
        }
      });
    });
  }

  private void startScan(IntentSender sender) {
    try {
      startIntentSenderForResult(sender, DocumentScanner.REQUEST, null, 0, 0, 0);
    } catch (IntentSender.SendIntentException error) {
      fail(error);
    }
  }

  /** Copies a picked or scanned file into the cache and opens it as the document. */
  private void openUri(Uri uri, String name, JSONObject newSettings) {
    // The content is copied into a cache file so ImagePrep reads a local file; if copying or
    // inspecting fails, as for a text file, the copy is deleted and the error goes to fail.
    job(() -> {
      File file = File.createTempFile("document", null, getCacheDir());
      try (var in = getContentResolver().openInputStream(uri); var out = new FileOutputStream(file)) {
        in.transferTo(out);
        return ImagePrep.inspect(file, name);
      } catch (Exception error) {
        file.delete();
        throw error;
      }
    }, opened -> opened(opened, newSettings));
  }

  /** Writes a web page or pasted text as an A4 PDF and opens it as the document. */
  private void draft(Callable<WebImport.Draft> fetch) {
    // fetch runs on the worker, so a web import happens off the UI thread; a blank title names the
    // document "Text.pdf", and "Notes" gives "Notes.pdf".
    job(() -> {
      WebImport.Draft draft = fetch.call();
      File file = File.createTempFile("document", ".pdf", getCacheDir());
      ContentPdf.write(file, draft, () -> cancelled, this::progress);
      return ImagePrep.inspect(file, (draft.title().isBlank() ? "Text" : draft.title()) + ".pdf");
    }, opened -> opened(opened, settings));
  }

  private void opened(ImagePrep.Source opened, JSONObject newSettings) throws Exception {
    if (source != null) source.file().delete();
    source = opened;
    prepared = null;
    // put changes newSettings and returns it, so the settings object the page receives starts at
    // page 1.
    settings = newSettings.put("page", 1);
    guard.changed();
    send("document", new JSONObject().put("name", opened.name()).put("pages", opened.pages()));
    send("settings", settings);
    prepare();
  }

  /**
   * Source, settings and revision are read when prepare is called; the array carries the Result
   * out of the worker, and prepared and preparedRevision change only when the preview succeeds.
   */
  private void prepare() {
    if (source == null) return;
    ImagePrep.Source from = source;
    JSONObject options = settings;
    long revision = guard.revision();
    ImagePrep.Result[] result = new ImagePrep.Result[1];
    job(() -> {
      result[0] = ImagePrep.prepare(from, options);
      return new JSONObject().put("original", dataUrl(result[0].original()))
          .put("prepared", dataUrl(result[0].prepared()))
          .put("black", result[0].blackPixels()).put("revision", revision);
    }, preview -> {
      prepared = result[0];
      preparedRevision = revision;
      send("preview", preview);
    });
  }

  private void save(JSONObject args) throws Exception {
    if (source == null) return;
    // resolve turns the mode, custom text, current page and page count into page numbers, for
    // example custom "1–2" of 3 pages gives 1 and 2; its error message reaches the page through
    // fail.
    savePages = PageSelection.resolve(args.optString("mode"), args.optString("custom"),
        settings.optInt("page", 1), source.pages());
    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
        .putExtra(Intent.EXTRA_TITLE, source.name().replaceFirst("(\\.[^.]*)?$", ".pdf")), SAVE);
  }

  private void save(Uri target) {
    ImagePrep.Source from = source;
    JSONObject options = settings;
    int[] pages = savePages;
    job(() -> {
      // A fixed name is enough because jobs run one at a time; the finally deletes it whether
      // writing succeeds or fails.
      File file = new File(getCacheDir(), "save.pdf");
      try {
        PreparedPdf.write(file, from, options, pages, () -> cancelled, (done, total) ->
            send("progress", "Saving page " + Math.min(done + 1, total) + " of " + total + "…"));
        // Mode "wt" truncates the target, so a shorter PDF leaves none of an older file's bytes
        // behind.
        try (var in = new FileInputStream(file); var out = getContentResolver().openOutputStream(target, "wt")) {
          in.transferTo(out);
        }
      } finally {
        file.delete();
      }
      return pages.length;
    }, count -> send("saved", count));
  }

  private void devices() throws Exception {
    // From Android 12 the missing permission throws a SecurityException, which fail turns into a
    // permission request; once granted, onRequestPermissionsResult lists devices again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
      throw new SecurityException("Allow nearby devices to connect to the F11.");
    BluetoothManager manager = getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    JSONArray list = new JSONArray();
    // With no adapter or Bluetooth off the page gets an empty list.
    if (adapter != null && adapter.isEnabled())
      for (BluetoothDevice device : adapter.getBondedDevices())
        list.put(new JSONObject().put("name", device.getName()).put("address", device.getAddress()));
    send("devices", list);
  }

  private void connect(String chosen) {
    // A cancelled print leaves the session cancelled until it is reset.
    printer.reset();
    job(() -> {
      printer.connect(chosen);
      return chosen;
    }, connected -> {
      address = connected;
      send("printer", connected);
    });
  }

  private void print(JSONObject args) {
    // The preview and its revision are read now; guard.approve runs first inside the job, so if it
    // throws no print data is built or sent.
    long revision = preparedRevision;
    ImagePrep.Result page = prepared;
    int density = args.optInt("density", 8), paper = args.optInt("paper", 101);
    job(() -> {
      guard.approve(revision);
      byte[] data = F11Encoder.job(page.packed(), ImagePrep.WIDTH, ImagePrep.HEIGHT, density, paper);
      PrinterSession.Progress progress = (written, total) ->
          send("progress", "Sending " + written * 100L / total + "%");
      // chunk and pause are read together, so a call with chunk but no pause fails.
      if (args.has("chunk"))
        printer.send(address, data, args.getInt("chunk"), args.getLong("pause"), guard::transmitting, progress);
      else
        printer.send(address, data, guard::transmitting, progress);
      return printer.lastSendMillis();
    }, millis -> send("printed", millis));
    // Set after queueing but still safe, because the job's end callback is posted to the UI thread
    // and cannot run until this call returns.
    printing = true;
  }

  /**
   * Fetches the offered page bundle, checks its SHA-256 and unpacks it under the app's files. It is
   * not one of the page's jobs: it runs beside them, and LiveUpdates has it wait for the current one.
   */
  private void download(JSONObject release) {
    if (release == null) return;
    downloads.execute(() -> {
      String id;
      try {
        byte[] zip;
        try (Response response = new OkHttpClient().newCall(
            new Request.Builder().url(release.getString("url")).build()).execute()) {
          if (!response.isSuccessful()) throw new IOException("Download failed");
          // The whole bundle is held in memory for hashing and unzipping.
          zip = response.body().bytes();
        }
        StringBuilder hex = new StringBuilder();
        // Two lower-case hex digits per byte; the comparison is exact, so the release checksum
        // must be lower case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) hex.append(String.format("%02x", b));
        if (!hex.toString().equals(release.getString("checksum"))) throw new SecurityException("Checksum mismatch");
        // Dots become underscores for the folder name: "1.4.2" becomes "1_4_2".
        id = release.getString("version").replace('.', '_');
        File folder = new File(getFilesDir(), "bundles/" + id);
        // The trailing separator keeps a sibling folder with a longer name, such as "1_4_20" next
        // to "1_4_2", from passing the prefix check.
        String root = folder.getCanonicalPath() + File.separator;
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
          for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            File file = new File(folder, entry.getName());
            if (!file.getCanonicalPath().startsWith(root)) throw new SecurityException("Entry outside the bundle");
            if (entry.isDirectory()) continue;
            // Parent folders are created because a file entry may come without its directory
            // entry.
            file.getParentFile().mkdirs();
            try (var out = new FileOutputStream(file)) { in.transferTo(out); }
          }
        }
        // load opens index.html, so a bundle without one is refused.
        if (!new File(folder, "index.html").isFile()) throw new IOException("No index.html");
      } catch (Exception failure) {
        // Any failure leaves a null id, which the UI thread reports as live.failed.
        id = null;
      }
      String bundle = id;
      runOnUiThread(() -> {
        try {
          if (bundle == null) live.failed();
          else live.downloaded(new JSONObject().put("version", release.getString("version")).put("id", bundle));
        } catch (Exception error) {
          fail(error);
        }
      });
    });
  }

  // Page

  private void load() {
    // An empty id means the built-in page; an id whose index.html is missing falls back.
    String id = preferences.getString("bundle", "");
    File index = new File(getFilesDir(), "bundles/" + id + "/index.html");
    if (id.isEmpty()) web.loadUrl(BUILT_IN);
    else if (index.isFile()) web.loadUrl(Uri.fromFile(index).toString());
    else fallBack();
  }

  /** A bundle that is missing or fails to load gives way to the built-in page. */
  private void fallBack() {
    // Removing the stored id makes the next start load the built-in page too.
    preferences.edit().remove("bundle").apply();
    web.loadUrl(BUILT_IN);
    live.failed();
  }

  private void progress(String text) { send("progress", text); }

  private void fail(Exception error) {
    // Any SecurityException on Android 12 or later asks for both Bluetooth permissions, including
    // the one devices throws.
    if (error instanceof SecurityException && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, PERMISSIONS);
    // A null message becomes a generic prompt, so the page always gets text.
    send("error", error.getMessage() == null ? "Something went wrong. Try again." : error.getMessage());
  }

  /** Sends {type, data} to the page's receive function, from any thread. */
  void send(String type, Object data) {
    // evaluateJavascript must run on the UI thread; runOnUiThread runs at once when already there
    // and posts otherwise, so send works from the worker.
    runOnUiThread(() -> {
      try {
        // putOpt leaves out the data key when data is null; the JSON text is a valid script
        // argument.
        web.evaluateJavascript("receive(" + new JSONObject().put("type", type).putOpt("data", data) + ")", null);
      } catch (Exception ignored) {
        // Nothing can be shown once the page is gone.
      }
    });
  }

  private String displayName(Uri uri) {
    try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // The provider's display name is preferred; a null cursor or name, or a query error, falls
      // through.
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
    } catch (Exception ignored) {
      // The file name from the path follows.
    }
    // Otherwise the last path segment's file name, or "Document" when the URI has none.
    return uri.getLastPathSegment() == null ? "Document" : new File(uri.getLastPathSegment()).getName();
  }

  private static String dataUrl(Bitmap bitmap) {
    var out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  // Hosts

  @Override public boolean blocked() { return busy; }

  @Override public void activate(String id) {
    // The id is stored before loading, so a restart also opens the new bundle.
    preferences.edit().putString("bundle", id).apply();
    load();
  }

  @Override public void event(JSONObject event) {
    // Only a "download" event records its release; every event is passed to the page.
    if ("download".equals(event.optString("status"))) offered = event.optJSONObject("release");
    send("update", event);
  }

  @Override public boolean canShowDialog() { return !isFinishing() && !isDestroyed(); }

  @Override public boolean hasDocument() { return source != null; }

  @Override public boolean isBusy() { return busy; }
}
