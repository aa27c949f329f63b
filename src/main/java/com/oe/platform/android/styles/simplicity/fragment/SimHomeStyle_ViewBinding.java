/*
 * Fills the five view fields of a SimHomeStyle fragment from its inflated layout by id, and nulls
 * them again on unbind. The fields must be set before SimHomeStyle's createContentView uses them.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimHomeStyle_ViewBinding implements Unbinder {
  private SimHomeStyle target;

  /**
   * Throws if any of the five ids is absent or holds a view of the wrong type.
   */
  public SimHomeStyle_ViewBinding(SimHomeStyle target, View source) {
    this.target = target;

    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", TintImageView.class);
    target.mIvListChecked = Utils.findRequiredViewAsType(source, R.id.iv_list_checked, "field 'mIvListChecked'", TintImageView.class);
    target.mLlBlock = Utils.findRequiredViewAsType(source, R.id.ll_block, "field 'mLlBlock'", LinearLayout.class);
    target.mIvBlockChecked = Utils.findRequiredViewAsType(source, R.id.iv_block_checked, "field 'mIvBlockChecked'", TintImageView.class);
    target.mLlList = Utils.findRequiredViewAsType(source, R.id.ll_list, "field 'mLlList'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Nulling the target first makes a repeated unbind throw rather than run twice.
    SimHomeStyle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvBack = null;
    target.mIvListChecked = null;
    target.mLlBlock = null;
    target.mIvBlockChecked = null;
    target.mLlList = null;
  }
}
