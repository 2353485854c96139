/*
 * Drives MainActivity as the page would under Robolectric: the Page shadow records each receive
 * message, Page.call invokes the host interface, and pick answers the system dialog with a file
 * URI. The single test opens a PNG and re-prepares it, opens a three-page PDF and rotates it,
 * saves a range, scans, and checks the error messages for a reversed range, a text file and a
 * password-protected PDF.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class DocumentsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * A fresh activity per test; Page.start also clears the recorded messages.
   */
  MainActivity activity = Page.start();
  ShadowActivity screen = shadowOf(activity);

  /** Answers the system picker or save dialog that the activity opened last. */
  void pick(String action, File file) {
    // Peeking checks the dialog's action before the request is taken off the queue.
    Intent request = screen.peekNextStartedActivityForResult().intent;
    assertEquals(action, request.getAction());
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(file)));
  }

  JSONObject open(File file) throws Exception {
    Page.call(activity, "open", null);
    pick(Intent.ACTION_OPEN_DOCUMENT, file);
    return (JSONObject) Page.data("document");
  }

  @Test public void opensPreviewsScansAndSaves() throws Exception {
    var image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.rgb(90, 90, 90));
    File png = tmp.newFile("grey.png");
    try (var out = new FileOutputStream(png)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
    assertEquals("grey.png", open(png).getString("name"));
    // The black count of the first preview, made before the test sends any settings.
    int dithered = ((JSONObject) Page.data("preview")).getInt("black");
    Page.call(activity, "prepare", "{\"mode\":\"threshold\",\"threshold\":60,\"clean_background\":false,\"sharpen\":false}");
    // Grey 90 stays above threshold 60, so no pixel turns black.
    assertEquals(0, ((JSONObject) Page.data("preview")).getInt("black"));
    Page.call(activity, "prepare", "{\"mode\":\"threshold\",\"threshold\":200,\"clean_background\":false,\"sharpen\":false}");
    assertNotEquals(dithered, ((JSONObject) Page.data("preview")).getInt("black"));

    File pdf = tmp.newFile("notes.pdf");
    ContentPdf.write(pdf, new WebImport.Draft("Notes", "", "A line of notes.\n".repeat(80)), () -> false, p -> { });
    // Eighty lines of notes fill three pages.
    assertEquals(3, open(pdf).getInt("pages"));
    JSONObject first = (JSONObject) Page.data("preview");
    Page.call(activity, "prepare", "{\"page\":1,\"rotation\":90}");
    assertNotEquals(first.getInt("black"), ((JSONObject) Page.data("preview")).getInt("black"));

    Page.call(activity, "save", "{\"mode\":\"custom\",\"custom\":\"1–2\"}");
    File saved = tmp.newFile("saved.pdf");
    pick(Intent.ACTION_CREATE_DOCUMENT, saved);
    // Custom "1–2" saves two pages, and the saved PDF holds two.
    assertEquals(2, Page.data("saved"));
    assertEquals(2, ImagePrep.inspect(saved, "saved.pdf").pages());

    Page.call(activity, "scan", null);
    // Idling the main looper lets the scanner's callback reach startScan and launch the intent
    // sender.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(DocumentScanner.REQUEST, screen.getLastIntentSenderRequest().requestCode);
    // The scan result is delivered directly, with the earlier PDF as the scanned file.
    activity.onActivityResult(DocumentScanner.REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
    assertEquals("Scanned pages.pdf", ((JSONObject) Page.data("document")).getString("name"));
    assertEquals("threshold", ((JSONObject) Page.data("settings")).getString("mode"));
    // Waiting for this preview consumes it, so the next error read belongs to the bad range.
    Page.await("preview");

    Page.call(activity, "save", "{\"mode\":\"custom\",\"custom\":\"3–1\"}");
    assertEquals("Put the smaller page number first, for example 1–3.", Page.data("error"));
    File text = tmp.newFile("note.txt");
    Files.writeString(text.toPath(), "plain text");
    Page.call(activity, "open", null);
    pick(Intent.ACTION_OPEN_DOCUMENT, text);
    assertEquals("Choose a PDF, JPG or PNG file.", Page.data("error"));

    File locked = tmp.newFile("locked.pdf");
    try (var document = Loader.loadPDF(pdf)) {
      document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
      document.save(locked);
    }
    Page.call(activity, "open", null);
    pick(Intent.ACTION_OPEN_DOCUMENT, locked);
    assertEquals("This PDF is protected by a password. Remove it, then open the file again.", Page.data("error"));
    // No SecurityException occurred, so no permission was requested.
    assertNull(screen.getLastRequestedPermission());
  }
}
