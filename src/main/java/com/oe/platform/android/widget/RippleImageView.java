/*
 * Draws the image, then one ring over it. The ring's radius grows from 0 to half the smaller side
 * while its alpha falls from 255 to 0, both driven by a one-second animator that writes fraction
 * and invalidates.
 */
package com.oe.platform.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image with rings that spread out from its centre and fade, one wave per startRipple().
 */
public class RippleImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no wave has run yet, so onDraw draws only the image until startRipple is called.
     */
    private float fraction = -1;

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
    }

    public void startRipple() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is skipped before the first wave and once fraction reaches 1, so a finished
        // wave leaves no ring behind.
        if (fraction < 0 || fraction >= 1) return;
        float max = Math.min(getWidth(), getHeight()) / 2f;
        // For example, at fraction 0.5 the alpha is (int) 127.5 = 127 and the radius is half of
        // max.
        paint.setAlpha((int) (255 * (1 - fraction)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * fraction, paint);
    }
}
