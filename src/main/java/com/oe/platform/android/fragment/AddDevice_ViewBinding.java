/*
 * Fills AddDevice's bound view fields from the inflated fragment_add_device layout and clears them
 * again on unbind. AddDevice's UI-thread tasks check mLlScanning for null to tell that this unbind
 * has already run.
 */
package com.oe.platform.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import com.wang.avi.AVLoadingIndicatorView;

public class AddDevice_ViewBinding implements Unbinder {
  private AddDevice target;

  /**
   * Each lookup fails with the quoted field description if the id is missing from the layout or
   * its view is of another type. The layout must therefore contain every id listed here, even
   * those AddDevice never uses in code.
   */
  public AddDevice_ViewBinding(AddDevice target, View source) {
    this.target = target;

    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", TintImageView.class);
    target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mRvAddDevice = Utils.findRequiredViewAsType(source, R.id.rv_add_device, "field 'mRvAddDevice'", RecyclerView.class);
    target.mIvScanning = Utils.findRequiredViewAsType(source, R.id.iv_scanning, "field 'mIvScanning'", AVLoadingIndicatorView.class);
    target.mLlScanning = Utils.findRequiredViewAsType(source, R.id.ll_scanning, "field 'mLlScanning'", LinearLayout.class);
    target.mIvNotFound = Utils.findRequiredViewAsType(source, R.id.iv_not_found, "field 'mIvNotFound'", ImageView.class);
    target.mTvScanMessage = Utils.findRequiredViewAsType(source, R.id.tv_scan_message, "field 'mTvScanMessage'", TextView.class);
    target.mIvRefresh = Utils.findRequiredViewAsType(source, R.id.iv_refresh, "field 'mIvRefresh'", TintImageView.class);
    target.ivBleState = Utils.findRequiredViewAsType(source, R.id.iv_ble_state, "field 'ivBleState'", TImageView.class);
    target.tvAddDevTip = Utils.findRequiredViewAsType(source, R.id.tv_add_dev_tip, "field 'tvAddDevTip'", TextView.class);
    target.tvAddDevTotal = Utils.findRequiredViewAsType(source, R.id.tv_add_dev_total, "field 'tvAddDevTotal'", TextView.class);
    target.llTip = Utils.findRequiredViewAsType(source, R.id.ll_tip, "field 'llTip'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AddDevice target = this.target;
    // A second unbind is rejected because the first one dropped the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments, the list, scan and tip views are null in AddDevice. Its scan
    // callback and debouncer then return early instead of touching views that are gone.
    // scanTimeout and the handler do no such check, which is why onDestroyView removes their
    // pending work before this runs.
    target.mIvBack = null;
    target.mRlTop = null;
    target.mTvTitle = null;
    target.mRvAddDevice = null;
    target.mIvScanning = null;
    target.mLlScanning = null;
    target.mIvNotFound = null;
    target.mTvScanMessage = null;
    target.mIvRefresh = null;
    target.ivBleState = null;
    target.tvAddDevTip = null;
    target.tvAddDevTotal = null;
    target.llTip = null;
  }
}
