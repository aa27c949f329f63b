/*
 * Runs after every edit: it parses the text, clamps the number, stores it as a byte, and puts the
 * clamped number back in the field when it differs.
 */
package com.oe.platform.android.text;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import com.oe.platform.android.listener.SimpleTextWatcher;

/**
 * Keeps a number typed into an EditText within [min, max] and writes it, as a byte, into
 * values[index]. A number out of range is replaced by the nearest bound; empty text writes min.
 */
public class RangeTextWatcher extends SimpleTextWatcher {
    private final EditText edit;
    private final byte[] values;
    private final int index;
    private final int min;
    private final int max;

    public RangeTextWatcher(EditText edit, byte[] values, int index, int min, int max) {
        this.edit = edit;
        this.values = values;
        this.index = index;
        this.min = min;
        this.max = max;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s == null ? "" : s.toString().trim();
        int value;
        try {
            value = TextUtils.isEmpty(text) ? min : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Text that is not an int, such as a number too long for int, counts as max.
            value = max;
        }
        int bounded = Math.max(min, Math.min(max, value));
        // The int is narrowed to a byte, so values above 127 wrap: 200 is stored as -56.
        values[index] = (byte) bounded;
        // Empty text writes min but stays empty, so the user can keep typing.
        if (bounded != value && !TextUtils.isEmpty(text)) {
            String fixed = String.valueOf(bounded);
            // setText runs this watcher again, but the new text is in range, so the second pass
            // leaves it alone. With min 0 and max 100, typing "150" stores 100 and shows "100".
            edit.setText(fixed);
            edit.setSelection(fixed.length());
        }
    }
}
