/*
 * Adds nothing to AppCompatImageView; its one constructor passes the context, attributes and
 * default style straight through.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The image view TintImageView builds on; its selected state comes from the drawable's own state list.
 */
public class SelectorImageView extends AppCompatImageView {

    public SelectorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
