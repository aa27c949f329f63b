/*
 * Keeps a list of texts and the index of the selected one. Each drag is measured from where it
 * started: ACTION_DOWN records the y and the index, and every move or lift shifts the index by the
 * whole rows dragged. onDraw draws up to two rows on each side of the selected one, around the
 * vertical centre.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts (e.g. hours): the middle one is selected, dragging up or down moves through
 * them, and the listener hears the text chosen when the finger is lifted.
 */
public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> data = new ArrayList<>();
    private OnSelectListener listener;
    private int selected;
    private float downY;
    private int downSelected;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<String> items) {
        data.clear();
        data.addAll(items);
        // Keeps the old selection where it still fits, otherwise moves it to the last item. An
        // empty list leaves it at 0.
        selected = Math.min(selected, Math.max(0, data.size() - 1));
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        // Out-of-range indexes are ignored, so selected always stays within the list.
        if (index < 0 || index >= data.size()) return;
        selected = index;
        invalidate();
    }

    public String getSelectedText() {
        return data.isEmpty() ? null : data.get(selected);
    }

    private float itemHeight() {
        // Each row is twice the text size tall. Touch handling and drawing both use this height,
        // so a drag of one row moves exactly one item.
        return paint.getTextSize() * 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downSelected = selected;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging up makes the difference positive and moves to later items. For example,
                // a text size of 40 px gives 80 px rows, so a 130 px upward drag is 1.625 rows and
                // rounds to 2.
                int moved = Math.round((downY - event.getY()) / itemHeight());
                // The result is clamped so a drag stops at the first or last item.
                selected = Math.max(0, Math.min(data.size() - 1, downSelected + moved));
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) listener.onSelect(getSelectedText());
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, h = itemHeight();
        for (int i = Math.max(0, selected - 2); i <= Math.min(data.size() - 1, selected + 2); i++) {
            paint.setColor(i == selected ? Color.BLACK : Color.GRAY);
            // Adding a third of the text size lowers the baseline so the text looks centred on its
            // row.
            canvas.drawText(data.get(i), cx, cy + (i - selected) * h + paint.getTextSize() / 3, paint);
        }
    }
}
