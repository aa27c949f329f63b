/*
 * Turns a touch into polar coordinates around the view's centre: the angle becomes the hue and, in
 * mode 0, the distance becomes the saturation. Touches notify every listener registered in the
 * CallbackHolder with a full-brightness colour, while setAngel only moves the mark. onDraw paints
 * either a hue sweep or a sweep of two tints alternating with white, depending on mode, and places
 * the mark at the stored angle.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ws.utils.CallbackHolder;
import com.ws.utils.Util;

/**
 * A colour wheel: the angle of a touch picks the hue (its place on the wheel), the distance from
 * the centre the saturation. Mode 0 is the colour wheel; the white modes (3 dimming, 5 white) use
 * the place on the wheel only. Listeners hear each pick and whether the finger was lifted.
 */
public class LightingPicker extends View {

    public interface OnColorChangeListener {
        void onColorChanged(Util.UIColor color, boolean touchUp);
    }

    public final CallbackHolder<OnColorChangeListener> colorListeners = new CallbackHolder<>();

    private final Paint wheel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode;
    private double angle;
    /**
     * Distance from the centre as a fraction of the wheel radius. It starts at 1, so the mark
     * begins on the rim.
     */
    private double radius = 1;

    public LightingPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheel.setStyle(Paint.Style.FILL);
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mark.setColor(Color.WHITE);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    /** Moves the mark to this angle (degrees) without telling the listeners. */
    public void setAngel(double angle) {
        // Wraps any angle, negative ones included, into 0..360. For example, -90 gives -90 % 360 =
        // -90, then +360 = 270, then % 360 = 270.
        this.angle = ((angle % 360) + 360) % 360;
        invalidate();
    }

    /** The colour at the mark with this brightness (0..1). */
    public Util.UIColor toColor(double brightness) {
        // Hue is the angle as a fraction of a full turn. Saturation is the touch distance only in
        // mode 0 and zero in every other mode.
        return new Util.UIColor(angle / 360, mode == 0 ? radius : 0, brightness);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, max = Math.min(cx, cy);
        // A view with no size has no wheel to touch, so the event is refused.
        if (max <= 0) return false;
        double dx = event.getX() - cx, dy = event.getY() - cy;
        // atan2 returns -180..180 with y growing downward, so adding 360 and wrapping gives 0..360
        // clockwise from the right. For example, a touch straight below the centre gives 90.
        angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        // Touches beyond the rim are capped at 1.
        radius = Math.min(1, Math.hypot(dx, dy) / max);
        invalidate();
        final boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
        // The lambda passed to dispatch reads these two values, so they are fixed before dispatch
        // runs.
        final Util.UIColor color = toColor(1);
        colorListeners.dispatch(l -> l.onColorChanged(color, up));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, max = Math.min(cx, cy);
        if (mode == 0) {
            wheel.setShader(new SweepGradient(cx, cy, new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        } else {
            wheel.setShader(new SweepGradient(cx, cy, new int[]{0xFFFFB74D, Color.WHITE, 0xFF90CAF9, Color.WHITE, 0xFFFFB74D}, null));
        }
        canvas.drawCircle(cx, cy, max, wheel);
        // Outside mode 0 the mark sits at a fixed 0.85 of the radius, because only the angle
        // matters there.
        double r = (mode == 0 ? radius : 0.85) * max;
        double a = Math.toRadians(angle);
        canvas.drawCircle((float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), max / 10, mark);
    }
}
