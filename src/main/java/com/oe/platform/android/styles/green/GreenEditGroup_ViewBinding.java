/*
 * Connects GreenEditGroup's name field, device list, back and confirm buttons, and title to views
 * in its layout. unbind nulls those fields and clears the target, so a second unbind throws
 * IllegalStateException. The constructor must run before unbind.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenEditGroup_ViewBinding implements Unbinder {
  private GreenEditGroup target;

  public GreenEditGroup_ViewBinding(GreenEditGroup target, View source) {
    this.target = target;

    // Each id must be present in the source layout with the given type, or the lookup fails and
    // names the field in its message.
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", EditText.class);
    target.mRvDevice = Utils.findRequiredViewAsType(source, R.id.rv_device, "field 'mRvDevice'", RecyclerView.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mConfirm = Utils.findRequiredViewAsType(source, R.id.confirm, "field 'mConfirm'", ImageView.class);
  }

  @Override
  public void unbind() {
    GreenEditGroup target = this.target;
    // A null target means the bindings were already released by an earlier unbind call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
    target.mRvDevice = null;
    target.mBack = null;
    target.mTitle = null;
    target.mConfirm = null;
  }
}
