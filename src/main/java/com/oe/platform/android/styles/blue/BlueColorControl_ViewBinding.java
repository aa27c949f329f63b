/*
 * Copies the 27 views of the blue colour-control layout into BlueColorControl's fields and clears
 * them again. The constructor resolves each id against source and assigns it to the matching
 * field. unbind nulls every field and its own target reference, so each binding instance can be
 * unbound once.
 */
package com.oe.platform.android.styles.blue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.peldebex.widget.ColorSeeker;

public class BlueColorControl_ViewBinding implements Unbinder {
    /**
     * Set between construction and unbind; null means the bindings were already cleared.
     */
    private BlueColorControl target;

    public BlueColorControl_ViewBinding(BlueColorControl target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent from source or the view has another type, so a
        // layout missing any of these ids fails here, before createContentView uses the fields.
        target.ivRed = Utils.findRequiredViewAsType(source, R.id.iv_red, "field 'ivRed'", ImageView.class);
        target.ivOrange = Utils.findRequiredViewAsType(source, R.id.iv_orange, "field 'ivOrange'", ImageView.class);
        target.ivYellow = Utils.findRequiredViewAsType(source, R.id.iv_yellow, "field 'ivYellow'", ImageView.class);
        target.ivGreen = Utils.findRequiredViewAsType(source, R.id.iv_green, "field 'ivGreen'", ImageView.class);
        target.ivCyan = Utils.findRequiredViewAsType(source, R.id.iv_cyan, "field 'ivCyan'", ImageView.class);
        target.ivBlue = Utils.findRequiredViewAsType(source, R.id.iv_blue, "field 'ivBlue'", ImageView.class);
        target.ivPurple = Utils.findRequiredViewAsType(source, R.id.iv_purple, "field 'ivPurple'", ImageView.class);
        target.ivMagenta = Utils.findRequiredViewAsType(source, R.id.iv_magenta, "field 'ivMagenta'", ImageView.class);
        target.ivNightLight = Utils.findRequiredViewAsType(source, R.id.iv_night_light, "field 'ivNightLight'", ImageView.class);
        target.ivDream = Utils.findRequiredViewAsType(source, R.id.iv_dream, "field 'ivDream'", ImageView.class);
        target.ivColorful = Utils.findRequiredViewAsType(source, R.id.iv_colorful, "field 'ivColorful'", ImageView.class);
        target.ivSwitch = Utils.findRequiredViewAsType(source, R.id.iv_switch, "field 'ivSwitch'", ImageView.class);
        target.tvSwitch = Utils.findRequiredViewAsType(source, R.id.tv_switch, "field 'tvSwitch'", TextView.class);
        // Both bars must be ColorSeeker views; any other widget under these ids fails the type
        // check.
        target.skRgb = Utils.findRequiredViewAsType(source, R.id.sk_rgb, "field 'skRgb'", ColorSeeker.class);
        target.skBrt = Utils.findRequiredViewAsType(source, R.id.sk_brt, "field 'skBrt'", ColorSeeker.class);
        target.tvRed = Utils.findRequiredViewAsType(source, R.id.tv_red, "field 'tvRed'", TextView.class);
        target.tvOrigin = Utils.findRequiredViewAsType(source, R.id.tv_origin, "field 'tvOrigin'", TextView.class);
        target.tvYellow = Utils.findRequiredViewAsType(source, R.id.tv_yellow, "field 'tvYellow'", TextView.class);
        target.tvGreen = Utils.findRequiredViewAsType(source, R.id.tv_green, "field 'tvGreen'", TextView.class);
        target.tvCyan = Utils.findRequiredViewAsType(source, R.id.tv_cyan, "field 'tvCyan'", TextView.class);
        target.tvBlue = Utils.findRequiredViewAsType(source, R.id.tv_blue, "field 'tvBlue'", TextView.class);
        target.tvPurple = Utils.findRequiredViewAsType(source, R.id.tv_purple, "field 'tvPurple'", TextView.class);
        target.tvMagenta = Utils.findRequiredViewAsType(source, R.id.tv_magenta, "field 'tvMagenta'", TextView.class);
        target.tvNightLight = Utils.findRequiredViewAsType(source, R.id.tv_night_light, "field 'tvNightLight'", TextView.class);
        target.tvDream = Utils.findRequiredViewAsType(source, R.id.tv_dream, "field 'tvDream'", TextView.class);
        target.tvColorful = Utils.findRequiredViewAsType(source, R.id.tv_colorful, "field 'tvColorful'", TextView.class);
        // llColorful has to exist because refreshModeViews changes its visibility in colour mode.
        target.llColorful = Utils.findRequiredViewAsType(source, R.id.ll_colorful, "field 'llColorful'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        BlueColorControl target = this.target;
        // Unbinding twice reaches this check and throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so any later unbind call meets the check
        // above.
        this.target = null;

        // Every field set in the constructor is nulled here, in the same order.
        target.ivRed = null;
        target.ivOrange = null;
        target.ivYellow = null;
        target.ivGreen = null;
        target.ivCyan = null;
        target.ivBlue = null;
        target.ivPurple = null;
        target.ivMagenta = null;
        target.ivNightLight = null;
        target.ivDream = null;
        target.ivColorful = null;
        target.ivSwitch = null;
        target.tvSwitch = null;
        target.skRgb = null;
        target.skBrt = null;
        target.tvRed = null;
        target.tvOrigin = null;
        target.tvYellow = null;
        target.tvGreen = null;
        target.tvCyan = null;
        target.tvBlue = null;
        target.tvPurple = null;
        target.tvMagenta = null;
        target.tvNightLight = null;
        target.tvDream = null;
        target.tvColorful = null;
        target.llColorful = null;
    }
}
