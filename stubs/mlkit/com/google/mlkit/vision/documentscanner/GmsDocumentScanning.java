/* Stand-in for ML Kit's scanner entry point, which no registry here serves. */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
