/*
 * Tints each drawable it is given, choosing the color source in order: its own generator, its own
 * color, the class-wide default generator, then the class-wide default color. Integer.MAX_VALUE
 * marks a color as unset. The tint is applied inside setImageDrawable, so refreshTint re-applies
 * it by passing the current drawable back in. The color, generator and on/off setters each call
 * refreshTint.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.oe.platform.android.R;

public class TImageView extends AppCompatImageView {

    private static String TAG = TintImageView.class.getSimpleName();

    public interface TintColorGenerator {
        ColorStateList getColor();
    }

    private TintColorGenerator tintColorGenerator;
    /**
     * Integer.MAX_VALUE means no color has been set for this view.
     */
    private int tintColor = Integer.MAX_VALUE;
    private boolean tint = true;
    /**
     * Shared by every instance. Changing them does not retint existing views until they next set a
     * drawable or refresh.
     */
    private static TintColorGenerator defaultTintColorGenerator = null;
    private static int defaultTintColor = Integer.MAX_VALUE;

    public TImageView(Context context) {
        this(context, null);
    }

    public TImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
                default: {
                    break;
                }
            }
        }
        typedArray.recycle();

        // Refreshes only when some tint source exists; with none, setImageDrawable would leave the
        // drawable untinted anyway.
        if (tintColor != Integer.MAX_VALUE || TImageView.defaultTintColorGenerator != null
                || TImageView.defaultTintColor != Integer.MAX_VALUE) {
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
     * The default color and the default generator exclude each other; setting one clears the
     * other.
     */
    public static void setDefaultTintColor(int color) {
        defaultTintColor = color;
        defaultTintColorGenerator = null;
    }

    public static void setDefaultTintColorGenerator(TintColorGenerator tintColorGenerator) {
        TImageView.defaultTintColorGenerator = tintColorGenerator;
        TImageView.defaultTintColor = Integer.MAX_VALUE;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            super.setImageDrawable(null);
            return;
        }
        // Mutating keeps the tint from spreading to other users of the same drawable resource.
        drawable = drawable.mutate();
        boolean tint = tintColorGenerator != null || tintColor != Integer.MAX_VALUE ||
                TImageView.defaultTintColorGenerator != null || TImageView.defaultTintColor != Integer.MAX_VALUE;
        // A source alone is not enough; tinting must also be enabled for this view.
        tint = tint && this.tint;

        if (tint) {
            drawable = DrawableCompat.wrap(drawable);
            if (tintColorGenerator != null) {
                DrawableCompat.setTintList(drawable, tintColorGenerator.getColor());
            } else if (tintColor != Integer.MAX_VALUE) {
                DrawableCompat.setTint(drawable, tintColor);
            } else if (TImageView.defaultTintColorGenerator != null) {
                DrawableCompat.setTintList(drawable, TImageView.defaultTintColorGenerator.getColor());
            } else {
                DrawableCompat.setTint(drawable, TImageView.defaultTintColor);
            }
        }

        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Resources go through setImageDrawable so they get the same tint as drawables set
        // directly.
        this.setImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * Turning tint off clears the current drawable's tint list first, because setImageDrawable
     * skips tinting but does not remove a tint already applied.
     */
    public void setTint(boolean tint) {
        this.tint = tint;
        if (!tint && getDrawable() != null) {
            DrawableCompat.setTintList(getDrawable(), null);
        }
        refreshTint();
    }

    /**
     * A per-view color replaces any per-view generator and turns tinting back on.
     */
    public void setTintColor(int color) {
        tintColor = color;
        tintColorGenerator = null;
        tint = true;

        refreshTint();
    }

    public void setTintColorGenerator(TintColorGenerator tintColorGenerator) {
        this.tintColorGenerator = tintColorGenerator;
        tintColor = Integer.MAX_VALUE;
        tint = true;

        refreshTint();
    }
}
