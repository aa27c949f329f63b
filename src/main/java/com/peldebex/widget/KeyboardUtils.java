/*
 * Asks the system input method manager to show the soft keyboard for the given view with the
 * SHOW_FORCED flag, and does nothing if the service is null.
 */
package com.peldebex.widget;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static final void showSoftInput(View fragmentView, Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(fragmentView, InputMethodManager.SHOW_FORCED);
        }
    }
}
