/*
 * Layers a stretched ImageView under a touch circle that is drawn after the children. Each touch
 * is clamped to the bounds and turned into h and v fractions, which the getters keep. These are
 * reported in a fixed order: onPress on ACTION_DOWN, onPick for every event, and onRelease on
 * ACTION_UP after that event's onPick.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A touch pad over a colour bar: across it picks h (0 left .. 1 right), up it picks v (0 bottom ..
 * 1 top); in brightness mode only v counts. The listener hears the press, each pick and the release.
 */
public class TouchPicker extends FrameLayout {

    public interface OnPickListener {
        void onPress(float h, float v);

        void onPick(float h, float v, MotionEvent event);

        void onRelease();
    }

    private final ImageView colorBar;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPickListener listener;
    private boolean touchVisible = true;
    private boolean brightnessMode;
    /**
     * -1 means there has been no touch yet, so no circle is drawn until the first one.
     */
    private float touchX = -1, touchY = -1;
    private float hPercent, vPercent;

    public TouchPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the ViewGroup default that skips this view's own drawing.
        setWillNotDraw(false);
        colorBar = new ImageView(context);
        // FIT_XY stretches the bar image over the whole pad, so its left and right edges line up
        // with h 0 and h 1.
        colorBar.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(colorBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * This method takes an OnPickListener, so it is an overload next to View's setOnTouchListener
     * rather than a replacement for it.
     */
    public void setOnTouchListener(OnPickListener listener) {
        this.listener = listener;
    }

    public void setTouchVisible(boolean visible) {
        touchVisible = visible;
        invalidate();
    }

    public void setColorBarVisibility(int visibility) {
        colorBar.setVisibility(visibility);
    }

    public void setColorBarResource(int resId) {
        colorBar.setImageResource(resId);
    }

    public void setBrightnessMode(boolean brightnessMode) {
        this.brightnessMode = brightnessMode;
    }

    /** The h of the last pick (0..1). */
    public float getHPercent() {
        return hPercent;
    }

    /** The v of the last pick (0..1). */
    public float getVPercent() {
        return vPercent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        // Clamping keeps h and v within 0..1 even when the finger slides off the pad.
        touchX = Math.max(0, Math.min(getWidth(), event.getX()));
        touchY = Math.max(0, Math.min(getHeight(), event.getY()));
        // In brightness mode h is always 0. Otherwise, on a 200 by 100 pad, a touch at (50, 25)
        // gives h 0.25 and v 1 - 0.25 = 0.75, because y is flipped so the top is 1.
        float h = hPercent = brightnessMode ? 0 : touchX / getWidth();
        float v = vPercent = 1 - touchY / getHeight();
        if (listener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) listener.onPress(h, v);
            listener.onPick(h, v, event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) listener.onRelease();
        }
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (touchVisible && touchX >= 0) canvas.drawCircle(touchX, touchY, 12 * getResources().getDisplayMetrics().density, paint);
    }
}
