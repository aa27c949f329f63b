/*
 * Builds a one-button dialog: the constructor hides the cancel button right after BaseDialog sets
 * up, so only confirm is left to reach the listener.
 */
package com.peldebex.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A tip: a message with a single confirm button (index 1).
 */
public class TipsDialog extends BaseDialog<TipsDialog> {
    public TipsDialog(Activity activity) {
        super(activity);
        hideCancel();
    }

    public TipsDialog setOnConfirmClickListener(DialogInterface.OnClickListener listener) {
        return setOnButtonClickListener(listener);
    }
}
