/*
 * Runs Google Play flexible in-app updates for one activity: it checks for an update, offers the
 * download, follows install state through a listener, and asks for a restart once the update is
 * downloaded. Each check result, install event and dialog dismissal ends in onIdle, which opens at
 * most one dialog. It shows nothing while the activity is in the background, the host is busy or
 * cannot show dialogs, an install or update flow is underway, or another dialog is open. Its
 * priority is the restart prompt, then the download offer, then any pending message. The activity
 * must forward resume, pause and the REQUEST_CODE result, and call close; after close, pending
 * callbacks do nothing.
 */
package uk.co.dorrelor.thermalprep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

final class PlayUpdates implements AutoCloseable {
  /**
   * Passed to startUpdateFlowForResult; the activity's result for this code belongs in result.
   */
  static final int REQUEST_CODE = 40;

  interface Host {
    boolean canShowDialog();
    boolean hasDocument();
    boolean isBusy();
  }

  private final Activity activity;
  private final Host host;
  private final AppUpdateManager manager;
  private final SharedPreferences preferences;
  private final InstallStateUpdatedListener listener;
  private AlertDialog dialog;
  private AppUpdateInfo available;
  private boolean checking;
  private boolean manualPending;
  private boolean foreground;
  private boolean flowOpen;
  private boolean ready;
  private boolean readyPrompted;
  private boolean installing;
  private boolean closed;
  private String message;

  PlayUpdates(Activity activity, Host host, AppUpdateManager manager) {
    this.activity = activity;
    this.host = host;
    this.manager = manager;
    preferences = activity.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
    // Install events are moved onto the UI thread, so the fields are only changed there.
    listener = state -> activity.runOnUiThread(() -> {
      if (closed) return;
      switch (state.installStatus()) {
      case InstallStatus.FAILED:
        ready = false;
        installing = false;
        flowOpen = false;
        message = "The update could not be downloaded or installed. You can keep using this version and check again later.";
        break;
      case InstallStatus.CANCELED:
        ready = false;
        flowOpen = false;
        break;
      case InstallStatus.DOWNLOADED:
        // The restart prompt is re-armed only when the state changes to downloaded, so repeated
        // DOWNLOADED events do not reopen a prompt the user declined.
        if (!ready) readyPrompted = false;
        ready = true;
        message = null;
        available = null;
        break;
      default:
        break;
      }
      onIdle();
    });
    manager.registerListener(listener);
  }

  boolean isInstalling() { return installing; }

  void resume() {
    foreground = true;
    // Clearing readyPrompted brings a declined restart prompt back each time the activity returns
    // to the foreground.
    readyPrompted = false;
    check(false);
  }

  void pause() { foreground = false; }

  void check(boolean manual) {
    if (closed || installing) return;
    // The manual flag accumulates. A manual request made while an automatic check is in flight is
    // still treated as manual when that check finishes, getting its messages and skipping the
    // daily limit.
    manualPending |= manual;
    if (checking) return;
    checking = true;
    manager.getAppUpdateInfo().addOnSuccessListener(info -> {
      if (closed) return;
      checking = false;
      boolean userRequested = manualPending;
      manualPending = false;
      available = null;
      ready = info.installStatus() == InstallStatus.DOWNLOADED;
      if (ready) {
        if (userRequested) readyPrompted = false;
      } else if (info.installStatus() == InstallStatus.DOWNLOADING || info.installStatus() == InstallStatus.PENDING) {
        if (userRequested) message = "The update is downloading. You can keep using the app; we’ll let you know when it is ready.";
      } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
          && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
        long offeredAt = preferences.getLong("offered-at", 0);
        boolean offeredBefore = preferences.getInt("offered-version", -1) == info.availableVersionCode();
        // Automatic offers of the same version code are limited to one per 86,400,000 ms, which is
        // 24 hours. For example, version 12 offered at time T is not offered again by an automatic
        // check at T + 3 hours, but a new version or a manual check is offered at once.
        if (userRequested || !offeredBefore || System.currentTimeMillis() - offeredAt >= 86_400_000) available = info;
      } else if (userRequested) {
        message = "There is no update available for this installation from Google Play.";
      }
      onIdle();
    }).addOnFailureListener(error -> {
      if (closed) return;
      checking = false;
      // Only a manual check reports a failure to the user.
      if (manualPending) {
        message = "Updates are available for copies installed through Google Play. "
            + "If you installed a test APK, use the latest test build from GitHub. "
            + "Otherwise, check your connection and try again later.";
      }
      manualPending = false;
      onIdle();
    });
  }

  void onIdle() {
    // If any gate blocks, nothing is lost: the ready state, the offer and the message stay pending
    // until a later onIdle call.
    if (closed || !foreground || host.isBusy() || !host.canShowDialog() || installing || flowOpen || dialog != null)
      return;
    if (ready && !readyPrompted) {
      readyPrompted = true;
      String text = "A new version is ready. Restart the app to finish updating.";
      if (host.hasDocument()) text += "\n\nYou will need to choose your document again. Save a prepared copy first if you need it.";
      show(new AlertDialog.Builder(activity)
        .setTitle("Update ready")
        .setMessage(text)
        .setNegativeButton("Later", null)
        .setPositiveButton("Restart to update", (d, w) -> complete()));
    } else if (available != null) {
      AppUpdateInfo info = available;
      // The offer is consumed and its time recorded when the dialog is shown, so choosing Later
      // also starts the 24-hour wait.
      available = null;
      preferences.edit()
        .putInt("offered-version", info.availableVersionCode())
        .putLong("offered-at", System.currentTimeMillis())
        .apply();
      show(new AlertDialog.Builder(activity)
        .setTitle("A new version is available")
        .setMessage("Download the update while you keep using the app. We’ll ask before restarting.")
        .setNegativeButton("Later", null)
        .setPositiveButton("Download update", (d, w) -> download(info)));
    } else if (message != null) {
      String text = message;
      message = null;
      show(new AlertDialog.Builder(activity)
        .setTitle("App updates")
        .setMessage(text)
        .setPositiveButton("OK", null));
    }
  }

  private void show(AlertDialog.Builder builder) {
    dialog = builder.create();
    dialog.setOnDismissListener(d -> {
      dialog = null;
      // Posting defers onIdle until after the dismiss callback has returned, so the next pending
      // dialog opens from a fresh turn of the UI loop.
      activity.getWindow().getDecorView().post(this::onIdle);
    });
    dialog.show();
  }

  private void download(AppUpdateInfo info) {
    if (closed || !foreground || host.isBusy()) return;
    try {
      // While flowOpen is true, onIdle shows nothing; result, or a FAILED or CANCELED install
      // event, clears it.
      flowOpen = manager.startUpdateFlowForResult(info, activity,
        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), REQUEST_CODE);
      if (!flowOpen)
        message = "The download could not be started. Check for updates again later.";
    } catch (IntentSender.SendIntentException error) {
      flowOpen = false;
      message = "The download could not be started. Check for updates again later.";
    }
  }

  void result(int resultCode) {
    if (closed) return;
    // RESULT_CANCELED means the user declined the download, so no message is queued.
    flowOpen = false;
    if (resultCode == Activity.RESULT_OK)
      Toast.makeText(activity, "Downloading update. You can keep using the app.", Toast.LENGTH_LONG).show();
    else if (resultCode != Activity.RESULT_CANCELED)
      message = "The update could not be started. You can keep using this version and check again later.";
  }

  private void complete() {
    // If the restart cannot go ahead now, clearing readyPrompted lets onIdle show the prompt again
    // later.
    if (closed || !foreground || host.isBusy() || !ready || installing) {
      readyPrompted = false;
      return;
    }
    installing = true;
    // Only failure is handled here, because a successful completeUpdate restarts the app.
    manager.completeUpdate().addOnFailureListener(error -> {
      if (closed) return;
      installing = false;
      // Keeping readyPrompted true stops the restart prompt from replacing the failure message at
      // once; resume re-arms the prompt.
      readyPrompted = true;
      message = "The update could not be installed. You can keep using this version. Check for updates when you are ready to try again.";
      onIdle();
    });
  }

  /**
   * The closed flag turns pending task callbacks into no-ops even if they arrive after this call.
   */
  @Override public void close() {
    closed = true;
    manager.unregisterListener(listener);
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }
}
