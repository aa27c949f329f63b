/*
 * Splits its height into equal cells, one per letter, and draws each letter centred in its cell.
 * onTouchEvent maps the finger's y to a cell the same way. It keeps the last reported index in
 * current, so onLetterChanged fires only when the finger enters a new cell. Up or cancel resets
 * current, so the next touch reports again.
 */
package com.peldebex.widget.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.peldebex.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Column of letters A-Z beside a letter-indexed list. Touching or sliding over a letter reports it
 * once each time it changes; lifting the finger reports the release.
 */
public class SideBar extends View {
    private final List<String> letters = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangeListener listener;
    private int current = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts with the 26 letters. addLetter can insert more, e.g. "#" at index 26 to match
        // LetterIndexAdapter's last group.
        for (char c = 'A'; c <= 'Z'; c++) letters.add(String.valueOf(c));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        paint.setColor(getResources().getColor(R.color.widget_cancel));
    }

    public List<String> getLetters() {
        return letters;
    }

    public void addLetter(String letter, int index) {
        // Cell size follows the new count on the next draw and touch. index must be within 0 to
        // size, or List.add throws.
        letters.add(index, letter);
        invalidate();
    }

    public void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); i++) {
            // The baseline is the cell centre minus half of ascent plus descent, which centres the
            // glyphs vertically. E.g. a height of 520 with 26 letters gives 20 px cells, with the
            // first centred at y 10.
            canvas.drawText(letters.get(i), getWidth() / 2f, cell * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            current = -1;
            // Colour 0 is fully transparent, which clears the pressed background.
            setBackgroundColor(0);
            if (listener != null) {
                listener.onLetterReleased();
                listener.onLetterCleared();
            }
            return true;
        }
        setBackgroundColor(getResources().getColor(R.color.widget_side_bar_pressed));
        // E.g. y 250 on a 520 px bar with 26 letters gives 250/520*26 = 12.5, cut to 12, which is
        // "M". A y below the bottom, or more than one cell above the top, gives an index out of
        // range that is ignored, so the last letter stands.
        int index = (int) (event.getY() / getHeight() * letters.size());
        if (index >= 0 && index < letters.size() && index != current) {
            current = index;
            if (listener != null) listener.onLetterChanged(letters.get(index));
        }
        return true;
    }

    public interface OnLetterChangeListener {
        /**
         * The defaults let a listener override only the events it needs.
         */
        default void onLetterChanged(String letter) {
        }

        default void onLetterReleased() {
        }

        default void onLetterCleared() {
        }
    }
}
