/*
 * Moves a view by a wanted offset relative to the position it got in its last layout pass.
 * captureLayout records that position after layout and reapplies the offsets; the setters store a
 * new offset and move the view only when the value changes.
 */
package com.oe.platform.android.behavior;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * 视图偏移帮助类
 */
class ViewOffsetHelper {

    private int offsetTop;
    private int offsetLeft;

    private int layoutTop;
    private int layoutLeft;

    private final View view;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    /**
     * 根据布局位置和目标偏移量移动视图
     */
    private void applyOffsets() {
        // Shifts by the difference between the wanted offset and the view's current displacement,
        // so repeated calls do not add up. Example: layoutTop 100, current top 80, offsetTop -50:
        // the shift is -50 - (-20) = -30 and the top becomes 50.
        ViewCompat.offsetTopAndBottom(this.view, this.offsetTop - (this.view.getTop() - this.layoutTop));
        ViewCompat.offsetLeftAndRight(this.view, this.offsetLeft - (this.view.getLeft() - this.layoutLeft));
    }
    /**
     * Call this view during onLayoutChild().
     * 在 onLayoutChild() 期间调用此方法
     */
    public void captureLayout() {
        // Must run right after layout, while the view still sits at its laid-out position.
        this.layoutTop = this.view.getTop();
        this.layoutLeft = this.view.getLeft();
        applyOffsets();
    }

    public boolean setTopAndBottomOffset(int offset) {
        if (this.offsetTop != offset) {
            this.offsetTop = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public int getTopAndBottomOffset() {
        return this.offsetTop;
    }

    public boolean setLeftAndRightOffset(int offset) {
        if (this.offsetLeft != offset) {
            this.offsetLeft = offset;
            applyOffsets();
            return true;
        }
        return false;
    }
}
