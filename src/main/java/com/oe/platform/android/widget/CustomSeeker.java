/*
 * Keeps a value clamped to 0..1 that both touches and code can set, and draws it as a light grey
 * track with a white filled part and a thumb. Touch events always notify the listener, with
 * touchUp true only on the lift. updateProgress lets code move the thumb silently, while
 * setProgress notifies as if a drag had just ended.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seeker for a value from 0 to 1 (brightness): dragging moves it, and the listener hears
 * each value and whether the finger was lifted.
 */
public class CustomSeeker extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(double progress, boolean touchUp);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekBarChangeListener listener;
    private double progress;

    public CustomSeeker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public double getProgress() {
        return progress;
    }

    /** Sets the value (clamped to 0..1) and tells the listener, as a finished change. */
    public void setProgress(double progress) {
        updateProgress(progress, true);
    }

    /** Sets the value (clamped to 0..1); the listener hears it only when notify is true. */
    public void updateProgress(double progress, boolean notify) {
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
        // Programmatic changes always report touchUp as true, so a listener cannot tell them apart
        // from the end of a drag.
        if (notify && listener != null) listener.onProgressChanged(this.progress, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Without a usable width a touch cannot be mapped to a value, so the event is refused.
        if (width <= 0) return false;
        // The x position within the padded track becomes the value. For example, with left padding
        // 10 and width 200, a touch at x 60 gives 50 / 200 = 0.25, and touches past either end
        // clamp to 0 or 1.
        progress = Math.max(0, Math.min(1, (event.getX() - getPaddingLeft()) / width));
        invalidate();
        if (listener != null) listener.onProgressChanged(progress, event.getActionMasked() == MotionEvent.ACTION_UP);
        // Returning true keeps the rest of the gesture's move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f, left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float x = (float) (left + (right - left) * progress);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(left, y, x, y, paint);
        // The thumb's radius is twice the stroke width, and it uses the white colour set just
        // before.
        canvas.drawCircle(x, y, paint.getStrokeWidth() * 2, paint);
    }
}
