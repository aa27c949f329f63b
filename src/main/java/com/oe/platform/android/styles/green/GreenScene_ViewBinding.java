/*
 * Assigns GreenScene's title, add button, header layout, scene list and mIvBleState icon from the
 * inflated view; unbind sets those five fields back to null.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class GreenScene_ViewBinding implements Unbinder {

    private GreenScene target;

    public GreenScene_ViewBinding(GreenScene target, View source) {
        this.target = target;

        // Each lookup throws if its id is missing or if the view is of another type, so the layout
        // must hold all five views.
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
        target.mIvAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'mIvAdd'", ImageView.class);
        target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
        target.mRvScene = Utils.findRequiredViewAsType(source, R.id.rv_scene, "field 'mRvScene'", RecyclerView.class);
        target.mIvBleState = Utils.findRequiredViewAsType(source, R.id.iv_ble_state, "field 'mIvBleState'", TintImageView.class);
    }


    @Override
    public void unbind() {
        GreenScene target = this.target;
        // Calling unbind twice throws here, because the first call nulls target before it clears
        // the fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvTitle = null;
        target.mIvAdd = null;
        target.mRlTop = null;
        target.mRvScene = null;
        target.mIvBleState = null;
    }
}
