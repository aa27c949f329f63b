/*
 * Builds a 56 dp centred TextView in code and switches its text as BGARefreshLayout reports the
 * pull. changeToPullDown picks the release or pull text, and changeToRefreshing sets the fixed
 * refreshing string. The layout reads the header's height from its layout params, so those are set
 * here before the holder is handed over.
 */
package com.peldebex.widget.refreshlayout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.widget.R;

/**
 * The header BGARefreshLayout pulls down: one line of text that says to pull, to release, or that
 * it is refreshing. The layout has no load-more footer, so loadingMoreEnabled changes nothing.
 */
public class BGANormalRefreshViewHolder {
    private final TextView headerView;
    private String pullDownRefreshText;
    private String releaseRefreshText;

    public BGANormalRefreshViewHolder(Context context, boolean loadingMoreEnabled) {
        headerView = new TextView(context);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(context.getResources().getColor(R.color.widget_cancel));
        pullDownRefreshText = context.getString(R.string.widget_pull_to_refresh);
        releaseRefreshText = context.getString(R.string.widget_release_to_refresh);
        headerView.setText(pullDownRefreshText);
    }

    public void setPullDownRefreshText(String text) {
        pullDownRefreshText = text;
        // The new pull text shows at once because the header starts in the pull state. The release
        // text only appears on the next changeToPullDown(true).
        headerView.setText(text);
    }

    public void setReleaseRefreshText(String text) {
        releaseRefreshText = text;
    }

    View getRefreshHeaderView() {
        return headerView;
    }

    void changeToPullDown(boolean released) {
        headerView.setText(released ? releaseRefreshText : pullDownRefreshText);
    }

    void changeToRefreshing() {
        headerView.setText(R.string.widget_refreshing);
    }
}
