/*
 * Binds and clears the four view fields of SimAccDetail with ButterKnife. Each id is looked up in
 * the constructor. unbind nulls every field and throws if it is called a second time.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimAccDetail_ViewBinding implements Unbinder {
    private SimAccDetail target;

    /**
     * Each lookup throws if the id is absent or the view has another type.
     */
    public SimAccDetail_ViewBinding(SimAccDetail target, View source) {
        this.target = target;

        target.mIvBack = Utils.
                findRequiredViewAsType(source, R.id.iv_back, "field \'mIvBack\'", TintImageView.class);
        target.mTvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field \'mTvAccount\'", TextView.class);
        target.mLlModify = Utils.
                findRequiredViewAsType(source, R.id.ll_modify, "field \'mLlModify\'", LinearLayout.class);
        target.mTvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field \'mTvLogout\'", TextView.class);

    }

    @Override
    public void unbind() {
        // The target is nulled first, so any later unbind call hits the exception.
        SimAccDetail target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mIvBack = null;
        target.mTvAccount = null;
        target.mLlModify = null;
        target.mTvLogout = null;

    }
}
