/*
 * Host stand-in for Android's hidden PdfProcessor, which PdfRenderer (android.graphics.pdf) uses
 * from API 35, backed by PDFBox: Robolectric has no working one. The real PdfRenderer and its
 * Page run on top of it. Pages are drawn onto a transparent layer laid over the bitmap's pixels.
 */
package uk.co.dorrelor.thermalprep.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
  private PDDocument document;

  @Implementation
  protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
    ensurePdfDestroyed();
    // The descriptor stays open: PdfRenderer owns and closes it.
    var in = new FileInputStream(input.getFileDescriptor());
    in.getChannel().position(0);
    try {
      document = Loader.loadPDF(in.readAllBytes());
    } catch (InvalidPasswordException locked) {
      // As Android's PdfRenderer does for a PDF that needs a password.
      throw new SecurityException("Password required to access document");
    }
  }

  @Implementation
  protected int getNumPages() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected int getPageWidth(int index) {
    PDPage page = document.getPage(index);
    return (int) (page.getRotation() % 180 == 0
        ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
  }

  @Implementation
  protected int getPageHeight(int index) {
    PDPage page = document.getPage(index);
    return (int) (page.getRotation() % 180 == 0
        ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
  }

  @Implementation
  protected void retainPage(int index) {}

  @Implementation
  protected void releasePage(int index) {}

  @Implementation
  protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform,
      RenderParams params, boolean formFields) {
    Rect area = clip != null ? clip : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    if (transform == null) {
      // As the real one: the page fills the clip.
      transform = new Matrix();
      transform.postScale((float) area.width() / getPageWidth(index),
          (float) area.height() / getPageHeight(index));
      transform.postTranslate(area.left, area.top);
    }
    float[] m = new float[9];
    transform.getValues(m);
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    var layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    var graphics = layer.createGraphics();
    // PDFBox clears the page area to the background first.
    graphics.setBackground(new Color(0, 0, 0, 0));
    graphics.clipRect(area.left, area.top, area.width(), area.height());
    graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
        m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
    try {
      new PDFRenderer(document).renderPageToGraphics(index, graphics);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      graphics.dispose();
    }
    var over = Bitmap.createBitmap(layer.getRGB(0, 0, width, height, null, 0, width),
        width, height, Bitmap.Config.ARGB_8888);
    new Canvas(bitmap).drawBitmap(over, 0, 0, null);
    over.recycle();
  }

  @Implementation
  protected void ensurePdfDestroyed() {
    if (document == null) return;
    try {
      document.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      document = null;
    }
  }
}
