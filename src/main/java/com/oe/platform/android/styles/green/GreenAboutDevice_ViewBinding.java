/*
 * Fills each view field of GreenAboutDevice from the inflated root by id, and sets them back to
 * null on unbind. The constructor throws when a required view is missing or has another type,
 * using the quoted field name in the message. unbind works once; a second call throws
 * IllegalStateException.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenAboutDevice_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private GreenAboutDevice target;

  public GreenAboutDevice_ViewBinding(GreenAboutDevice target, View source) {
    this.target = target;

    // The description string only labels the error when the id is not found or the view's class
    // does not match.
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    target.mTvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_device_name, "field 'mTvDeviceName'", TextView.class);
    target.mTvDeviceType = Utils.findRequiredViewAsType(source, R.id.tv_device_type, "field 'mTvDeviceType'", TextView.class);
    target.mTvTask = Utils.findRequiredViewAsType(source, R.id.tv_task, "field 'mTvTask'", TextView.class);
    target.mTvtime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'mTvtime'", TextView.class);
    target.mLlDeviceName = Utils.findRequiredViewAsType(source, R.id.ll_device_name, "field 'mLlDeviceName'", LinearLayout.class);
    target.mTvBrandName = Utils.findRequiredViewAsType(source, R.id.tv_brand_name, "field 'mTvBrandName'", TextView.class);
    target.mRvTimer = Utils.findRequiredViewAsType(source, R.id.rv_timer, "field 'mRvTimer'", RecyclerView.class);
    target.mLlCreateNew = Utils.findRequiredViewAsType(source, R.id.ll_create_new, "field 'mLlCreateNew'", LinearLayout.class);
    target.mLlTimer = Utils.findRequiredViewAsType(source, R.id.ll_timer, "field 'mLlTimer'", LinearLayout.class);

    target.mLlProdType = Utils.findRequiredViewAsType(source, R.id.lay_product_type, "field 'mLlProdType'", LinearLayout.class);

  }

  @Override
  public void unbind() {
    GreenAboutDevice target = this.target;
    // Guards against a second unbind after target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the guard holds even if the nulling below is interrupted.
    this.target = null;

    target.mTvTitle = null;
    target.mIvBack = null;
    target.mTvDeviceName = null;
    target.mTvDeviceType = null;
    target.mTvTask = null;
    target.mTvtime = null;
    target.mLlDeviceName = null;
    target.mTvBrandName = null;
    target.mRvTimer = null;
    target.mLlCreateNew = null;
    target.mLlTimer = null;
      target.mLlProdType = null;
  }
}
