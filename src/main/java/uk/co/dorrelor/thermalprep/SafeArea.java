/*
 * Wraps an activity's content in a FrameLayout that fills the whole window and pads itself by the
 * system bar, display cutout and keyboard insets, so the content stays clear of them. It turns off
 * decor fitting, sets resize mode for the keyboard, lets the window reach into short-edge cutouts
 * from API 28, and colours the bars and shell in one light paper tone with dark bar icons.
 */
package uk.co.dorrelor.thermalprep;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class SafeArea {
    private static final int PAPER = Color.rgb(246, 247, 242);
    static final int BARS = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
    /**
     * Adds the keyboard to the inset types the shell pads for.
     */
    static final int HANDLED = BARS | WindowInsetsCompat.Type.ime();

    private SafeArea() {}

    static FrameLayout wrap(Activity activity, View content) {
        Window window = activity.getWindow();
        // Makes sure the decor view exists before the window flags change.
        window.getDecorView();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        // From API 35 these colours are ignored for apps that target it, and the shell's background
        // shows behind the bars instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                || activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(PAPER);
            window.setNavigationBarColor(PAPER);
        }
        FrameLayout shell = new FrameLayout(activity);
        shell.setBackgroundColor(PAPER);
        shell.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The handled insets are zeroed and the cutout cleared in what is passed down, so child
        // views do not pad for them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(shell, (view, insets) -> {
            Insets safe = insets.getInsets(HANDLED);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(HANDLED, Insets.NONE)
                    .setInsetsIgnoringVisibility(BARS, Insets.NONE)
                    .setDisplayCutout(null)
                    .build();
        });
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, shell);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        // Posted so the inset request runs after the shell is attached and the listener can apply
        // padding.
        shell.post(() -> ViewCompat.requestApplyInsets(shell));
        return shell;
    }
}
