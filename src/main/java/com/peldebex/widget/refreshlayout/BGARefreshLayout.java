/*
 * The holder's header becomes child 0 and is hidden by a negative top margin equal to its height.
 * setHeaderTop moves it by changing that margin. onInterceptTouchEvent takes over a downward drag
 * past the touch slop, and onTouchEvent then follows it. refreshing blocks both until
 * endRefreshing. The content is taken to be the last child.
 */
package com.peldebex.widget.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh around one content view (its last child). Pulling down while the content is at
 * its top shows the header at half the finger's travel; letting go once the header is fully shown
 * starts refreshing and tells the delegate, and endRefreshing hides the header again.
 */
public class BGARefreshLayout extends LinearLayout {
    private final int touchSlop;
    private BGARefreshLayoutDelegate delegate;
    private BGANormalRefreshViewHolder refreshViewHolder;
    private View headerView;
    private int headerHeight;
    private float downY;
    private boolean refreshing;

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGANormalRefreshViewHolder holder) {
        if (headerView != null) removeView(headerView);
        refreshViewHolder = holder;
        headerView = holder.getRefreshHeaderView();
        // The holder sets a fixed pixel height, so it can be read from the params before any
        // layout pass.
        headerHeight = headerView.getLayoutParams().height;
        addView(headerView, 0);
        // The negative margin pushes the header above the layout's top edge, so the content starts
        // at y 0.
        setHeaderTop(-headerHeight);
    }

    public BGANormalRefreshViewHolder getRefreshViewHolder() {
        return refreshViewHolder;
    }

    public void endRefreshing() {
        refreshing = false;
        // refreshing is cleared even without a holder, though there is no header to hide.
        if (refreshViewHolder == null) return;
        refreshViewHolder.changeToPullDown(false);
        setHeaderTop(-headerHeight);
    }

    private void setHeaderTop(int top) {
        LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
        lp.topMargin = top;
        headerView.setLayoutParams(lp);
    }

    private boolean contentAtTop() {
        // canScrollVertically(-1) is false once the content cannot scroll further up, that is,
        // when it is at its top.
        return !getChildAt(getChildCount() - 1).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshViewHolder == null || refreshing) return false;
        // downY is recorded here because touches go to the children until interception starts.
        // onTouchEvent then measures from this point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        // Only moves more than touchSlop downward are taken, so taps and upward scrolls reach the
        // content.
        return ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshViewHolder == null || refreshing) return super.onTouchEvent(ev);
        // The header moves at half the finger's travel, e.g. a 300 px drag gives 150. Upward
        // travel clamps to 0.
        int pulled = (int) Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // E.g. with a 168 px header, pulled 100 gives a margin of -68. Pulled 200 is
                // capped at 168, giving margin 0, fully shown.
                setHeaderTop(Math.min(pulled, headerHeight) - headerHeight);
                refreshViewHolder.changeToPullDown(pulled >= headerHeight);
                break;
            default:
                // Cancel, or an up before the header is fully shown, snaps it back. Only an up
                // with the full height pulled starts refreshing and keeps the header at margin 0.
                if (ev.getAction() == MotionEvent.ACTION_UP && pulled >= headerHeight) {
                    refreshing = true;
                    setHeaderTop(0);
                    refreshViewHolder.changeToRefreshing();
                    if (delegate != null) delegate.onBGARefreshLayoutBeginRefreshing(this);
                } else {
                    setHeaderTop(-headerHeight);
                }
        }
        return true;
    }

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /** Asked to load more; this layout has no load-more footer and never asks. */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }
}
