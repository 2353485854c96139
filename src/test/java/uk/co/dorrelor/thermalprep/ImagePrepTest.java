/*
 * Checks ImagePrep on real files: a PNG with a dark square and dot is cropped to its content and
 * scaled onto a 1600 by 2374 sheet, a two-page ContentPdf draft opens as a PDF with black on page
 * 2, and bad files and options fail with exact IOException messages.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePrepTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** 400 x 600 white PNG: a dark square at 50-250 and a dot at 340-350, 540-550. */
  private File png() throws Exception {
    var image = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.WHITE);
    var canvas = new Canvas(image);
    var dark = new Paint();
    dark.setColor(Color.rgb(20, 20, 20));
    canvas.drawRect(50, 50, 250, 250, dark);
    canvas.drawRect(340, 540, 350, 550, dark);
    File file = tmp.newFile("shape.png");
    try (var out = new FileOutputStream(file)) {
      image.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  @Test public void preparesImagesAndPdfPages() throws Exception {
    var image = ImagePrep.inspect(png(), "shape.png");
    assertEquals(1, image.pages());
    var sheet = ImagePrep.prepare(image, new JSONObject()).prepared();
    // The sheet keeps this size whatever the input's size.
    assertEquals(1600, sheet.getWidth());
    assertEquals(2374, sheet.getHeight());
    // Crop 50-350 x 50-550 fits 2246 px high: scale 4.492, left 126, top 64. Square centre 150,150;
    // 575,990 lies below the square (150,256), which without the crop would cover it.
    assertEquals(Color.BLACK, sheet.getPixel(575, 513));
    assertEquals(Color.WHITE, sheet.getPixel(575, 990));

    File pdf = tmp.newFile("text.pdf");
    var draft = new WebImport.Draft("Notes", "", "A line of plain text.\n".repeat(45));
    // Forty-five lines fill two pages, and write returns that page count.
    assertEquals(2, ContentPdf.write(pdf, draft, () -> false, phase -> {}));
    var document = ImagePrep.inspect(pdf, "text.pdf");
    assertTrue(document.pdf());
    assertEquals(2, document.pages());
    assertTrue(ImagePrep.prepare(document, new JSONObject().put("page", 2)).blackPixels() > 0);
  }

  @Test public void rejectsWhatUsersMeet() throws Exception {
    File empty = tmp.newFile("empty.pdf");
    // An empty file is rejected with the size message.
    assertRejects("Choose a file up to 25 MB.", () -> ImagePrep.inspect(empty, "empty.pdf"));
    File text = tmp.newFile("notes.txt");
    Files.writeString(text.toPath(), "Not an image");
    assertRejects("Choose a PDF, JPG or PNG file.", () -> ImagePrep.inspect(text, "notes.txt"));
    var image = ImagePrep.inspect(png(), "shape.png");
    // Page 0 and page 2 of a one-page image, and a 45 degree rotation, are all refused.
    for (String bad : new String[]{"{page:0}", "{page:2}", "{rotation:45}"})
      assertRejects("Choose a valid page and rotation.",
          () -> ImagePrep.prepare(image, new JSONObject(bad)));
    // Each margin lies just outside the 3 to 25 mm range.
    for (String bad : new String[]{"{margin:2.9}", "{margin:25.1}"})
      assertRejects("Choose a border from 3 to 25 mm.",
          () -> ImagePrep.prepare(image, new JSONObject(bad)));
  }

  private static void assertRejects(String message, org.junit.function.ThrowingRunnable call) {
    // assertThrows also accepts subclasses of IOException; the message must match exactly.
    assertEquals(message, assertThrows(IOException.class, call).getMessage());
  }
}
