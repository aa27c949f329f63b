/*
 * Static helpers that depend on the context stored by init: toasts posted to the main thread,
 * string lookups, dp to pixel conversion, and shortcuts to the press effect. Until init runs, show
 * does nothing, getString returns an empty string and dpToPx returns dp unchanged. The other show
 * and string methods forward to show and getString, and dp forwards to dpToPx.
 */
package com.ws.up.ui.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

/**
 * App-wide toasts, string lookups and dp conversion, bound to the application context by
 * {@link #init(Context)}; the press effects are {@link com.ws.up.ui.config.anim.ClickAnimator}.
 */
public class ToastHelper {
    private static Context context = null;
    private static boolean debugMode = false;
    /**
     * Read and written only inside runnables posted to handler, so only on the main thread.
     */
    private static Toast last = null;
    /**
     * Bound to the main looper, so toasts can be requested from any thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context ctx) {
        // Keeps the application context when there is one, so a passed Activity is not held in a
        // static field.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void show(String text, boolean longTime) {
        // Checked on the calling thread before posting, so a null text or a missing context never
        // reaches Toast.makeText.
        if (context == null || text == null) return;
        handler.post(() -> {
            last = Toast.makeText(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            last.show();
        });
    }

    /** Takes the last toast off the screen. */
    public static void cancel() {
        // Posted after any pending show, so it cancels the toast that is newest at the time it
        // runs.
        handler.post(() -> {
            if (last != null) last.cancel();
        });
    }

    public static void show(int resId, boolean longTime) {
        show(getString(resId), longTime);
    }

    public static void showToast(String text, boolean longTime) {
        show(text, longTime);
    }

    public static void showToast(int resId, boolean longTime) {
        show(resId, longTime);
    }

    public static void showText(String text, boolean longTime) {
        show(text, longTime);
    }

    public static void showMessage(String text, boolean longTime) {
        show(text, longTime);
    }

    public static String getString(int resId) {
        return context != null ? context.getString(resId) : "";
    }

    public static String resolveString(int resId) {
        return getString(resId);
    }

    public static double dpToPx(double dp) {
        return context != null ? dp * context.getResources().getDisplayMetrics().density : dp;
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5, which rounds to 5.
        return (int) Math.round(dpToPx((double) dp));
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    /** Press effect under the name the callers use. */
    public static class ClickAnimator extends com.ws.up.ui.config.anim.ClickAnimator {
        /**
         * Package-private, so callers get instances through the inherited static of and create,
         * which return the base type.
         */
        ClickAnimator(View view, Config config) {
            super(view, config);
        }
    }

    public static class Effects {
        public static com.ws.up.ui.config.anim.ClickAnimator press(View view) {
            // Returns an effect with the default scale and ratio; it runs only when start() is
            // called.
            return ClickAnimator.of(view);
        }
    }

    public static class Anim {
        public static com.ws.up.ui.config.anim.ClickAnimator press(View view) {
            return ClickAnimator.of(view);
        }
    }

    public static class Animations {
        public static com.ws.up.ui.config.anim.ClickAnimator animate(View view) {
            return ClickAnimator.of(view);
        }
    }
}
