/*
 * Binds the GreenMain pager, tab icons, tab labels and tab layouts to views found by id in the
 * inflated layout, and clears them again on unbind.
 */
package com.oe.platform.android.styles.green;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

/**
 * Holds the target fragment until unbind; null then marks the bindings as cleared.
 */
public class GreenMain_ViewBinding implements Unbinder {
  private GreenMain target;

  /**
   * Each lookup fails if the layout lacks the id or the view is not of the expected type. Because
   * the fragment builds its tab arrays from these fields, they must all be set before
   * createContentView reads them.
   */
  public GreenMain_ViewBinding(GreenMain target, View source) {
    this.target = target;

    target.mVpMain = Utils.findRequiredViewAsType(source, R.id.vp_main, "field 'mVpMain'", ViewPager.class);
    target.mIvRoom = Utils.findRequiredViewAsType(source, R.id.iv_room, "field 'mIvRoom'", ImageView.class);
    target.mTvRoom = Utils.findRequiredViewAsType(source, R.id.tv_room, "field 'mTvRoom'", TextView.class);
    target.mIvScene = Utils.findRequiredViewAsType(source, R.id.iv_scene, "field 'mIvScene'", ImageView.class);
    target.mTvScene = Utils.findRequiredViewAsType(source, R.id.tv_scene, "field 'mTvScene'", TextView.class);
    target.mIvDevices = Utils.findRequiredViewAsType(source, R.id.iv_devices, "field 'mIvDevices'", ImageView.class);
    target.mTvDevices = Utils.findRequiredViewAsType(source, R.id.tv_devices, "field 'mTvDevices'", TextView.class);
    target.mIvMine = Utils.findRequiredViewAsType(source, R.id.iv_mine, "field 'mIvMine'", ImageView.class);
    target.mTvMine = Utils.findRequiredViewAsType(source, R.id.tv_mine, "field 'mTvMine'", TextView.class);
    target.llRoom = Utils.findRequiredViewAsType(source, R.id.ll_room, "field 'llRoom'", LinearLayout.class);
    target.llScene = Utils.findRequiredViewAsType(source, R.id.ll_scene, "field 'llScene'", LinearLayout.class);
    target.llDevice = Utils.findRequiredViewAsType(source, R.id.ll_device, "field 'llDevice'", LinearLayout.class);
    target.llAbout = Utils.findRequiredViewAsType(source, R.id.ll_about, "field 'llAbout'", LinearLayout.class);
  }

  /**
   * Clears the pager and all twelve tab view fields, so the fragment stops referencing its old
   * layout.
   */
  @Override
  public void unbind() {
    GreenMain target = this.target;
    // A second unbind fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVpMain = null;
    target.mIvRoom = null;
    target.mTvRoom = null;
    target.mIvScene = null;
    target.mTvScene = null;
    target.mIvDevices = null;
    target.mTvDevices = null;
    target.mIvMine = null;
    target.mTvMine = null;
    target.llRoom = null;
    target.llScene = null;
    target.llDevice = null;
    target.llAbout = null;
  }
}
