/*
 * Builds a text view with white text over a rounded-rectangle background tinted with the theme
 * color, which is read once at construction. The drawable is mutated before tinting, so other
 * users of the same resource keep their own look.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.oe.platform.android.R;
import com.oe.platform.android.util.ThemeColors;

public class TRTextView extends AppCompatTextView {

    public TRTextView(Context context) {
        this(context, null);
    }

    public TRTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Drawable drawable = context.getResources().getDrawable(R.drawable.round_rect_white_8);
        drawable = drawable.mutate();
        DrawableCompat.setTint(drawable, ThemeColors.getThemeColor());
        setBackground(drawable);
        setTextColor(Color.WHITE);
    }

}
