/*
 * Connects ItemTouchHelper to the list owner. The helper asks getMovementFlags which moves are
 * allowed, calls onMove each time a dragged row passes another, and calls clearView when the
 * gesture ends.
 */
package com.peldebex.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Reorders a list by dragging rows in any direction. Drags are started by the caller
 * (ItemTouchHelper.startDrag), not by the helper's own long press. The move listener applies each
 * step; the drag listener saves when a row is dropped.
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener moveListener;
    private OnDragListener dragListener;

    public ItemDragCallback(ItemMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public ItemDragCallback setOnDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
        return this;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // Swipe flags are 0, so rows can only be dragged.
        return makeMovementFlags(drag, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Returning false leaves starting a drag to the caller, e.g. from
        // ItemDragTouchListener.onItemDrag.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        moveListener.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        // Returning true tells the helper the move was applied, so it goes on dragging from the
        // new position. The listener should have moved the item in its adapter by then.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        moveListener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs once a drop or cancel finishes, so saveConfig fires once per gesture,
        // after all onItemMove steps.
        if (dragListener != null) dragListener.saveConfig();
    }

    public interface ItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    public interface OnDragListener {
        void saveConfig();
    }
}
