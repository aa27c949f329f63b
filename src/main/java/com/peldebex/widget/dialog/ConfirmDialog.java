/*
 * Thin wrapper over BaseDialog for the confirm dialog. Each setter forwards to the matching
 * BaseDialog call and returns its result, so calls chain, e.g. new
 * ConfirmDialog(a).title(t).message(m).listener(l).
 */
package com.peldebex.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Asks to confirm: a message with cancel (0) and confirm (1) buttons.
 */
public class ConfirmDialog extends BaseDialog<ConfirmDialog> {
    public ConfirmDialog(Activity activity) {
        super(activity);
    }

    public ConfirmDialog title(String title) {
        return setTitle(title);
    }

    public ConfirmDialog message(String message) {
        return setMessage(message);
    }

    public ConfirmDialog listener(DialogInterface.OnClickListener listener) {
        return setOnButtonClickListener(listener);
    }

    public ConfirmDialog cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }
}
