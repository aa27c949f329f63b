/*
 * Shows a forum page by setting the inherited shopUrl of ShopBrowserFragment before the parent
 * builds its view. On the first resume ever it shows a non-cancelable tips dialog, tracked by the
 * "firstClickBbs" flag in the "config" preferences; later resumes skip it. When the view is
 * destroyed, it empties the cachedViews map if one exists.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oe.platform.android.R;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.dialog.TipsDialog;

import java.util.HashMap;

public final class BbsFragment extends ShopBrowserFragment {

    private HashMap cachedViews;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the parent call, so any use of shopUrl while the parent builds the view
        // sees this address.
        shopUrl = "http://bbs.forum.example/forum.php?forumlist=1";
        LinearLayout layout = super.createContentView(inflater, container, savedInstanceState);
        return layout;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        boolean isFirst;
        // The flag defaults to true when absent and is written false before the dialog opens. The
        // tips therefore appear at most once, even if the user leaves without confirming.
        if (UiUtils.getBoolPref("config", "firstClickBbs", true)) {
            UiUtils.putBoolPref("config", "firstClickBbs", false);
            isFirst = true;
        } else {
            isFirst = false;
        }

        if (isFirst) {
            FragmentActivity activity = getActivity();
            // Because the dialog is non-cancelable, back and outside taps do nothing; only confirm
            // closes it, through the shared DismissOnClickListener.
            TipsDialog tipsDialog = new TipsDialog(activity).setCancelable(false).setOnConfirmClickListener(DismissOnClickListener.INSTANCE);
            String title = getString(R.string.cozy_tips);
            tipsDialog = tipsDialog.setTitle(title);
            String message = getString(R.string.bbs_tips);
            tipsDialog.setMessage(message).show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    public void clearCache() {
        // Safe to call at any time: nothing happens when the map was never created.
        if (this.cachedViews != null) {
            this.cachedViews.clear();
        }

    }
}
