/*
 * Each onDraw clips to a centred circle for CIRCLE, or not at all for SQUARE, then fills the
 * behind wave and the front wave in that order, so the front one paints over it. One Path is
 * reused for the clip and both waves and is reset each time. Every setter invalidates, so changes
 * show on the next frame.
 */
package com.peldebex.widget.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water filling half the view, drawn as two sine waves (a behind wave half a period ahead of the
 * front one) clipped to a circle or a square. The wave shift, a fraction of the view's width, moves
 * the waves sideways; WaveAnimator runs it.
 */
public class WaveView extends View {
    public enum ShapeType { CIRCLE, SQUARE }

    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ShapeType shapeType = ShapeType.CIRCLE;
    private float waveShiftRatio;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default colours, which setColor can replace.
        setColor(0x282A6B9F, 0x3C2A6B9F);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setColor(int behindWaveColor, int frontWaveColor) {
        behindPaint.setColor(behindWaveColor);
        frontPaint.setColor(frontWaveColor);
        invalidate();
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Nothing is drawn before the view has a size.
        if (w == 0 || h == 0) return;
        // save and restore limit the clip to this draw.
        canvas.save();
        if (shapeType == ShapeType.CIRCLE) {
            path.reset();
            // The radius is half the smaller side, so a non-square view shows a circle, not an
            // ellipse.
            path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.clipPath(path);
        }
        // Adding 0.5 moves the behind wave by half a period, so its crests sit over the front
        // wave's troughs.
        drawWave(canvas, behindPaint, waveShiftRatio + 0.5f);
        drawWave(canvas, frontPaint, waveShiftRatio);
        canvas.restore();
    }

    private void drawWave(Canvas canvas, Paint paint, float shift) {
        int w = getWidth(), h = getHeight();
        // The amplitude is 5% of the height around the midline, e.g. h 200 gives y from 90 to 110.
        float amplitude = h * 0.05f;
        path.reset();
        // The path starts at bottom-left and ends at bottom-right, so closing it fills everything
        // below the wave.
        path.moveTo(0, h);
        // x/w runs from 0 to 1, giving one full period across the width in 2 px steps. The shift
        // adds phase, e.g. 0.25 moves the sine by a quarter period.
        for (int x = 0; x <= w; x += 2) {
            double angle = 2 * Math.PI * ((float) x / w + shift);
            path.lineTo(x, (float) (h * 0.5f + amplitude * Math.sin(angle)));
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
