/*
 * Maps touches and code to a float value clamped to 0..100 and reports it to an optional listener,
 * each time with the value rounded and raw. A touch-down reports touched and then started, moves
 * report changed, and a lift or cancel reports changed and then finished. updateProgress sends
 * changed and finished as one completed change, or nothing when notify is false. The bubble is the
 * rounded value, drawn above the thumb only while dragging is true.
 */
package com.oe.platform.android.widget.bubbleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar from 0 to 100 whose thumb carries a bubble with the value while it is dragged.
 */
public class BubbleSeekBar extends View {

    /** Hears a drag: its start (under either name), each step and its end. */
    public static abstract class OnProgressChangedListener {
        /**
         * Every method is empty, so a subclass overrides only the events it needs.
         */
        public void onProgressTouched(int progress, float progressFloat) {
        }

        public void onProgressStarted(int progress, float progressFloat) {
        }

        public void onProgressChanged(int progress, float progressFloat) {
        }

        public void onProgressFinished(int progress, float progressFloat) {
        }
    }

    private static final float MAX = 100f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener listener;
    private float progress;
    private boolean dragging;
    /**
     * correctOffset fills this with the bar's x and y on the screen.
     */
    private final int[] location = new int[2];

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public float getProgress() {
        return progress;
    }

    /** Sets the value (clamped to 0..100) and tells the listener. */
    public void setProgress(float progress) {
        updateProgress(progress, true);
    }

    /** Sets the value (clamped to 0..100); the listener hears it only when notify is true. */
    public void updateProgress(float progress, boolean notify) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
        if (notify && listener != null) {
            listener.onProgressChanged(Math.round(this.progress), this.progress);
            listener.onProgressFinished(Math.round(this.progress), this.progress);
        }
    }

    /** Re-reads where the bar sits on the screen after its parent scrolled, so the bubble follows it. */
    public void correctOffset() {
        getLocationOnScreen(location);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Without a usable width a touch cannot be mapped to a value, so the event is refused.
        if (width <= 0) return false;
        // For example, with left padding 20 and width 300, a touch at x 170 gives 150 * 100 / 300
        // = 50. Touches outside the track clamp to 0 or 100.
        progress = Math.max(0, Math.min(MAX, (event.getX() - getPaddingLeft()) * MAX / width));
        // Listeners receive this rounded step along with the raw float.
        int step = Math.round(progress);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Setting dragging turns on the bubble, which stays visible until a lift or
                // cancel.
                dragging = true;
                if (listener != null) {
                    listener.onProgressTouched(step, progress);
                    listener.onProgressStarted(step, progress);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) listener.onProgressChanged(step, progress);
                break;
            case MotionEvent.ACTION_UP:
            // A cancel ends the drag the same way a lift does, so the bubble does not stay shown.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (listener != null) {
                    // The end position is reported as a change before the finish, so a listener
                    // that only watches changes still sees the final value.
                    listener.onProgressChanged(step, progress);
                    listener.onProgressFinished(step, progress);
                }
                break;
        }
        // Every touch event redraws, so the thumb and bubble follow the finger.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f, left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float x = left + (right - left) * progress / MAX;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(0xFF2E7DD7);
        canvas.drawLine(left, y, x, y, paint);
        canvas.drawCircle(x, y, paint.getStrokeWidth() * 2, paint);
        // The bubble text sits three stroke widths above the centre of the track.
        if (dragging) canvas.drawText(String.valueOf(Math.round(progress)), x, y - paint.getStrokeWidth() * 3, paint);
    }
}
