/*
 * A view draws a signal-strength meter as lineNum rounded bars of rising height, placed side by
 * side from left to right. onMeasure stores the measured size, and onDraw splits the width into
 * slots and colours each bar by comparing its position with signal divided by max. Bars whose
 * lower threshold is below that fraction use signalColor and the rest use defaultColor. Each
 * setter stores its value and invalidates the view.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SignalView extends View {
    private int lineNum;

    private int max;
    private int min;
    private int signal;
    private int height;
    private int width;

    private int defaultColor;
    private int signalColor;

    private Paint paint;
    private RectF rectF;


    public SignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SignalView, defStyleAttr, 0);
        // Defaults: 3 bars, max 100, signal 0, light grey for idle bars and red for lit ones.
        lineNum = typedArray.getInteger(R.styleable.SignalView_lineNum, 3);
        max = typedArray.getInteger(R.styleable.SignalView_maxSignal, 100);
        signal = typedArray.getInteger(R.styleable.SignalView_signal, 0);
        defaultColor = typedArray.getColor(R.styleable.SignalView_defaultColor, Color.LTGRAY);
        signalColor = typedArray.getColor(R.styleable.SignalView_signalColor, Color.RED);

        typedArray.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        rectF = new RectF();
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getLineNum() {
        return lineNum;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public Paint getPaint() {
        return paint;
    }

    public RectF getRectF() {
        return rectF;
    }

    public int getSignal() {
        return signal;
    }

    public int getSignalColor() {
        return signalColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width is cut into lineNum*3-2 equal units; each bar is one unit wide and bars start
        // three units apart. E.g. width 140 with 3 bars gives 7 units of 20 px, with bars at x 0,
        // 60 and 120; integer division drops any remainder.
        int totalWidthPerLine = width / (lineNum * 3 - 2);
        // Half a bar's width as the corner radius fully rounds each bar's ends.
        float radius = 0.5f * totalWidthPerLine;
        // Float division: signal 50 of max 100 gives 0.5.
        float percentage = (float) signal / max;
        // i is a float so that i/lineNum and (i-1)/lineNum are fractions rather than truncated
        // integers.
        for(float i = 1; i <= lineNum; i++){
            rectF.left = (i-1)*3 * totalWidthPerLine;
            // Bar i is i/lineNum of the full height, anchored to the bottom: with height 90 and 3
            // bars, the tops are at 60, 30 and 0.
            rectF.top = height - height * (i/lineNum);
            rectF.right = rectF.left + totalWidthPerLine;
            rectF.bottom = height;
            // With 3 bars and fraction 0.5, bar 1 (threshold 0) and bar 2 (0.33) light while bar 3
            // (0.67) stays default; a signal of 0 lights none.
            paint.setColor(0 < percentage && (i-1)/lineNum < percentage ? signalColor : defaultColor);
            canvas.drawRoundRect(rectF, radius, radius, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDraw, so drawing before the first measure pass works with zero sizes.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setPaint(Paint paint) {
        // onDraw sets only the colour of this paint per bar, so the new paint's own style and
        // anti-aliasing apply.
        this.paint = paint;
        invalidate();
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
        invalidate();
    }

    public void setSignal(int signal) {
        this.signal = signal;
        invalidate();
    }

    public void setSignalColor(int signalColor) {
        this.signalColor = signalColor;
        invalidate();
    }
}
