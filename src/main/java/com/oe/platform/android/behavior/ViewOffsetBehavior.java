/*
 * Keeps an absolute top offset for a CoordinatorLayout child on top of its normal layout position.
 * onLayoutChild lets the parent lay the child out, then a ViewOffsetHelper records that position
 * and reapplies the stored offset, so the offset survives relayouts. An offset set before the
 * first layout has no helper to apply it, so it is held as pending until the next onLayoutChild.
 */
package com.oe.platform.android.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * 在布局后对子视图应用偏移的行为
 */
class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public ViewOffsetBehavior(){}
    public ViewOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Created on the first layout and bound to that child view from then on.
     */
    private ViewOffsetHelper offsetHelper;
    private int pendingTopOffset = 0;
    private int pendingLeftOffset = 0;



    /**
     * Offset the child view to the given absolute offset value
     *  将子视图偏移到给定的绝对偏移值
     *
     * 如果尚未布局，则先保存该偏移量，在下一次 onLayoutChild 时应用
     * @param newOffset 新的顶部偏移量
     * @return 偏移量是否发生了变化
     */
    public boolean setTopOffset(int newOffset) {
        if (this.offsetHelper != null) {
            return this.offsetHelper.setTopAndBottomOffset(newOffset);
        }
        // Before the first layout the value is only stored, and false is returned even though the
        // offset will change once layout happens.
        this.pendingTopOffset = newOffset;

        return false;
    }


    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // 先让父布局正常布局子视图
        onLayoutChildSuper(parent, child, layoutDirection);

        // 初始化offsetHelper
        if (this.offsetHelper == null) this.offsetHelper = new ViewOffsetHelper(child);

        // 保存当前布局的 top 和 left，并重新应用偏移
        this.offsetHelper.captureLayout();

        // 应用布局前保存的偏移量
        if (this.pendingTopOffset != 0) {
            // A pending 0 is skipped, which matches the helper's starting offset of 0.
            this.offsetHelper.setTopAndBottomOffset(this.pendingTopOffset);
            this.pendingTopOffset = 0;
        }
        if (this.pendingLeftOffset != 0) {
            this.offsetHelper.setLeftAndRightOffset(this.pendingLeftOffset);
            this.pendingLeftOffset = 0;
        }
        // True tells CoordinatorLayout that the behaviour has laid out the child itself.
        return true;
    }


    /**
     *
     * 获取子视图的top偏移值
     * @return 子视图的当前绝对顶偏移
     */
    public int getTopOffset() {
        // Reports 0 until the first layout, even while a pending offset is waiting.
        return this.offsetHelper != null ? this.offsetHelper.getTopAndBottomOffset() : 0;
    }


    /**
     * 由父布局对子视图进行布局
     * @param parent
     * @param child
     * @param layoutDirection
     */

    protected void onLayoutChildSuper(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }
}
