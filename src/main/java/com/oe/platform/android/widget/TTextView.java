/*
 * Colors the text with the theme color, read once in the constructor.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.oe.platform.android.util.ThemeColors;

public class TTextView extends AppCompatTextView {

    public TTextView(Context context) {
        this(context, null);
    }

    public TTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setTextColor(ThemeColors.getThemeColor());
    }

}
