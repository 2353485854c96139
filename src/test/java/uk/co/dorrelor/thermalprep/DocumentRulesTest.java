/*
 * Tests document rules that need no activity: page selection, monochrome conversion and packing,
 * paper background flattening, and PreparedPdf's save loop driven by a fake renderer and page
 * writer. Failures are checked by exact message through PrintingRulesTest.fails, so a changed user
 * message must change here too.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.*;
import static uk.co.dorrelor.thermalprep.PrintingRulesTest.fails;

import android.graphics.Bitmap;
import java.io.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
  /**
   * Opaque black and white in ARGB.
   */
  static final int B = 0xff000000, W = 0xffffffff;

  @Test public void pages() throws Exception {
    assertArrayEquals(new int[] {2}, PageSelection.resolve("current", null, 2, 5));
    assertArrayEquals(new int[] {1, 2, 3}, PageSelection.resolve("all", null, 1, 3));
    // Custom ranges accept an en dash or a spaced hyphen, and the result is sorted with duplicates
    // removed: " 5, 1–3,2 - 4" gives 1 to 5.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, PageSelection.resolve("custom", " 5, 1–3,2 - 4", 1, 5));
    String range = "Choose pages from 1 to 5.";
    Map<String, String> bad = Map.of("3–1", "Put the smaller page number first, for example 1–3.",
        "2-6", range, "99999999999", range, "1,,3", "Use page numbers and ranges, for example 1–3, 5.",
        " ", "Enter pages, for example 1–3, 5.", "1,".repeat(501), "Shorten the page range; use ranges such as 1–20.");
    for (var e : bad.entrySet()) fails(e.getValue(), () -> PageSelection.resolve("custom", e.getKey(), 1, 5));
    // An empty mode is not rejected as unknown; it fails on current page 6 of 5.
    fails("Choose a page from 1 to 5.", () -> PageSelection.resolve("", null, 6, 5));
    fails("Choose Current page, All pages or Custom range.", () -> PageSelection.resolve("odd", "1", 1, 5));
    fails("Choose a document with 1 to 100 pages.", () -> PageSelection.resolve("all", null, 1, 101));
  }

  static int px(int argb, int threshold, boolean coloured) {
    // Converts a single pixel with dithering off and returns its black or white result.
    return Monochrome.convert(new int[] {argb}, 1, 1, false, 1, 1, threshold, coloured)[0];
  }

  @Test public void monochrome() {
    int[] grey = new int[64];
    Arrays.fill(grey, 0xff646464); // luma 100
    // Luma 100 turns white at threshold 90 and black at 128; a fully transparent pixel turns
    // white.
    assertArrayEquals(new int[] {W, B, W}, new int[] {px(grey[0], 90, false), px(grey[0], 128, false), px(0, 254, false)});
    int[] dithered = Monochrome.convert(grey, 8, 8, true, 1, 1, 90, false);
    // Dithered output is the same at thresholds 90 and 200, and 17 to 35 of the 64 pixels come out
    // white.
    assertArrayEquals(dithered, Monochrome.convert(grey, 8, 8, true, 1, 1, 200, false));
    long white = Arrays.stream(dithered).filter(p -> p == W).count();
    assertTrue(white > 16 && white < 36);
    // pure red: luma 76 passes threshold 60, its darkest channel does not
    assertArrayEquals(new int[] {W, B}, new int[] {px(0xffff0000, 60, false), px(0xffff0000, 60, true)});
    fails("Invalid image settings.", () -> Monochrome.convert(grey, 8, 8, false, 2, 1, 128, false));
    fails("Choose an image under 40 megapixels.", () -> Monochrome.convert(grey, 8, 7, false, 1, 1, 128, false));
    int[] rows = new int[16];
    Arrays.fill(rows, W);
    rows[0] = rows[9] = rows[15] = B;
    // Eight pixels per byte, first pixel in the high bit, black as 1: row one's pixel 0 gives
    // 0x80, row two's pixels 1 and 7 give 0x41.
    assertArrayEquals(new byte[] {(byte) 0x80, 0x41}, Monochrome.pack(rows, 8, 2));
    rows[3] = 0xff808080;
    // A grey pixel is not black or white, so packing refuses it.
    fails("Prepare a monochrome page first.", () -> Monochrome.pack(rows, 8, 2));
    fails("Invalid print dimensions.", () -> Monochrome.pack(new int[4], 4, 1));
  }

  @Test public void paper() {
    int[] page = new int[96 * 96]; // paper 180, text 40 on rows 5, 29...
    // Rows where the row number modulo 24 is 5 hold grey 40 text; all others hold grey 180 paper.
    for (int i = 0; i < page.length; i++) page[i] = i / 96 % 24 == 5 ? 0xff282828 : 0xffb4b4b4;
    int[] out = PaperBackground.flatten(page, 96, 96);
    // The paper becomes white while a text row keeps its blue channel below 80.
    assertEquals(W, out[10 * 96 + 10]);
    assertTrue((out[5 * 96 + 10] & 255) < 80);
  }

  final List<String> log = new ArrayList<>();
  final JSONObject settings = new JSONObject();
  boolean cancel;

  /**
   * The fake renderer logs each page it is asked for and returns a 1 by 1 bitmap; the writer
   * writes one byte and sets cancel when the log holds "cancel", so the cancel arrives during
   * writing.
   */
  void save(File file, int... pages) throws Exception {
    PreparedPdf.write(file, new ImagePrep.Source(file, "a.pdf", true, 3), settings, pages, () -> cancel,
        (d, t) -> log.add(d + "/" + t), (s, o) -> {
          log.add("page " + o.getInt("page"));
          Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
          return new ImagePrep.Result(b, b, null, 0);
        }, new PreparedPdf.PageWriter() {
          public void add(Bitmap prepared, int number) { log.add("add " + number); }
          public void write(OutputStream out) throws IOException { out.write('%'); cancel = log.contains("cancel"); }
          public void close() { log.add("close"); }
        });
  }

  @Test public void save() throws Exception {
    File file = File.createTempFile("save", ".pdf");
    save(file, 1, 3);
    // Progress is logged before each page and once at the end; writer numbers count output pages 1
    // and 2 while rendered page numbers are 1 and 3, and close comes last.
    assertEquals(List.of("0/2", "page 1", "add 1", "1/2", "page 3", "add 2", "2/2", "close"), log);
    assertEquals(1, file.length());
    // Rendering each page leaves the caller's settings without a page key.
    assertFalse(settings.has("page"));
    fails("Choose pages in document order.", () -> save(file, 3, 1));
    fails("Choose at least one page to save.", () -> save(file));
    log.add("cancel"); // cancelled while writing
    fails("Saving cancelled.", () -> save(file, 2));
    // A cancelled save deletes the partly written file.
    assertFalse(file.exists());
  }
}
