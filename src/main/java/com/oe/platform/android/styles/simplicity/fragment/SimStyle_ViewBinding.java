/*
 * Connects SimStyle's four view fields to the views with the matching ids and clears them again.
 * The constructor looks up each view in the source view and casts it, and fails if a required view
 * is missing or of the wrong type. unbind nulls the fields and the target, so a second unbind
 * throws IllegalStateException.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimStyle_ViewBinding implements Unbinder {
  private SimStyle target;

  public SimStyle_ViewBinding(SimStyle target, View source) {
    this.target = target;

    target.mIvListChecked = Utils.findRequiredViewAsType(source, R.id.iv_list_checked, "field 'mIvListChecked'", TintImageView.class);
    target.mLlBlock = Utils.findRequiredViewAsType(source, R.id.ll_block, "field 'mLlBlock'", LinearLayout.class);
    target.mIvBlockChecked = Utils.findRequiredViewAsType(source, R.id.iv_block_checked, "field 'mIvBlockChecked'", TintImageView.class);
    target.mLlList = Utils.findRequiredViewAsType(source, R.id.ll_list, "field 'mLlList'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SimStyle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvListChecked = null;
    target.mLlBlock = null;
    target.mIvBlockChecked = null;
    target.mLlList = null;
  }
}
