/*
 * Wraps a RecyclerView row whose entire item view is a TextView, so binding code can set text
 * directly.
 */
package com.oe.platform.android.styles.sim;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
    private TextView textView;

    public final TextView getTextView() {
        return textView;
    }

    public TextViewHolder(View itemView) {
        super(itemView);
        // Throws ClassCastException unless itemView itself is a TextView, not merely a layout
        // containing one.
        textView = (TextView) itemView;
    }

}
