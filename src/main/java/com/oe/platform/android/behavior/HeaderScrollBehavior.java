/*
 * Moves a header view vertically inside a CoordinatorLayout by changing the top offset held by the
 * base offset behaviour. A touch is intercepted once a move from the recorded down position
 * exceeds the system touch slop. onTouchEvent then turns each move into a delta clamped between
 * minus the header height and zero. On release, the tracked velocity starts a scroller fling over
 * the same range, and FlingRunnable steps the offset on each animation frame until the scroller
 * stops, then calls onFlingFinished. Whether any gesture may start is decided by canDragView,
 * which returns false unless a subclass overrides it.
 */
package com.oe.platform.android.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 头部滚动行为基类：支持触摸拖动和惯性滑动来改变头部视图的纵向偏移
 */
abstract class HeaderScrollBehavior<V extends View> extends ViewOffsetBehavior<V> {
    public HeaderScrollBehavior(){}
    /**
     * The (Context, AttributeSet) constructor is the one used when the behaviour is declared in
     * layout XML.
     */
    public HeaderScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 表示当前处于激活触摸状态的指针 ID
     */
    private int activePointerId = -1;
    /**
     * Holds the pending fling step so a new fling can remove the old one from the view's queue
     * before starting.
     */
    private Runnable flingRunnable;
    /**
     * Created lazily by the first fling and reused afterwards; FlingRunnable reads its current
     * position.
     */
    ScrollerCompat scroller;

    /**
     * 用于获取手势操作的速度，速度计算可以获取用户手指在抬起的那一刹那X、Y方向的速度
     * 在手指离开的时候可以根据速度来处理自己的逻辑
     */
    private VelocityTracker velocityTracker;
    /**
     * 是否正在拖拽
     */
    private boolean isBeingDragged;
    /**
     * 最后一次的事件 Y 值
     */
    private int lastMotionY;
    /**
     * 定义了滑动中判定为拖动的距离阈值
     */
    private int touchSlop = -1;

    /**
     * 当前偏移量
     * @return
     */
    int getCurrentOffset() {
        return getTopOffset();
    }

    /**
     * 将新的偏移量限制在 [min, max] 范围内并应用
     * <p>
     * 只有 min 不为 0 且当前偏移量位于范围内时才会移动
     * @param parent
     * @param v
     * @param newOffset
     * @param min
     * @param max
     * @return 消耗的距离（当前偏移量 - 新偏移量）
     */
    int clampAndScroll(CoordinatorLayout parent, V v, int newOffset, int min, int max) {
        // 获取当前偏移量
        final int curOffset = getTopOffset();
        // 初始化消耗
        int consumed = 0;
        // 开始
        if (min != 0 && curOffset >= min && curOffset <= max) {
            // 限制在范围内
            newOffset = RangeUtils.clamp(newOffset, min, max);

            // 判断新的偏移量和旧的偏移量是否不相等
            if (curOffset != newOffset) {

                // 应用新的偏移量
                setTopOffset(newOffset);

                // 记录消耗的距离
                consumed = curOffset - newOffset;
            }
        }
        // Example: current -20, new -50, range [-100, 0]: the offset becomes -50 and 30 is
        // returned, which is positive when the header moves up. Nothing moves and 0 is returned
        // when min is 0 (e.g. a zero-height header) or when the current offset already lies
        // outside the range.
        return consumed;
    }

    /**
     * Hook called when a fling stops or could not start; it does nothing by default.
     */
    void onFlingFinished(CoordinatorLayout parent, V layout) {
    }

    /**
     * 惯性滑动
     *
     * @param parent
     * @param child
     * @param minOffset 最小偏移量
     * @param maxOffset 最大偏移量
     * @param velocityY 纵向速度
     * @return 是否开始了惯性滑动
     */
    final boolean fling(CoordinatorLayout parent, V child, int minOffset, int maxOffset, float velocityY) {
        // Cancels any fling still running, so two runnables never drive the offset at the same
        // time.
        if (this.flingRunnable != null) {
            child.removeCallbacks(this.flingRunnable);
            this.flingRunnable = null;
        }
        if (this.scroller == null) {
            this.scroller = ScrollerCompat.create(child.getContext());
        }

        // Only the Y axis is animated. It starts at the current offset with the velocity rounded
        // to whole pixels per second, and the end position is bounded by [minOffset, maxOffset].
        this.scroller.fling(0, getTopOffset(), 0, Math.round(velocityY), 0, 0, minOffset, maxOffset);
        // If the scroller reports no motion left, the fling ends here with the finish hook and a
        // false result.
        if (this.scroller.computeScrollOffset()) {
            this.flingRunnable = new FlingRunnable(parent, child);
            ViewCompat.postOnAnimation(child, this.flingRunnable);
            return true;
        }
        onFlingFinished(parent, child);
        return false;
    }

    /**
     * 确定是否应拦截触摸事件，如果是，则应将其转发到子触摸事件
     *
     * @param parent
     * @param child
     * @param ev
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        // The slop is read lazily from ViewConfiguration using the parent's context.
        if (this.touchSlop < 0) {
            this.touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }
        // Action 2 is ACTION_MOVE: a move during an existing drag skips all bookkeeping and
        // returns true, so the gesture stays with onTouchEvent.
        if (ev.getAction() != 2 || !this.isBeingDragged) {
            switch (MotionEventCompat.getActionMasked(ev)) {
                // On ACTION_DOWN, the start Y, the pointer id and a velocity tracker are recorded
                // only when canDragView allows it and the touch lands inside the header.
                case 0:
                    this.isBeingDragged = false;

                    // 触摸x、y坐标
                    int y = (int) ev.getY();
                    int x = (int) ev.getX();

                    // 可拖动且触摸点位于头部视图内时才记录
                    if (canDragView(child) && parent.isPointInChildBounds(child, x, y)) {

                        // 记录上次事件的Y值
                        this.lastMotionY = y;

                        // 记录第一个手指
                        this.activePointerId = ev.getPointerId(0);
                        // 创建速度追踪对象
                        ensureVelocityTracker();
                        break;
                    }
                    break;
                // ACTION_UP and ACTION_CANCEL end the gesture and release the tracker.
                case 1:
                case 3:
                    this.isBeingDragged = false;
                    this.activePointerId = -1;
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                        break;
                    }
                    break;
                case 2:
                    int activePointerId = this.activePointerId;
                    // Without a recorded pointer, for example after a rejected down, moves never
                    // start a drag.
                    if (activePointerId != -1) {
                        int pointerIndex = ev.findPointerIndex(activePointerId);
                        if (pointerIndex != -1) {

                            // 新坐标
                            int y2 = (int) ev.getY(pointerIndex);
                            // 新坐标 减去 上次坐标
                            int dy = y2 - this.lastMotionY;

                            // 移动距离大于阈值时开始拖拽
                            if (Math.abs(dy) > this.touchSlop) {
                                // dy is measured from the down position. Example: with slop 8, a
                                // 10-pixel move starts the drag and returns true, handing later
                                // events to onTouchEvent.
                                this.isBeingDragged = true;
                                // 赋值新坐标，变为上次坐标
                                this.lastMotionY = y2;
                                break;
                            }
                        }
                    }
                    break;
            }

            // 记录触摸速度
            if (this.velocityTracker != null) {
                // Skipped after UP or CANCEL, because the tracker was released above.
                this.velocityTracker.addMovement(ev);
            }
        }
        return this.isBeingDragged;
    }

    /**
     * 头部视图是否可以拖动
     * default return false
     *
     * @param view
     * @return
     */
    boolean canDragView(V view) {
        return false;
    }


    /**
     * 移动到指定偏移量（不限制范围）
     *
     * @param parent
     * @param child
     * @param offset
     * @return 消耗距离
     */
    int scrollTo(CoordinatorLayout parent, V child, int offset) {
        // Integer.MIN_VALUE and MAX_VALUE make the clamp a no-op, and since min is non-zero the
        // range check in clampAndScroll always passes; the fling's limits come from the scroller
        // instead.
        return clampAndScroll(parent, child, offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }


    /**
     * 按 dy 移动，新偏移量 = 当前偏移量 - dy，并限制在 [minOffset, maxOffset] 内
     *
     * @param parent
     * @param child
     * @param dy
     * @param minOffset 最小偏移量
     * @param maxOffset 最大偏移量
     * @return 消耗距离
     */
    final int scrollByDelta(CoordinatorLayout parent, V child, int dy, int minOffset, int maxOffset) {
        // 当前偏移量 - dy = 新偏移量
        return clampAndScroll(parent, child, getCurrentOffset() - dy, minOffset, maxOffset);
    }

    /**
     * default return - view.getHeight()
     *
     * @param view
     * @return
     */
    int getMinHeaderOffset(V view) {
        return -view.getHeight();
    }

    /**
     * Returns true while it handles the gesture. It returns false for a rejected down or for a
     * move whose pointer is missing, which stops the parent from routing the rest of that gesture
     * here.
     */
    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        // 获取正确的滚动距离阈值
        if (this.touchSlop < 0) {
            this.touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }
        switch (MotionEventCompat.getActionMasked(ev)) {
            case 0:
                // 先记录点击坐标
                int y = (int) ev.getY();
                int x = (int) ev.getX();

                // 触摸点位于头部视图内且可拖动时才处理
                if (parent.isPointInChildBounds(child, x, y) && canDragView(child)) {
                    // Same recording as in onInterceptTouchEvent, for gestures delivered here
                    // without interception.
                    this.lastMotionY = y;
                    this.activePointerId = ev.getPointerId(0);
                    ensureVelocityTracker();
                    break;

                }
                return false;
            case 1:
                if (this.velocityTracker != null) {

                    this.velocityTracker.addMovement(ev);

                    // 计算速度之前需要先添加移动事件
                    this.velocityTracker.computeCurrentVelocity(1000);
                    // Velocity is in pixels per second (units of 1000) for the active pointer, and
                    // the fling spans [-header height, 0]. With no tracker there is no fling. The
                    // case has no break and falls into the cancel branch to reset state.
                    fling(parent, child, -getHeaderHeight(child),
                            0, VelocityTrackerCompat.getYVelocity(this.velocityTracker, activePointerId));
                }
            case 3:
                this.isBeingDragged = false;
                this.activePointerId = -1;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    break;
                }
                break;
            // dy is last Y minus current Y, so it is positive when the finger moves up.
            case 2:// 获取下标
                int findPointerIndex = ev.findPointerIndex(activePointerId);
                if (findPointerIndex != -1) {
                    // 当前坐标
                    int y2 = (int) ev.getY(findPointerIndex);
                    // dy = 上次坐标 - 现在坐标
                    int dy = this.lastMotionY - y2;
                    // 未拖拽且移动距离大于阈值时开始拖拽
                    if (!this.isBeingDragged && Math.abs(dy) > this.touchSlop) {
                        // The slop is subtracted so the header does not jump. Example: with slop 8
                        // and a 20-pixel upward move, dy becomes 12 and the offset goes from 0 to
                        // -12.
                        this.isBeingDragged = true;
                        // 扣除阈值部分
                        dy = (dy > 0) ? (dy - this.touchSlop) : (dy + this.touchSlop);
                    }
                    if (this.isBeingDragged) {
                        this.lastMotionY = y2;
                        // The new offset is the current offset minus dy, clamped to
                        // [getMinHeaderOffset, 0].
                        scrollByDelta(parent, child, dy, this.getMinHeaderOffset(child), 0);
                    }
                    break;
                }
                // The active pointer is not found in the event, or none was recorded, so the event
                // is not consumed.
                return false;
        }
        // Every consumed event feeds the tracker, so the velocity on release reflects the whole
        // gesture.
        if (this.velocityTracker != null) {
            this.velocityTracker.addMovement(ev);
        }
        return true;
    }

    private void ensureVelocityTracker() {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Sets the fling range; subclasses may override it.
     */
    int getHeaderHeight(V view) {
        return view.getHeight();
    }


    private class FlingRunnable implements Runnable {
        private final V target;

        private final CoordinatorLayout parent;

        FlingRunnable(CoordinatorLayout parent, V layout) {
            this.parent = parent;
            this.target = layout;
        }

        @Override
        public void run() {
            // Each frame advances the scroller, moves the header to its current Y and reposts
            // itself. Once the scroller is done, it calls the finish hook instead.
            if (this.target != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    scrollTo(this.parent, this.target, scroller.getCurrY());
                    ViewCompat.postOnAnimation(this.target, this);

                } else {
                    onFlingFinished(this.parent, this.target);
                }
            }
        }
    }
}
