/*
 * Binds the GreenLightControl view fields to views found by id in its inflated layout. This
 * includes the brightness and scene switches, a scene list, the scene panel and a speed bar.
 * unbind clears them again, and it can run only once.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TouchPicker;

/**
 * Keeps the target fragment until unbind; a null target marks the bindings as already cleared.
 */
public class GreenLightControl_ViewBinding implements Unbinder {
	private GreenLightControl target;

	/**
	 * Each lookup fails when the id is absent from source or holds a view of another type, so the
	 * layout must contain all sixteen ids.
	 */
	public GreenLightControl_ViewBinding(GreenLightControl target, View source) {
		this.target = target;

		target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
		target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
		target.mTvBrightness = Utils.findRequiredViewAsType(source, R.id.tv_brightness, "field 'mTvBrightness'", TextView.class);
		target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
		target.mTouchPicker = Utils.findRequiredViewAsType(source, R.id.touch_picker, "field 'mTouchPicker'", TouchPicker.class);
		target.mSwitchOff = Utils.findRequiredViewAsType(source, R.id.switch_off, "field 'mSwitchOff'", TextView.class);
		target.mSwitchOn = Utils.findRequiredViewAsType(source, R.id.switch_on, "field 'mSwitchOn'", TextView.class);
		target.mSwitchColor = Utils.findRequiredViewAsType(source, R.id.switch_color, "field 'mSwitchColor'", ImageView.class);
		target.mSwitchBrt = Utils.findRequiredViewAsType(source, R.id.switch_brt, "field 'mSwitchBrt'", ImageView.class);
		target.mSwitchCw = Utils.findRequiredViewAsType(source, R.id.switch_cw, "field 'mSwitchCw'", ImageView.class);
		target.mSwitchAbout = Utils.findRequiredViewAsType(source, R.id.switch_about, "field 'mSwitchAbout'", ImageView.class);
		target.mSwitchScene = Utils.findRequiredViewAsType(source, R.id.switch_scene, "field 'mSwitchScene'", ImageView.class);
		target.mLlBottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'mLlBottom'", LinearLayout.class);
		// The scene list, its panel and the speed bar are bound like the buttons, so a layout
		// without them fails at bind time.
		target.mRvScene = Utils.findRequiredViewAsType(source, R.id.rv_scene, "field 'mRvScene'", RecyclerView.class);
		// The rl_scene id is bound to mLlScene and has to be a LinearLayout in the layout.
		target.mLlScene = Utils.findRequiredViewAsType(source, R.id.rl_scene, "field 'mLlScene'", LinearLayout.class);
		target.mSbSpeed = Utils.findRequiredViewAsType(source, R.id.sb_speed, "field 'mSbSpeed'", SeekBar.class);
	}

	/**
	 * Nulls all sixteen fields, so the fragment holds no views after its layout is released.
	 */
	@Override
	public void unbind() {
		GreenLightControl target = this.target;
		// Calling unbind twice fails here, because the first call cleared target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mIvBack = null;
		target.mTvTitle = null;
		target.mTvBrightness = null;
		target.mRlTop = null;
		target.mTouchPicker = null;
		target.mSwitchOff = null;
		target.mSwitchOn = null;
		target.mSwitchColor = null;
		target.mSwitchBrt = null;
		target.mSwitchCw = null;
		target.mSwitchAbout = null;
		target.mSwitchScene = null;
		target.mLlBottom = null;
		target.mRvScene = null;
		target.mLlScene = null;
		target.mSbSpeed = null;
	}
}
