/*
 * Applies the same tint logic as TImageView on top of SelectorImageView, choosing in order:
 * per-view generator, per-view color, default generator, default color, with Integer.MAX_VALUE
 * meaning unset. It also reads an on/off attribute from XML. The tint is re-applied through
 * setImageDrawable whenever a source or the flag changes and when the view becomes visible, so
 * changes to the shared defaults reach it then.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;

import com.oe.platform.android.R;

public class TintImageView extends SelectorImageView {

    private static String TAG = TintImageView.class.getSimpleName();

    public interface TintColorGenerator {
        ColorStateList getColor();
    }

    private TintColorGenerator tintColorGenerator;
    private int tintColor = Integer.MAX_VALUE;
    private boolean tint = true;
    private static TintColorGenerator defaultTintColorGenerator = null;
    private static int defaultTintColor = Integer.MAX_VALUE;

    public TintImageView(Context context) {
        this(context, null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintImageView, defStyleAttr, 0);

        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                // index of the tint color attribute
                case R.styleable.TintImageView_tintColor: {
                    tintColor = typedArray.getColor(attr, Integer.MAX_VALUE);
                    break;
                }
                // index of the tint on/off attribute, 0 means tinted
                case R.styleable.TintImageView_enableTint: {
                    tint = typedArray.getInt(attr, 0) == 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        typedArray.recycle();

        // At construction it refreshes only for an XML color with tinting enabled; the static
        // defaults are applied when a drawable is next set.
        if ((tintColor != Integer.MAX_VALUE) && tint) {
            refreshTint();
        }
    }

    private void refreshTint() {
        if (getDrawable() != null) {
            setImageDrawable(getDrawable());
        }
        invalidate();
    }

    /**
     * Setting the default color drops the default generator, so only one default source is active.
     */
    public static void setDefaultTintColor(int color) {
        defaultTintColor = color;
        defaultTintColorGenerator = null;
    }

    public static void setDefaultTintColorGenerator(TintColorGenerator tintColorGenerator) {
        TintImageView.defaultTintColorGenerator = tintColorGenerator;
        TintImageView.defaultTintColor = Integer.MAX_VALUE;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            super.setImageDrawable(null);
            return;
        }
        // Mutated so the tint stays on this view's copy, not on every user of the resource.
        drawable = drawable.mutate();
        boolean tint = tintColorGenerator != null || tintColor != Integer.MAX_VALUE ||
                TintImageView.defaultTintColorGenerator != null || TintImageView.defaultTintColor != Integer.MAX_VALUE;
        // The enable flag can veto tinting even when a color source is available.
        tint = tint && this.tint;

        if (tint) {
            drawable = DrawableCompat.wrap(drawable);
            if (tintColorGenerator != null) {
                DrawableCompat.setTintList(drawable, tintColorGenerator.getColor());
            } else if (tintColor != Integer.MAX_VALUE) {
                DrawableCompat.setTint(drawable, tintColor);
            } else if (TintImageView.defaultTintColorGenerator != null) {
                DrawableCompat.setTintList(drawable, TintImageView.defaultTintColorGenerator.getColor());
            } else {
                DrawableCompat.setTint(drawable, TintImageView.defaultTintColor);
            }
        }

        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Routes resources through the tinting path rather than the parent's handling.
        this.setImageDrawable(getResources().getDrawable(resId));
    }

    public void setTint(boolean tint) {
        this.tint = tint;
        // The tint already on the drawable is cleared here, because the refresh below leaves a
        // drawable alone when tinting is off.
        if (!tint && getDrawable() != null) {
            DrawableCompat.setTintList(getDrawable(), null);
        }
        refreshTint();
    }

    public void setTintColor(int color) {
        tintColor = color;
        tintColorGenerator = null;
        tint = true;

        refreshTint();
    }

    /**
     * A per-view generator replaces any per-view color and re-enables tinting.
     */
    public void setTintColorGenerator(TintColorGenerator tintColorGenerator) {
        this.tintColorGenerator = tintColorGenerator;
        tintColor = Integer.MAX_VALUE;
        tint = true;

        refreshTint();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Re-tinting on show lets a default color or generator changed while hidden take effect.
        if ((visibility == View.VISIBLE) && this.tint) {
            refreshTint();
        }
    }
}
