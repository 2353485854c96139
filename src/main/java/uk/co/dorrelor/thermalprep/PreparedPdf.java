/*
 * Saves chosen document pages as a PDF with A4-sized pages, each page first passed through an
 * image-preparation step. The short write overload supplies ImagePrep::prepare and a writer backed
 * by Android's PdfDocument. The longer overload checks that the pages are strictly ascending and
 * within the source, prepares each page from a copy of the settings with the page number added,
 * adds it, frees its bitmaps and reports progress. It then writes the file. Cancellation is tested
 * between steps, and any exception, cancellation included, deletes the output file.
 */
package uk.co.dorrelor.thermalprep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class PreparedPdf {
  /**
   * 595 × 842 points is A4 at 72 points per inch.
   */
  static final int PAGE_WIDTH = 595;
  static final int PAGE_HEIGHT = 842;

  interface Progress {
    void update(int donePages, int totalPages);
  }

  interface PageWriter extends AutoCloseable {
    void add(Bitmap prepared, int pageNumber) throws Exception;
    void write(OutputStream out) throws Exception;
    @Override void close();
  }

  interface PageRenderer {
    ImagePrep.Result prepare(ImagePrep.Source source, JSONObject settings)
      throws Exception;
  }

  static void drawPreparedPage(Canvas canvas, Bitmap prepared) {
    canvas.drawColor(Color.WHITE);
    // Scale 203 dpi printer pixels to 72 pt page units.
    float width = prepared.getWidth() * 72f / 203f;
    canvas.drawBitmap(prepared, null,
      new RectF((PAGE_WIDTH - width) / 2f, 0, (PAGE_WIDTH + width) / 2f,
        PAGE_HEIGHT), new Paint(Paint.FILTER_BITMAP_FLAG));
  }

  static void write(File output, ImagePrep.Source source,
      JSONObject settings, int[] pages, BooleanSupplier cancelled,
      Progress progress) throws Exception {
    write(output, source, settings, pages, cancelled, progress,
      ImagePrep::prepare, new PageWriter() {
        private final PdfDocument document = new PdfDocument();

        @Override
        public void add(Bitmap prepared, int pageNumber) {
          // Each page is started and finished within one add call, and finishPage sits in a
          // finally block so no page is left open if drawing throws.
          PdfDocument.Page page = document.startPage(
            new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT,
              pageNumber).create());
          try {
            drawPreparedPage(page.getCanvas(), prepared);
          } finally {
            document.finishPage(page);
          }
        }

        @Override
        public void write(OutputStream out) throws IOException {
          document.writeTo(out);
        }

        @Override
        public void close() {
          document.close();
        }
      });
  }

  static void write(File output, ImagePrep.Source source,
      JSONObject settings, int[] pages, BooleanSupplier cancelled,
      Progress progress, PageRenderer renderer, PageWriter document)
      throws Exception {
    boolean complete = false;
    try {
      // try-with-resources closes the writer, and so the PdfDocument, on every path.
      try (PageWriter pageWriter = document) {
        // Round-tripping through a string copies the settings, so putting "page" on the copy never
        // changes the caller's object.
        JSONObject options = new JSONObject(settings.toString());
        int[] selected = pages.clone();
        if (selected.length == 0)
          throw new IOException("Choose at least one page to save.");
        int previous = 0;
        // Because previous starts at 0, page numbers below 1 fail too. For example, [1, 3, 7]
        // passes, while [3, 3], [5, 2] and any page beyond source.pages() are rejected.
        for (int page : selected) {
          if (page <= previous || page > source.pages())
            throw new IOException("Choose pages in document order.");
          previous = page;
        }
        checkCancelled(cancelled);
        progress.update(0, selected.length);
        for (int page = 0; page < selected.length; page++) {
          checkCancelled(cancelled);
          JSONObject pageOptions =
            new JSONObject(options.toString()).put("page", selected[page]);
          // The prepared bitmaps belong to this loop and are recycled in the finally block.
          // original is recycled only when it is a separate bitmap, so one bitmap is never
          // recycled twice.
          ImagePrep.Result result = renderer.prepare(source, pageOptions);
          try {
            checkCancelled(cancelled);
            // The PDF page number is the 1-based position in the output, not the source page
            // number.
            pageWriter.add(result.prepared(), page + 1);
          } finally {
            if (result.original() != result.prepared()) result.original().recycle();
            result.prepared().recycle();
          }
          progress.update(page + 1, selected.length);
        }
        checkCancelled(cancelled);
        // The file is opened only after every page has been added; closing the stream flushes the
        // buffer into it.
        try (OutputStream out =
            new BufferedOutputStream(new FileOutputStream(output))) {
          pageWriter.write(out);
          checkCancelled(cancelled);
        }
        // This check comes after the stream is closed, so a cancellation during the final flush
        // still discards the file.
        checkCancelled(cancelled);
      }
      complete = true;
    } finally {
      // complete is set only after the writer has closed, so any earlier exit deletes the partial
      // file; deleteOnExit is the fallback when immediate deletion fails.
      if (!complete && output.exists()) {
        if (!output.delete()) output.deleteOnExit();
      }
    }
  }

  private static void checkCancelled(BooleanSupplier cancelled)
      throws InterruptedIOException {
    // Either the supplied flag or a thread interrupt counts as cancellation.
    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
      throw new InterruptedIOException("Saving cancelled.");
  }
}
