/*
 * Fills the eight bound fields of GreenSetting from the inflated view: the share, receive,
 * current-network, account and about rows and their labels. unbind clears them again.
 */
package com.oe.platform.android.styles.green;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenSetting_ViewBinding implements Unbinder {

    private GreenSetting target;

    public GreenSetting_ViewBinding(GreenSetting target, View source) {
        this.target = target;

        // Each call throws IllegalStateException if the id is missing from the layout or the view
        // found is not the requested type, so the layout must contain all eight views.
        target.mLlShare = Utils.findRequiredViewAsType(source, R.id.ll_share, "field 'mLlShare'", LinearLayout.class);
        target.mLlReceiveNet = Utils.findRequiredViewAsType(source, R.id.ll_receive_net, "field 'mLlReceiveNet'", LinearLayout.class);
        target.mTvCurrNet = Utils.findRequiredViewAsType(source, R.id.tv_curr_net, "field 'mTvCurrNet'", TextView.class);
        target.mLlCurrNet = Utils.findRequiredViewAsType(source, R.id.ll_curr_net, "field 'mLlCurrNet'", LinearLayout.class);
        target.mTvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'mTvAccount'", TextView.class);
        target.mLlAccount = Utils.findRequiredViewAsType(source, R.id.ll_account, "field 'mLlAccount'", LinearLayout.class);
        target.mLlAbout = Utils.findRequiredViewAsType(source, R.id.ll_about, "field 'mLlAbout'", LinearLayout.class);
        target.mtvAbout = Utils.findRequiredViewAsType(source, R.id.tv_about, "field 'mtvAbout'", TextView.class);
    }


    @Override
    public void unbind() {
        GreenSetting target = this.target;
        // The null check turns a repeated unbind into an exception, since target is cleared right
        // after it and before the fields are nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLlShare = null;
        target.mLlReceiveNet = null;
        target.mTvCurrNet = null;
        target.mLlCurrNet = null;
        target.mTvAccount = null;
        target.mLlAccount = null;
        target.mLlAbout = null;
        target.mtvAbout = null;
    }
}
