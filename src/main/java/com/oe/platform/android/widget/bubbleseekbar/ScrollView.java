/*
 * Passes each scroll change on to one optional listener with the new and old scroll positions.
 */
package com.oe.platform.android.widget.bubbleseekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollView that tells a listener when it scrolls, so the bubble seek bars inside it can follow.
 */
public class ScrollView extends android.widget.ScrollView {

    public interface OnScrollListener {
        void onScroll(int x, int y, int oldX, int oldY);
    }

    private OnScrollListener listener;

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The super call comes first, so the platform handles the scroll change before the
        // listener runs.
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) listener.onScroll(x, y, oldX, oldY);
    }
}
