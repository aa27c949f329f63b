/*
 * Draws one stroked arc whose sweep is progress over max. Each setter stores its value and
 * invalidates, so onDraw recomputes the arc from the current view size.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max (the track of a playing song).
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private int progressColor = Color.WHITE;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The ring is 3 dp thick, converted to pixels through the screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the oval by half the stroke width, because the stroke is centred on the oval's
        // edge and would otherwise be clipped by the view bounds.
        float half = paint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(progressColor);
        // Progress above max is capped at a full circle, and a max of zero or less draws nothing.
        // For example, progress 25 of max 100 sweeps 360 * 25 / 100 = 90 degrees.
        float sweep = max <= 0 ? 0 : 360f * Math.min(progress, max) / max;
        // Starting at -90 degrees puts the start of the arc at the top, and a positive sweep runs
        // clockwise from there.
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
