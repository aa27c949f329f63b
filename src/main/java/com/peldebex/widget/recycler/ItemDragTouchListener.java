/*
 * Feeds every touch the RecyclerView sees into a GestureDetector. On a long press it finds the row
 * under the finger and passes its holder to onItemDrag. It only watches and never takes over the
 * touch stream, so scrolling and clicks work as usual.
 */
package com.peldebex.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hands the row under a long press to onItemDrag, e.g. to start dragging it.
 */
public abstract class ItemDragTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector detector;

    public ItemDragTouchListener(RecyclerView recyclerView) {
        detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A press on empty space between or below rows finds no child and is ignored.
                if (child != null) onItemDrag(recyclerView.getChildViewHolder(child));
            }
        });
    }

    public abstract void onItemDrag(RecyclerView.ViewHolder viewHolder);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        // Returning false keeps the events flowing to the rows and the RecyclerView, while the
        // detector still sees them.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
