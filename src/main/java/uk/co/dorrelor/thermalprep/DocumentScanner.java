/*
 * Configures the ML Kit document scanner to return one PDF of at most 20 pages, with gallery
 * import allowed. It passes the scanner's launch IntentSender, or the failure, to the caller's
 * callbacks. read takes the PDF's Uri and page count from the result Intent. settingsFor and name
 * then supply processing settings and a file name for that scan.
 */
package uk.co.dorrelor.thermalprep;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts the Google ML Kit document scanner and reads its PDF result. */
class DocumentScanner {
    static final int REQUEST = 13;
    static final int PAGE_LIMIT = 20;

    record Scan(Uri pdf, int pages) {
    }

    /**
     * The IntentSender arrives asynchronously, and only one of the two callbacks runs when the
     * task completes.
     */
    void start(Activity activity, Consumer<IntentSender> success,
               Consumer<Exception> failure) {
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .setGalleryImportAllowed(true)
                .setPageLimit(PAGE_LIMIT)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                .build();
        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
        scanner.getStartScanIntent(activity)
                .addOnSuccessListener(success::accept)
                .addOnFailureListener(failure::accept);
    }

    Scan read(Intent data) {
        GmsDocumentScanningResult result = data == null ? null
                : GmsDocumentScanningResult.fromActivityResultIntent(data);
        // Returns null rather than throwing when there is no Intent or the result holds no PDF.
        if (result == null || result.getPdf() == null) return null;
        return new Scan(result.getPdf().getUri(), result.getPdf().getPageCount());
    }

    static JSONObject settingsFor(JSONObject base) throws JSONException {
        // Copy the current settings and reset the processing values for a scanned page.
        JSONObject processing = new JSONObject(base.toString());
        // The string round-trip gives an independent copy, so base stays unchanged and its other
        // keys are kept as they are.
        return processing.put("page", 1).put("mode", "threshold").put("brightness", 1)
                .put("contrast", 1).put("threshold", 170).put("sharpen", true)
                .put("coloured_lines", false);
    }

    /**
     * Any count of 1 or less, including 0, gets the singular name.
     */
    static String name(int pages) {
        return pages > 1 ? "Scanned pages.pdf" : "Scanned page.pdf";
    }
}
