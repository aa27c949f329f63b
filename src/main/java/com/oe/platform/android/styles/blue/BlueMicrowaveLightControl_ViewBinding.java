/*
 * Butter Knife binding for BlueMicrowaveLightControl. The constructor finds each view by id in the
 * inflated layout and stores it, cast to its declared type, in the fragment's fields, and unbind
 * later clears those same fields. An instance serves one bind and one unbind.
 */
package com.oe.platform.android.styles.blue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.bubbleseekbar.BubbleSeekBar;
import com.oe.platform.android.widget.bubbleseekbar.ScrollView;

public class BlueMicrowaveLightControl_ViewBinding implements Unbinder {
    private BlueMicrowaveLightControl target;

    /**
     * findRequiredViewAsType throws when an id is missing or the view has another type, and the
     * string describes the field in that error. Each field the fragment's listeners touch has to
     * be set here, since createContentView uses them right after binding.
     */
    public BlueMicrowaveLightControl_ViewBinding(BlueMicrowaveLightControl target, View source) {
        this.target = target;

        target.rvScene = Utils.findRequiredViewAsType(source, R.id.rv_scene, "field 'rvScene'", RecyclerView.class);
        target.sbSens = Utils.findRequiredViewAsType(source, R.id.sb_sens, "field 'sbSens'", BubbleSeekBar.class);
        target.sbBrt = Utils.findRequiredViewAsType(source, R.id.sb_brt, "", BubbleSeekBar.class);
        target.tvDefaultHold = Utils.findRequiredViewAsType(source, R.id.tv_default_hold, "field 'tvDefaultHold'", TextView.class);
        target.tvCustomHold = Utils.findRequiredViewAsType(source, R.id.tv_custom_hold, "field 'tvCustomHold'", TextView.class);
        target.etHold = Utils.findRequiredViewAsType(source, R.id.et_hold, "field 'etHold'", EditText.class);
        target.tvClose = Utils.findRequiredViewAsType(source, R.id.tv_close, "field 'tvClose'", TextView.class);
        target.tvOpen = Utils.findRequiredViewAsType(source, R.id.tv_open, "field 'tvOpen'", TextView.class);
        target.etBrt = Utils.findRequiredViewAsType(source, R.id.et_brt, "", EditText.class);
        target.tvInfinite = Utils.findRequiredViewAsType(source, R.id.tv_infinite, "field 'tvInfinite'", TextView.class);
        target.tvCustomStand = Utils.findRequiredViewAsType(source, R.id.tv_custom_stand, "field 'tvCustomStand'", TextView.class);
        target.etCustomStand = Utils.findRequiredViewAsType(source, R.id.et_custom_stand, "field 'etCustomStand'", EditText.class);
        target.tvBrtSub = Utils.findRequiredViewAsType(source, R.id.tv_brt_sub, "field 'tvBrtSub'", TextView.class);
        target.tvBrtPlus = Utils.findRequiredViewAsType(source, R.id.tv_brt_plus, "field 'tvBrtPlus'", TextView.class);
        target.tvStandBrtSub = Utils.findRequiredViewAsType(source, R.id.tv_stand_brt_sub, "field 'tvStandBrtSub'", TextView.class);
        target.sbStandBrt = Utils.findRequiredViewAsType(source, R.id.sb_stand_brt, "field 'sbStandBrt'", BubbleSeekBar.class);
        target.tvStandBrtPlus = Utils.findRequiredViewAsType(source, R.id.tv_stand_brt_plus, "field 'tvStandBrtPlus'", TextView.class);
        target.sv = Utils.findRequiredViewAsType(source, R.id.sv, "field 'sv'", ScrollView.class);
        // disableCover is a plain View, so it is looked up without a cast.
        target.disableCover = Utils.findRequiredView(source, R.id.disable_cover, "field 'disableCover'");
    }


    /**
     * target is cleared before the fields, so a second call throws IllegalStateException instead
     * of running again.
     */
    @Override
    public void unbind() {
        BlueMicrowaveLightControl target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling each field drops the fragment's references to the destroyed view tree. Code
        // still running after this, such as a poll, would find these fields null.
        target.rvScene = null;
        target.sbSens = null;
        target.sbBrt = null;
        target.tvDefaultHold = null;
        target.tvCustomHold = null;
        target.etHold = null;
        target.tvClose = null;
        target.tvOpen = null;
        target.etBrt = null;
        target.tvInfinite = null;
        target.tvCustomStand = null;
        target.etCustomStand = null;
        target.tvBrtSub = null;
        target.tvBrtPlus = null;
        target.tvStandBrtSub = null;
        target.sbStandBrt = null;
        target.tvStandBrtPlus = null;
        target.sv = null;
        target.disableCover = null;
    }
}
