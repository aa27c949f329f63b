/*
 * Copies views from an inflated layout into BlueAboutUs fields and clears them again. The
 * constructor looks up each id in source and assigns it to the matching field. unbind nulls those
 * fields and drops its own target reference, so each binding can be unbound once.
 */
package com.oe.platform.android.styles.blue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.peldebex.widget.RoundImageView;

public class BlueAboutUs_ViewBinding implements Unbinder {
    private BlueAboutUs target;

    public BlueAboutUs_ViewBinding(BlueAboutUs target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from source or the view has another
        // type, so the layout must contain all ten ids.
        target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivIcon'", RoundImageView.class);
        target.tvProduct = Utils.findRequiredViewAsType(source, R.id.tv_product, "field 'tvProduct'", TextView.class);
        target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
        target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
        target.tvVersion2 = Utils.findRequiredViewAsType(source, R.id.tv_version2, "field 'tvVersion2'", TextView.class);
        target.llVersion = Utils.findRequiredViewAsType(source, R.id.ll_version, "field 'llVersion'", LinearLayout.class);
        target.tvWebsite = Utils.findRequiredViewAsType(source, R.id.tv_website, "field 'tvWebsite'", TextView.class);
        target.llWebsite = Utils.findRequiredViewAsType(source, R.id.ll_website, "field 'llWebsite'", LinearLayout.class);
        target.tvBottom = Utils.findRequiredViewAsType(source, R.id.tv_bottom, "field 'tvBottom'", TextView.class);
    }

    @Override
    public void unbind() {
        BlueAboutUs target = this.target;
        // A second unbind finds target already null and throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field stops the fragment from holding views of the old layout.
        target.ivBack = null;
        target.ivIcon = null;
        target.tvProduct = null;
        target.tvVersion = null;
        target.tvDescription = null;
        target.tvVersion2 = null;
        target.llVersion = null;
        target.tvWebsite = null;
        target.llWebsite = null;
        target.tvBottom = null;
    }
}
