/*
 * Adds a spinner and input helpers to BaseDialog. The spinner is found once in the dialog's
 * layout, and every spinner setter works on that view. The input hint goes to the inherited
 * inputView, and setConfirmText renames button 1.
 */
package com.peldebex.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.peldebex.widget.R;

import java.util.List;

/**
 * Asks for a text (input field, index 2), optionally with a spinner of choices above it.
 */
public class InputDialog extends BaseDialog<InputDialog> {
    private final Spinner spinner;

    public InputDialog(Context context) {
        super(context);
        // dialog is built by super before this lookup. The field is final, so every spinner method
        // depends on this one lookup.
        spinner = (Spinner) dialog.findViewById(R.id.sp_dialog);
    }

    public InputDialog showSpinner() {
        spinner.setVisibility(View.VISIBLE);
        return this;
    }

    public InputDialog setSpinnerItems(List<String> items) {
        // Items show in list order with the platform's dropdown row layout. Setting a new adapter
        // replaces the earlier items entirely.
        spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_dropdown_item, items));
        return this;
    }

    public InputDialog setOnSpinnerItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
        return this;
    }

    public InputDialog setConfirmText(String text) {
        // Index 1 is the confirm button, as in the other dialogs of this package.
        return setButtonText(text, 1);
    }

    public InputDialog setInputHint(String hint) {
        inputView.setHint(hint);
        return this;
    }
}
