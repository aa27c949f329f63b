/*
 * Binds EditGroup's annotated view fields to views in an inflated layout and clears them again.
 * The constructor looks up each view by id and puts the field name in the error raised when a view
 * is missing or has the wrong type. unbind nulls the same fields.
 */
package com.oe.platform.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class EditGroup_ViewBinding implements Unbinder {
  private EditGroup target;

  public EditGroup_ViewBinding(EditGroup target, View source) {
    this.target = target;

    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", EditText.class);
    target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
    target.mRvDevice = Utils.findRequiredViewAsType(source, R.id.rv_device, "field 'mRvDevice'", RecyclerView.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mConfirm = Utils.findRequiredViewAsType(source, R.id.confirm, "field 'mConfirm'", ImageView.class);
    // Bound as a plain View, so no type check applies to this field.
    target.mAddGroupTip = Utils.findRequiredView(source, R.id.add_group_tip, "field 'mAddGroupTip'");
  }

  @Override
  public void unbind() {
    EditGroup target = this.target;
    // target is nulled on the first unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
    target.mRlTop = null;
    target.mRvDevice = null;
    target.mBack = null;
    target.mTitle = null;
    target.mConfirm = null;
    target.mAddGroupTip = null;
  }
}
