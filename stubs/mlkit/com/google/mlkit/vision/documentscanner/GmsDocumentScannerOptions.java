/*
 * Stand-in for ML Kit's document scanner options, which no registry here serves. It keeps only
 * what DocumentScanner sets; the stand-in scanner (GmsDocumentScanner) reads the page limit.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
    public static final int SCANNER_MODE_FULL = 1;
    public static final int RESULT_FORMAT_PDF = 102;

    final int pageLimit;

    private GmsDocumentScannerOptions(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public static final class Builder {
        private int pageLimit = Integer.MAX_VALUE;

        public Builder setScannerMode(int mode) { return this; }

        public Builder setGalleryImportAllowed(boolean allowed) { return this; }

        public Builder setPageLimit(int limit) {
            pageLimit = limit;
            return this;
        }

        public Builder setResultFormats(int format) { return this; }

        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(pageLimit); }
    }
}
