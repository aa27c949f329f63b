/*
 * Fills the seven view fields of a SimTimer from an inflated layout and clears them again. The
 * constructor looks each view up by id and casts it. ButterKnife's findRequiredViewAsType throws
 * if a view is missing or has the wrong type, naming the field in its message. unbind nulls the
 * same fields.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimTimer_ViewBinding implements Unbinder {
    private SimTimer target;

    public SimTimer_ViewBinding(SimTimer target, View source) {
        this.target = target;

        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
        target.llTime = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'llTime'", LinearLayout.class);
        target.tvImplement = Utils.findRequiredViewAsType(source, R.id.tv_implement, "field 'tvImplement'", TextView.class);
        target.llImplement = Utils.findRequiredViewAsType(source, R.id.ll_implement, "field 'llImplement'", LinearLayout.class);
        target.ivFun = Utils.findRequiredViewAsType(source, R.id.iv_fun, "field 'ivFun'", TintImageView.class);
        target.aSwitch = Utils.findRequiredViewAsType(source, R.id.switch_timer, "field 'aSwitch'", Switch.class);
        target.rlSwitch = Utils.findRequiredViewAsType(source, R.id.rl_switch, "field 'rlSwitch'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SimTimer target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first means a second unbind call finds null and throws.
        this.target = null;

        target.tvTime = null;
        target.llTime = null;
        target.tvImplement = null;
        target.llImplement = null;
        target.ivFun = null;
        target.aSwitch = null;
        target.rlSwitch = null;
    }
}
