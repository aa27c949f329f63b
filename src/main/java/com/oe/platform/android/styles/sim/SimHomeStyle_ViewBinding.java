/*
 * Fills the six view fields of a SimHomeStyle from an inflated layout and clears them again. The
 * constructor looks each view up by id and casts it. ButterKnife's findRequiredViewAsType throws
 * if a view is missing or has the wrong type, naming the field in the message. unbind nulls the
 * same fields.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimHomeStyle_ViewBinding implements Unbinder {
    private SimHomeStyle target;

    public SimHomeStyle_ViewBinding(SimHomeStyle target, View source) {
        this.target = target;

        target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", TintImageView.class);
        target.mRlTitle = Utils.findRequiredViewAsType(source, R.id.rl_title, "field 'mRlTitle'", RelativeLayout.class);
        target.mIvListChecked = Utils.findRequiredViewAsType(source, R.id.iv_list_checked, "field 'mIvListChecked'", TintImageView.class);
        target.mLlBlock = Utils.findRequiredViewAsType(source, R.id.ll_block, "field 'mLlBlock'", LinearLayout.class);
        target.mIvBlockChecked = Utils.findRequiredViewAsType(source, R.id.iv_block_checked, "field 'mIvBlockChecked'", TintImageView.class);
        target.mLlList = Utils.findRequiredViewAsType(source, R.id.ll_list, "field 'mLlList'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SimHomeStyle target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first means a second unbind call finds null and throws instead of
        // clearing the fields twice.
        this.target = null;

        target.mIvBack = null;
        target.mRlTitle = null;
        target.mIvListChecked = null;
        target.mLlBlock = null;
        target.mIvBlockChecked = null;
        target.mLlList = null;
    }
}
