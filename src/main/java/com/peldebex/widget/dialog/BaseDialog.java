/*
 * Wraps a plain Dialog built from one layout, and returns T from each setter so subclasses can
 * chain their own setters with these. The visibility of the title, message and input is decided
 * only in show(), from the texts set so far, so the setters must run before show() to take effect.
 * All button clicks go to one shared listener.
 */
package com.peldebex.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.peldebex.widget.R;

/**
 * Dialog with a title, a message or an input field, and two buttons. Index 0 is the cancel button,
 * 1 the confirm button and 2 the input field, both for the button listener's "which" and for the
 * index-taking setters and getters. The input field shows only when there is no message. A button
 * closes the dialog only when no listener is set; a listener dismisses it itself.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> {
    protected final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    protected final EditText inputView;
    /** Cancel button, confirm button, input field. */
    private final TextView[] indexed;
    private DialogInterface.OnClickListener listener;

    public BaseDialog(Context context) {
        dialog = new Dialog(context);
        // The layout supplies its own title view, so the window's title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.widget_dialog);
        titleView = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        messageView = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        inputView = (EditText) dialog.findViewById(R.id.et_dialog_input);
        indexed = new TextView[]{(TextView) dialog.findViewById(R.id.btn_dialog_cancel),
                (TextView) dialog.findViewById(R.id.btn_dialog_confirm), inputView};
        // Only the two buttons get click handlers; the input field at index 2 gets none.
        for (int i = 0; i < 2; i++) {
            // The index is copied into a final so each lambda keeps its own index, 0 or 1.
            final int which = i;
            indexed[i].setOnClickListener(v -> {
                if (listener != null) listener.onClick(dialog, which);
                else dialog.dismiss();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // This unchecked cast holds only as long as each subclass passes itself as T.
        return (T) this;
    }

    public T setTitle(CharSequence title) {
        titleView.setText(title);
        return self();
    }

    public T setMessage(CharSequence message) {
        messageView.setText(message);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    public T setOnButtonClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return self();
    }

    public T setButtonText(String text, int index) {
        // Index 2 sets the input field's text, because indexed includes the input field.
        indexed[index].setText(text);
        return self();
    }

    public T setButtonTextColor(int color, int index) {
        indexed[index].setTextColor(color);
        return self();
    }

    /** Hides the cancel button, leaving confirm alone. */
    protected void hideCancel() {
        indexed[0].setVisibility(View.GONE);
    }

    public View getInputView() {
        return inputView;
    }

    public String getInputText(int index) {
        // Reads any of the three views, so index 1 returns the confirm button's label and index 2
        // the typed input.
        return indexed[index].getText().toString();
    }

    public void show() {
        // An empty title hides the title view instead of leaving a blank row.
        titleView.setVisibility(TextUtils.isEmpty(titleView.getText()) ? View.GONE : View.VISIBLE);
        boolean hasMessage = !TextUtils.isEmpty(messageView.getText());
        messageView.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        // The input appears only when the message is empty, so each dialog is either a message or
        // a prompt.
        inputView.setVisibility(hasMessage ? View.GONE : View.VISIBLE);
        dialog.show();
    }
}
