/*
 * Exposes BaseDialog's button text colour, click listener and input text under other names. Each
 * method only forwards its arguments, so which button or field an index picks is decided by
 * BaseDialog.
 */
package com.peldebex.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The general dialog: message with two buttons, or an input field when no message is set.
 */
public class DialogBuilder extends BaseDialog<DialogBuilder> {
    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder setButtonColor(int color, int index) {
        return setButtonTextColor(color, index);
    }

    public DialogBuilder setOnClickListener(DialogInterface.OnClickListener listener) {
        return setOnButtonClickListener(listener);
    }

    public String getText(int index) {
        return getInputText(index);
    }
}
