/*
 * Builds its three children in code rather than from a layout: two square icon views of 48 dp at
 * the ends and a title that takes the remaining width. The setters reach each child directly. The
 * left icon is wrapped for tinting when it is set, so setLeftColor can recolour it later.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar: an icon button on the left, the title, an icon button on the right.
 */
public class Topbar extends LinearLayout {

    private final ImageView left;
    private final TextView title;
    private final ImageView right;

    public Topbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        left = new ImageView(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        right = new ImageView(context);
        addView(left, new LayoutParams(size, size));
        // A width of zero with weight 1 lets the title fill whatever width the two icons leave.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(right, new LayoutParams(size, size));
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setLeftVisibility(int visibility) {
        left.setVisibility(visibility);
    }

    public void setRightVisibility(int visibility) {
        right.setVisibility(visibility);
    }

    public void setLeftDrawable(Drawable drawable) {
        // mutate() keeps a later tint from changing other users of the same drawable, and wrapping
        // lets DrawableCompat apply the tint. Passing null clears the icon.
        left.setImageDrawable(drawable == null ? null : DrawableCompat.wrap(drawable.mutate()));
    }

    public void setLeftColor(int color) {
        // Tinting acts only on a drawable that is already set, so setLeftDrawable must come first;
        // with no drawable the colour is dropped.
        if (left.getDrawable() != null) DrawableCompat.setTint(left.getDrawable(), color);
    }

    public void setOnLeftClickListener(OnClickListener listener) {
        left.setOnClickListener(listener);
    }

    public void setOnRightClickListener(OnClickListener listener) {
        right.setOnClickListener(listener);
    }
}
