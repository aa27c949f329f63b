/*
 * Connects a SimCreateTimer fragment to its inflated layout by finding nine views by id and
 * storing them in the fragment's fields: two TintImageView buttons, four TextViews and three
 * LinearLayout rows. unbind later releases those references. The constructor must run before the
 * fragment touches any of these fields, and unbind may run only once.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimCreateTimer_ViewBinding implements Unbinder {
  private SimCreateTimer target;

  /**
   * Each lookup fails with an exception if its id is missing from the source view or the view
   * there has another type. The quoted field name is used in that error message, so a layout
   * missing, for example, ll_make stops binding immediately.
   */
  public SimCreateTimer_ViewBinding(SimCreateTimer target, View source) {
    this.target = target;

    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", TintImageView.class);
    target.mConfirm = Utils.findRequiredViewAsType(source, R.id.confirm, "field 'mConfirm'", TintImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mTvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'mTvTime'", TextView.class);
    target.mLlTime = Utils.findRequiredViewAsType(source, R.id.ll_time, "field 'mLlTime'", LinearLayout.class);
    target.mTvMake = Utils.findRequiredViewAsType(source, R.id.tv_make, "field 'mTvMake'", TextView.class);
    target.mLlMake = Utils.findRequiredViewAsType(source, R.id.ll_make, "field 'mLlMake'", LinearLayout.class);
    target.mTvImplement = Utils.findRequiredViewAsType(source, R.id.tv_implement, "field 'mTvImplement'", TextView.class);
    target.mLlImplement = Utils.findRequiredViewAsType(source, R.id.ll_implement, "field 'mLlImplement'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // The target is cleared before the fields are nulled. A second call then finds null and throws
    // instead of silently doing nothing.
    SimCreateTimer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBack = null;
    target.mConfirm = null;
    target.mTitle = null;
    target.mTvTime = null;
    target.mLlTime = null;
    target.mTvMake = null;
    target.mLlMake = null;
    target.mTvImplement = null;
    target.mLlImplement = null;
  }
}
