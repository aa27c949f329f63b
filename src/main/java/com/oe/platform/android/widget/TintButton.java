/*
 * Before each draw returns, sets the text color to the theme color, after the text has been drawn
 * with the previous color.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.oe.platform.android.util.ThemeColors;

public class TintButton extends Button {

    public TintButton(Context context) {
        this(context, null);
    }

    public TintButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Applied after super has drawn, so a changed theme color shows from the next draw on.
        setTextColor(ThemeColors.getThemeColor());
    }
}
