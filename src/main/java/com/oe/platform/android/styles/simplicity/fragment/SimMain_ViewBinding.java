/*
 * Assigns the fifteen view fields of SimMain from its inflated layout: the pager, four tab icons,
 * four tab labels, four tab layouts, the top bar and the connection text. unbind clears them.
 * SimMain builds its tab arrays from these fields, so all of them must be bound before its
 * createContentView continues.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.Topbar;

public class SimMain_ViewBinding implements Unbinder {
  private SimMain target;

  /**
   * Any missing id or mismatched view type throws here, before the fragment can use a half-filled
   * set of fields.
   */
  public SimMain_ViewBinding(SimMain target, View source) {
    this.target = target;

    target.mVpMain = Utils.findRequiredViewAsType(source, R.id.vp_main, "field 'mVpMain'", ViewPager.class);
    target.mIvRecent = Utils.findRequiredViewAsType(source, R.id.iv_recent, "field 'mIvRecent'", TImageView.class);
    target.mTvRecent = Utils.findRequiredViewAsType(source, R.id.tv_recent, "field 'mTvRecent'", TextView.class);
    target.mIvDevices = Utils.findRequiredViewAsType(source, R.id.iv_devices, "field 'mIvDevices'", TImageView.class);
    target.mTvDevices = Utils.findRequiredViewAsType(source, R.id.tv_devices, "field 'mTvDevices'", TextView.class);
    target.mIvGroups = Utils.findRequiredViewAsType(source, R.id.iv_groups, "field 'mIvGroups'", TImageView.class);
    target.mTvGroups = Utils.findRequiredViewAsType(source, R.id.tv_groups, "field 'mTvGroups'", TextView.class);
    target.mIvSettings = Utils.findRequiredViewAsType(source, R.id.iv_settings, "field 'mIvSettings'", TImageView.class);
    target.mTvSettings = Utils.findRequiredViewAsType(source, R.id.tv_settings, "field 'mTvSettings'", TextView.class);
    target.mConnect = Utils.findRequiredViewAsType(source, R.id.tv_connect, "field 'mConnect'", TextView.class);
    target.mTopbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopbar'", Topbar.class);
    target.mLlRecent = Utils.findRequiredViewAsType(source, R.id.ll_recent, "field 'mLlRecent'", LinearLayout.class);
    target.mLlDevice = Utils.findRequiredViewAsType(source, R.id.ll_device, "field 'mLlDevice'", LinearLayout.class);
    target.mLlGroup = Utils.findRequiredViewAsType(source, R.id.ll_group, "field 'mLlGroup'", LinearLayout.class);
    target.mLlSetting = Utils.findRequiredViewAsType(source, R.id.ll_setting, "field 'mLlSetting'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // A second unbind throws, because the target is cleared before the fields. Nulling mTopbar and
    // mConnect is what SimMain's network callback checks for.
    SimMain target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVpMain = null;
    target.mIvRecent = null;
    target.mTvRecent = null;
    target.mIvDevices = null;
    target.mTvDevices = null;
    target.mIvGroups = null;
    target.mTvGroups = null;
    target.mIvSettings = null;
    target.mTvSettings = null;
    target.mConnect = null;
    target.mTopbar = null;
    target.mLlRecent = null;
    target.mLlDevice = null;
    target.mLlGroup = null;
    target.mLlSetting = null;
  }
}
