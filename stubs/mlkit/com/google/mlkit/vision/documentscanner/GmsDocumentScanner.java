/*
 * Stand-in for ML Kit's document scanner, which no registry here serves. There is no camera: its
 * start intent lets the user pick a PDF with the system picker, and GmsDocumentScanningResult
 * reads that PDF as the scan.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        GmsDocumentScanningResult.context = activity.getApplicationContext();
        GmsDocumentScanningResult.pageLimit = options.pageLimit;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf");
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick,
                PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
