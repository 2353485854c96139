/*
 * Stand-in for ML Kit's scan result, which no registry here serves: the PDF that the stand-in
 * scanner's picker returned, with its pages counted by PdfRenderer.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public final class GmsDocumentScanningResult {
    static Context context;
    static int pageLimit;

    private final Pdf pdf;

    private GmsDocumentScanningResult(Pdf pdf) {
        this.pdf = pdf;
    }

    /** Null when nothing was picked; no PDF when it cannot be read or has too many pages. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        Uri uri = data.getData();
        if (uri == null || context == null) return null;
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r");
             PdfRenderer renderer = new PdfRenderer(file)) {
            int pages = renderer.getPageCount();
            return new GmsDocumentScanningResult(pages <= pageLimit ? new Pdf(uri, pages) : null);
        } catch (Exception unreadable) {
            return new GmsDocumentScanningResult(null);
        }
    }

    public Pdf getPdf() { return pdf; }

    public static final class Pdf {
        private final Uri uri;
        private final int pageCount;

        Pdf(Uri uri, int pageCount) {
            this.uri = uri;
            this.pageCount = pageCount;
        }

        public Uri getUri() { return uri; }

        public int getPageCount() { return pageCount; }
    }
}
