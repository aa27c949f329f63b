/*
 * Fills AccDetail's bound view fields from the inflated layout and clears them again on unbind.
 */
package com.oe.platform.android.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

/**
 * @desc 账号详情
 */
public class AccDetail_ViewBinding implements Unbinder {
  private AccDetail target;

  /**
   * Each lookup fails with the quoted field description if the id is missing from the layout or
   * has another view type.
   */
  public AccDetail_ViewBinding(AccDetail target, View source) {
    this.target = target;

    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    target.mTvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'mTvAccount'", TextView.class);
    target.mLlModify = Utils.findRequiredViewAsType(source, R.id.ll_modify, "field 'mLlModify'", LinearLayout.class);
    target.mTvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field 'mTvLogout'", TextView.class);
  }

  @Override
  public void unbind() {
    AccDetail target = this.target;
    // A second unbind is rejected because the target reference was dropped by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvBack = null;
    target.mTvAccount = null;
    target.mLlModify = null;
    target.mTvLogout = null;
  }
}
