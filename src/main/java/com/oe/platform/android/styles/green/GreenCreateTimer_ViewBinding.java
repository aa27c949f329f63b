/*
 * Connects a GreenCreateTimer fragment's fields to the views inside its inflated layout. The
 * constructor finds each view by resource id in the source view and assigns it to the matching
 * field of the target. Later, unbind sets those same fields back to null and drops the reference
 * to the target. The constructor must run before unbind. Because the target is cleared on the
 * first unbind, a second call fails.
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
import com.oe.platform.android.widget.PickerView;

public class GreenCreateTimer_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. Null means the bindings have already been
   * released.
   */
  private GreenCreateTimer target;

  public GreenCreateTimer_ViewBinding(GreenCreateTimer target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is not in the source layout. The quoted field name
    // is used in that error message to identify the missing view.
    target.mHour = Utils.findRequiredViewAsType(source, R.id.hour, "field 'mHour'", PickerView.class);
    target.mMinute = Utils.findRequiredViewAsType(source, R.id.minute, "field 'mMinute'", PickerView.class);
    target.mSecond = Utils.findRequiredViewAsType(source, R.id.second, "field 'mSecond'", PickerView.class);
    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    target.mIvConfirm = Utils.findRequiredViewAsType(source, R.id.iv_confirm, "field 'mIvConfirm'", ImageView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
    target.mTvTask = Utils.findRequiredViewAsType(source, R.id.tv_task, "field 'mTvTask'", TextView.class);
    target.mIvTaskIcon = Utils.findRequiredViewAsType(source, R.id.iv_task_icon, "field 'mIvTaskIcon'", ImageView.class);
    target.mLlFunction = Utils.findRequiredViewAsType(source, R.id.ll_function, "field 'mLlFunction'", LinearLayout.class);
    target.mLlExecute = Utils.findRequiredViewAsType(source, R.id.ll_execute, "field 'mLlExecute'", LinearLayout.class);
    target.mTvClickToSet = Utils.findRequiredViewAsType(source, R.id.tv_click_to_set, "field 'mTvClickToSet'", TextView.class);
  }

  @Override
  public void unbind() {
    GreenCreateTimer target = this.target;
    // A null target means unbind already ran, so a repeated call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is cleared before the fields are nulled, so this binding no longer
    // holds the fragment afterwards.
    this.target = null;

    // Each view field is nulled so the fragment keeps no references to the old views after
    // unbinding.
    target.mHour = null;
    target.mMinute = null;
    target.mSecond = null;
    target.mIvBack = null;
    target.mIvConfirm = null;
    target.mTvTitle = null;
    target.mRlTop = null;
    target.mTvTask = null;
    target.mIvTaskIcon = null;
    target.mLlFunction = null;
    target.mLlExecute = null;
    target.mTvClickToSet = null;
  }
}
