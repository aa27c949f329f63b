/*
 * Binds the GreenLightControlOld view fields to views found by id in the inflated layout, and
 * clears them again on unbind.
 */
package com.oe.platform.android.styles.green;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TouchPicker;

/**
 * Holds the fragment until unbind, and that reference doubles as the guard against unbinding
 * twice.
 */
public class GreenLightControlOld_ViewBinding implements Unbinder {
  private GreenLightControlOld target;

  /**
   * Each lookup fails if the id is missing from source or the view is not of the field's type. The
   * quoted field name is used in that failure message.
   */
  public GreenLightControlOld_ViewBinding(GreenLightControlOld target, View source) {
    this.target = target;

    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvBrightness = Utils.findRequiredViewAsType(source, R.id.tv_brightness, "field 'mTvBrightness'", TextView.class);
    target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
    target.mTouchPicker = Utils.findRequiredViewAsType(source, R.id.touch_picker, "field 'mTouchPicker'", TouchPicker.class);
    target.mSwitchOff = Utils.findRequiredViewAsType(source, R.id.switch_off, "field 'mSwitchOff'", TextView.class);
    target.mSwitchOn = Utils.findRequiredViewAsType(source, R.id.switch_on, "field 'mSwitchOn'", TextView.class);
    target.mSwitchColor = Utils.findRequiredViewAsType(source, R.id.switch_color, "field 'mSwitchColor'", ImageView.class);
    target.mSwitchCw = Utils.findRequiredViewAsType(source, R.id.switch_cw, "field 'mSwitchCw'", ImageView.class);
    target.mSwitchAbout = Utils.findRequiredViewAsType(source, R.id.switch_about, "field 'mSwitchAbout'", ImageView.class);
    target.mLlBottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'mLlBottom'", LinearLayout.class);
  }

  /**
   * Nulls every bound field so the fragment keeps no views once its layout is torn down.
   */
  @Override
  public void unbind() {
    GreenLightControlOld target = this.target;
    // A second call fails here, because the first call cleared target.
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
    target.mSwitchCw = null;
    target.mSwitchAbout = null;
    target.mLlBottom = null;
  }
}
