/*
 * Host stand-in for Android's PdfDocument (android.graphics.pdf), backed by PDFBox: Robolectric has
 * no working one. Each page is drawn on a Bitmap canvas at 2 px a point and written as one image
 * page of the same size in points. The real checks of startPage, finishPage, writeTo and close run.
 */
package uk.co.dorrelor.thermalprep.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private static final int PIXELS_PER_POINT = 2;

  @RealObject private PdfDocument real;
  private PDDocument document;
  private Bitmap bitmap;
  private PdfDocument.PageInfo info;

  @Implementation
  protected long nativeCreateDocument() {
    document = new PDDocument();
    // Returns a fixed 1 where the real PdfDocument gets a native handle; the pointers later passed
    // back are ignored, since the document lives in this shadow's fields.
    return 1;
  }

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
    ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
    ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
    if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
    info = pageInfo;
    bitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * PIXELS_PER_POINT,
        pageInfo.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
    // Unlike the real PdfDocument, which records vector drawing on an unfilled page, each page
    // here is filled white and later stored as an opaque RGB image.
    bitmap.eraseColor(Color.WHITE);
    var canvas = new Canvas(bitmap);
    canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
    PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas),
        ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    ReflectionHelpers.setField(real, "mCurrentPage", page);
    return page;
  }

  @Implementation
  protected void nativeFinishPage(long pointer) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    bitmap.recycle();
    bitmap = null;
    var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    var page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
    document.addPage(page);
    try (var content = new PDPageContentStream(document, page)) {
      content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0,
          info.getPageWidth(), info.getPageHeight());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Implementation
  protected void nativeWriteTo(long pointer, OutputStream out, byte[] chunk) throws IOException {
    // PDFBox closes the stream it saves to; the real writeTo leaves it open.
    var buffer = new ByteArrayOutputStream();
    document.save(buffer);
    buffer.writeTo(out);
  }

  @Implementation
  protected void nativeClose(long pointer) {
    try {
      document.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
