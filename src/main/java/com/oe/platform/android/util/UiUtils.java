/*
 * Static UI helpers that all depend on the Handler and application Context stored by init, so init
 * must run before any other member is used. Toasts go through ToastHelper, posted work through the
 * Handler and background work through TaskScheduler. Resource, preference, keyboard and clipboard
 * calls go through the stored Context. Dialogs, adapters and the device control page take the
 * activity, context or fragment from the caller instead.
 */
package com.oe.platform.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.styles.LightControlResolver;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide UI helpers, bound by App to the main Handler and the application context: toasts,
 * threads, resources, keyboard, preferences, dialogs, list helpers and click feedback.
 */
public final class UiUtils {

    /**
     * Null until init, so runOnUi, runOnUiDelayed and cancel all fail before then.
     */
    private static Handler handler;
    /**
     * Application context, so it outlives activities; the resource, preference and system-service
     * helpers all read it.
     */
    private static Context appContext;

    private UiUtils() {
    }

    public static void init(Handler mainHandler, Context context) {
        handler = mainHandler;
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    //region toasts (shown through ToastHelper, which App binds to the same context)
    public static void showToast(String text, boolean longDuration) {
        ToastHelper.show(text, longDuration);
    }

    public static void showToast(int res, boolean longDuration) {
        ToastHelper.show(res, longDuration);
    }

    public static void showToast(String text, int duration) {
        // Only Toast.LENGTH_LONG maps to a long toast; any other number, including an unknown one,
        // shows a short one.
        showToast(text, duration == Toast.LENGTH_LONG);
    }

    public static void showToast(int res, int duration) {
        showToast(res, duration == Toast.LENGTH_LONG);
    }

    public static void showToast(String text) {
        showToast(text, false);
    }

    public static void showToast(int res) {
        showToast(res, false);
    }

    public static void showLongToast(int res) {
        showToast(res, true);
    }

    public static void cancelToast() {
        ToastHelper.cancel();
    }
    //endregion

    //region threads
    public static void runOnUi(Runnable r) {
        // Always queued, even when called on the UI thread, so r runs after the current work
        // rather than inside this call.
        handler.post(r);
    }

    public static void runOnUiDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    public static void cancel(Runnable r) {
        // Removes only pending posts of this same Runnable instance, so callers must keep the
        // object they posted.
        handler.removeCallbacks(r);
    }

    public static void runInBackground(Runnable r) {
        // Hands r to TaskScheduler; any view work inside it belongs in runOnUi.
        TaskScheduler.getInstance().execute(r);
    }
    //endregion

    //region resources
    public static String getString(int res, Object... args) {
        // Without arguments the plain string is returned, so a literal % in it is left untouched;
        // with arguments it is formatted.
        return args.length == 0 ? appContext.getString(res) : appContext.getString(res, args);
    }

    public static int getColor(int res) {
        return appContext.getResources().getColor(res);
    }

    public static Drawable getDrawable(int res) {
        return appContext.getResources().getDrawable(res);
    }

    public static Drawable getDrawable(int res, int tint) {
        // mutate gives the drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource; wrap lets DrawableCompat apply the tint.
        Drawable d = DrawableCompat.wrap(getDrawable(res).mutate());
        DrawableCompat.setTint(d, tint);
        return d;
    }

    public static int dp2px(float dp) {
        // Rounded to the nearest pixel: 16 dp gives 48 px at density 3 and 24 px at density 1.5.
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the picker's text fields from taking focus, so the date changes by scrolling only and
     * no soft keyboard appears (as the timer screen does for its number pickers).
     */
    public static void setupDatePicker(android.widget.DatePicker picker) {
        picker.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public static int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenMinSize() {
        // The smaller side, whatever the orientation: 1080 by 1920 gives 1080 either way.
        return Math.min(getScreenWidth(), appContext.getResources().getDisplayMetrics().heightPixels);
    }
    //endregion

    //region keyboard
    public static void hideKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view not yet attached has no window token, so the call is skipped.
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view.getWindowToken());
    }

    public static void hideKeyboard(Window window) {
        hideKeyboard(window.getDecorView());
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first so the keyboard opens for this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    //endregion

    //region preferences (file, key, default)
    public static String getPref(String file, String key, String def) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putPref(String file, String key, String value) {
        // Every put uses apply, which returns at once and writes to disk in the background; a get
        // right after still sees the new value.
        appContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean getBoolPref(String file, String key, boolean def) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static void putBoolPref(String file, String key, boolean value) {
        appContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(String file, String key, int def) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putIntPref(String file, String key, int value) {
        appContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
    //endregion

    //region dialogs
    /** Set-up of a dialog built from a layout, run once the dialog is shown and its views exist. */
    public interface DialogInitializer {
        void onDialogCreated(Dialog dialog, Window window);
    }

    public static Dialog showDialog(Activity activity, int layout, DialogInitializer initializer) {
        return showDialog(activity, layout, true, initializer);
    }

    public static Dialog showDialog(Activity activity, int layout, boolean cancelable, DialogInitializer initializer) {
        // setView with a layout id inflates the views only when the dialog is shown, which is why
        // set-up waits for the show listener below.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(cancelable).create();
        // The listener fires on every show, so a dialog shown again runs the initializer again.
        dialog.setOnShowListener(d -> initializer.onDialogCreated(dialog, dialog.getWindow()));
        dialog.show();
        return dialog;
    }
    //endregion

    //region lists
    public static RecyclerView.ItemDecoration createItemDecoration(Context context) {
        return new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
    }

    public static ArrayAdapter<String> createSpinnerAdapter(Context context, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static ArrayAdapter<String> createListAdapter(Context context, List<String> items) {
        // The list is copied into an array, so later changes to items do not reach the adapter.
        return createSpinnerAdapter(context, items.toArray(new String[0]));
    }

    /** Items from..to-1, each formatted with the suffix as a format ("%02d"). */
    public static ArrayAdapter<String> createRangeAdapter(Context context, int from, int to, String format) {
        List<String> items = new ArrayList<>();
        // From 0 to 60 with "%02d" gives "00" to "59"; a to equal to from gives an empty adapter.
        for (int i = from; i < to; i++) {
            items.add(String.format(format, i));
        }
        return createListAdapter(context, items);
    }

    public static void setSpinner(Spinner spinner, int selection, ArrayAdapter<String> adapter) {
        // The adapter goes in first because the selection is a position within its items.
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
    }
    //endregion

    /** Opens the control page for the device's type (LightControlResolver); a type without one gets "not supported". */
    public static void showDeviceControl(BaseFragment fragment, DeviceTimers.Device device) {
        // The control page is chosen by the device's network index, and a null class means that
        // index has none.
        Class<? extends BaseFragment> controlClass = LightControlResolver.getControlClass(device.getNetworkIndex());
        if (controlClass == null) {
            showToast(R.string.device_not_support, false);
            return;
        }
        Bundle bundle = new Bundle();
        // The page gets the device only as its short id, with isGroup false to mark it as a single
        // device.
        bundle.putInt("shortId", device.shortId);
        bundle.putBoolean("isGroup", false);
        fragment.startFragment(controlClass, bundle);
    }

    public static void clickFeedback(View v) {
        ToastHelper.ClickAnimator.of(v).start();
    }

    public static void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip label is the copied text itself; without a clipboard service nothing is
            // copied.
            cm.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }
}
