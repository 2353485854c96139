/*
 * Turns one PDF page or one JPEG or PNG image into a 1600 by 2374 black-and-white sheet for
 * printing. inspect must run first: it checks the file's size, format and page count, and prepare
 * takes the Source it returns. prepare loads the page within a 4200 px per side and 4 megapixel
 * budget and corrects EXIF orientation. It then flattens transparency onto white, applies the
 * user's rotation, optionally cleans the background and crops to content. Finally it scales and
 * centres the crop inside the margin, then sharpens and converts it through Monochrome. Each stage
 * replaces the working bitmap and recycles the one it replaced.
 */
package uk.co.dorrelor.thermalprep;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

final class ImagePrep {
  static final int WIDTH = 1600;
  static final int HEIGHT = 2374;
  /**
   * 25 MiB, that is 26,214,400 bytes; empty files are refused by the same check.
   */
  static final long MAX_FILE = 25L * 1024 * 1024;

  /**
   * pages is the PDF's page count, or 1 for an image.
   */
  record Source(File file, String name, boolean pdf, int pages) {}
  /**
   * original is an at most 800 px colour preview taken before the user's rotation, prepared is the
   * final black-and-white sheet, and packed is that sheet as produced by Monochrome.pack.
   */
  record Result(Bitmap original, Bitmap prepared, byte[] packed, int blackPixels) {}

  static Source inspect(File file, String name) throws Exception {
    if (file.length() == 0 || file.length() > MAX_FILE)
      throw new IOException("Choose a file up to 25 MB.");
    byte[] head = new byte[8];
    try (var in = new FileInputStream(file)) {
      // A file shorter than 4 bytes is refused; with 4 to 7 bytes, the rest of head stays zero,
      // and only the first four bytes are tested below.
      if (in.read(head) < 4) throw new IOException("This file is incomplete.");
    }
    boolean pdf = head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
    if (pdf) {
      try (var pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
           var renderer = new PdfRenderer(pfd)) {
        int pages = renderer.getPageCount();
        if (pages < 1 || pages > 100) throw new IOException("Choose a PDF with 1 to 100 pages.");
        return new Source(file, name, true, pages);
      } catch (SecurityException locked) {
        // PdfRenderer refuses a PDF that needs a password; this is not a missing permission.
        throw new IOException("This PDF is protected by a password. Remove it, then open the file again.");
      }
    }
    // Anything that is neither a PDF nor matches these JPEG or PNG leading bytes is refused before
    // any decoding.
    boolean jpeg = (head[0] & 255) == 255 && (head[1] & 255) == 216;
    boolean png = head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
    if (!jpeg && !png) throw new IOException("Choose a PDF, JPG or PNG file.");
    var bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // Reads only the header, so no pixel memory is used; BitmapFactory leaves the sizes at -1 when
    // it cannot parse the image, which the check below refuses.
    BitmapFactory.decodeFile(file.getPath(), bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1
        || (long) bounds.outWidth * bounds.outHeight > 40_000_000L)
      throw new IOException("Choose an image under 40 megapixels.");
    return new Source(file, name, false, 1);
  }

  static Result prepare(Source source, JSONObject settings) throws Exception {
    int pageNumber = settings.optInt("page", 1);
    int rotation = settings.optInt("rotation", 0);
    // page is 1-based, while openPage below is 0-based; any multiple of 90, negative ones
    // included, passes the rotation check.
    if (pageNumber < 1 || pageNumber > source.pages() || rotation % 90 != 0)
      throw new IOException("Choose a valid page and rotation.");
    Bitmap original;
    if (source.pdf()) {
      try (var pfd = ParcelFileDescriptor.open(source.file(), ParcelFileDescriptor.MODE_READ_ONLY);
           var renderer = new PdfRenderer(pfd);
           var page = renderer.openPage(pageNumber - 1)) {
        // Render at the printer's 203 DPI, capped at 4200 px per side and 4 megapixels.
        float scale = Math.min(Math.min(2.8194444f,
            4200f / Math.max(page.getWidth(), page.getHeight())),
            (float) Math.sqrt(4_000_000d / ((double) page.getWidth() * page.getHeight())));
        var rendered = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        // Areas the page leaves undrawn would otherwise stay transparent.
        rendered.eraseColor(Color.WHITE);
        page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        original = rendered;
      }
    } else {
      var bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(source.file().getPath(), bounds);
      var options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      // Halve the decoded size until it fits within 4200 px per side and 4 megapixels.
      while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 4200
          || (long) bounds.outWidth * bounds.outHeight / options.inSampleSize / options.inSampleSize > 4_000_000L)
        options.inSampleSize *= 2;
      original = BitmapFactory.decodeFile(source.file().getPath(), options);
      if (original == null) throw new IOException("This image could not be read.");
      // BitmapFactory ignores EXIF, so the stored orientation is applied here.
      int orientation = new ExifInterface(source.file().getPath()).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      var matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
        // Transpose and transverse are each a quarter turn followed by a horizontal mirror.
        case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270); matrix.postScale(-1, 1); }
        default -> {}
      }
      if (!matrix.isIdentity()) {
        // createBitmap can return its input unchanged, so the source is recycled only when a new
        // bitmap came back.
        var oriented = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        if (oriented != original) original.recycle();
        original = oriented;
      }
    }
    // Remove transparency before analysis and flattening.
    var opaque = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
    opaque.eraseColor(Color.WHITE);
    // Drawing over white composites any alpha against white.
    new Canvas(opaque).drawBitmap(original, 0, 0, null);
    original.recycle();
    original = opaque;
    // Example: 3000 by 2000 scales by 800/3000 to 800 by 533; images already within 800 px keep
    // their size.
    var snapshot = Bitmap.createScaledBitmap(original,
        Math.max(1, Math.round(original.getWidth() * Math.min(1f, 800f / Math.max(original.getWidth(), original.getHeight())))),
        Math.max(1, Math.round(original.getHeight() * Math.min(1f, 800f / Math.max(original.getWidth(), original.getHeight())))),
        true);
    // createScaledBitmap can return the same object at an unchanged size, and original is recycled
    // later, so the preview needs its own copy.
    if (snapshot == original) snapshot = original.copy(Bitmap.Config.ARGB_8888, false);
    if (rotation != 0) {
      var matrix = new Matrix();
      matrix.setRotate(rotation);
      var rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
          original.getHeight(), matrix, true);
      if (rotated != original) original.recycle();
      original = rotated;
    }
    if (settings.optBoolean("clean_background", true)) {
      int pixelCount = original.getWidth() * original.getHeight();
      int[] argb = new int[pixelCount];
      original.getPixels(argb, 0, original.getWidth(), 0, 0,
          original.getWidth(), original.getHeight());
      int[] flattened = PaperBackground.flatten(argb, original.getWidth(), original.getHeight());
      var paper = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
      paper.setPixels(flattened, 0, paper.getWidth(), 0, 0, paper.getWidth(), paper.getHeight());
      original.recycle();
      original = paper;
    }
    Rect content = new Rect(0, 0, original.getWidth(), original.getHeight());
    // Find the bounds of non-white content; automatic orientation is based on them.
    if (settings.optBoolean("crop", true)) {
      // Bounds start inverted, so if no pixel counts as content, right stays below left and
      // content remains the whole bitmap.
      int left = original.getWidth(), top = original.getHeight(), right = -1, bottom = -1;
      int[] row = new int[original.getWidth()];
      for (int y = 0; y < original.getHeight(); y++) {
        original.getPixels(row, 0, row.length, 0, y, row.length, 1);
        for (int x = 0; x < row.length; x++) {
          // A pixel is content if any channel is below 245.
          if (Color.red(row[x]) < 245 || Color.green(row[x]) < 245 || Color.blue(row[x]) < 245) {
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
          }
        }
      }
      if (right >= left) content = new Rect(left, top, right + 1, bottom + 1);
    }
    double margin = settings.optDouble("margin", 8);
    if (!Double.isFinite(margin) || margin < 3 || margin > 25)
      throw new IOException("Choose a border from 3 to 25 mm.");
    // Example: the default 8 mm gives round(63.94) = 64 px, leaving 1472 by 2246 usable.
    int marginPixels = (int) Math.round(203.0 * margin / 25.4);
    int usableWidth = WIDTH - marginPixels * 2;
    int usableHeight = HEIGHT - marginPixels * 2;
    String orientation = settings.optString("orientation", "auto");
    // "landscape" always turns the crop a quarter turn, and "auto" turns it only when the crop is
    // wider than tall; afterwards content spans the whole rotated bitmap.
    boolean rotateForArrangement = orientation.equals("landscape")
        || (orientation.equals("auto") && content.width() > content.height());
    if (rotateForArrangement) {
      Bitmap cropped = Bitmap.createBitmap(original, content.left, content.top, content.width(), content.height());
      var matrix = new Matrix();
      matrix.setRotate(90);
      var rotated = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
      // Each bitmap is recycled only if it is not the one kept as original.
      if (cropped != original && cropped != rotated) cropped.recycle();
      if (original != rotated) original.recycle();
      original = rotated;
      content = new Rect(0, 0, original.getWidth(), original.getHeight());
    }
    // Preserve the non-distorted crop aspect ratio and centre it on the sheet.
    float fit = Math.min((float) usableWidth / content.width(),
        (float) usableHeight / content.height());
    float printedWidth = content.width() * fit;
    float printedHeight = content.height() * fit;
    var sheet = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    sheet.eraseColor(Color.WHITE);
    var filtered = new Paint(Paint.FILTER_BITMAP_FLAG);
    new Canvas(sheet).drawBitmap(original, content,
        new RectF((WIDTH - printedWidth) / 2f, (HEIGHT - printedHeight) / 2f,
        (WIDTH + printedWidth) / 2f, (HEIGHT + printedHeight) / 2f), filtered);
    original.recycle();
    int[] colour = new int[WIDTH * HEIGHT];
    sheet.getPixels(colour, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
    if (settings.optBoolean("sharpen", true)) colour = sharpen(colour, WIDTH, HEIGHT);
    // Dithering is used unless mode is exactly "threshold".
    int[] black = Monochrome.convert(colour, WIDTH, HEIGHT,
        !settings.optString("mode", "dither").equals("threshold"),
        settings.optDouble("brightness", 1), settings.optDouble("contrast", 1),
        settings.optInt("threshold", 170),
        settings.optBoolean("coloured_lines", false));
    int blackPixels = 0;
    // Counts only pixels equal to opaque black.
    for (int pixel : black) if (pixel == Color.BLACK) blackPixels++;
    sheet.setPixels(black, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
    return new Result(snapshot, sheet, Monochrome.pack(black, WIDTH, HEIGHT), blackPixels);
  }

  /**
   * Applies a per-channel kernel of five times the centre minus its four neighbours, clamped to 0
   * to 255, with alpha forced opaque. Example: centre 100 and neighbours 120 give 500 - 480 = 20.
   * The outermost rows and columns keep their cloned values.
   */
  private static int[] sharpen(int[] pixels, int width, int height) {
    int[] result = pixels.clone();
    for (int y = 1; y < height - 1; y++)
      for (int x = 1; x < width - 1; x++) {
        int i = y * width + x, out = 0xff000000;
        for (int shift : new int[]{16, 8, 0}) {
          int v = 5 * ((pixels[i] >> shift) & 255) - ((pixels[i - 1] >> shift) & 255)
              - ((pixels[i + 1] >> shift) & 255) - ((pixels[i - width] >> shift) & 255)
              - ((pixels[i + width] >> shift) & 255);
          out |= Math.max(0, Math.min(255, v)) << shift;
        }
        result[i] = out;
      }
    return result;
  }
}
