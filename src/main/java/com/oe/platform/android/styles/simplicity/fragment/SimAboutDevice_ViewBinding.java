/*
 * Binds and clears the view fields of SimAboutDevice with ButterKnife. The constructor finds each
 * view by id and assigns it to the fragment's field. unbind then nulls every field and can succeed
 * only once.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.TintImageView;

public class SimAboutDevice_ViewBinding implements Unbinder {
    private SimAboutDevice target;

    /**
     * Each lookup throws if the id is absent from source or the view has another type, so the
     * layout must contain all eight ids.
     */
    public SimAboutDevice_ViewBinding(SimAboutDevice target, View source) {
        this.target = target;

        target.mIvBack = Utils.
                findRequiredViewAsType(source, R.id.iv_back, "field \'mIvBack\'", TintImageView.class);
        target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field \'mIvLogo\'", RoundImageView.class);
        target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_product_name, "field \'mTvName\'", TextView.class);
        target.mTvInfo = Utils.findRequiredViewAsType(source, R.id.tv_product_info, "field \'mTvInfo\'", TextView.class);
        target.mTvBrand = Utils.findRequiredViewAsType(source, R.id.tv_product_brand, "field \'mTvBrand\'", TextView.class);
        target.mTvModelName = Utils.
                findRequiredViewAsType(source, R.id.tv_model_name, "field \'mTvModelName\'", TextView.class);
        target.mTvProductType = Utils.
                findRequiredViewAsType(source, R.id.tv_product_type, "field \'mTvProductType\'", TextView.class);
        target.mIvProductBrand = Utils.
                findRequiredViewAsType(source, R.id.iv_product_brand, "field \'mIvProductBrand\'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The target is cleared before the fields, so a second unbind throws instead of nulling
        // fields again.
        SimAboutDevice target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mIvBack = null;
        target.mIvLogo = null;
        target.mTvName = null;
        target.mTvInfo = null;
        target.mTvBrand = null;
        target.mTvModelName = null;
        target.mTvProductType = null;
        target.mIvProductBrand = null;
    }
}
