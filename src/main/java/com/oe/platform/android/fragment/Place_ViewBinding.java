/*
 * Sets Place's four view fields from the inflated root view, and clears them again on unbind. Each
 * lookup fails with an exception if its view is missing or has the wrong type.
 */
package com.oe.platform.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class Place_ViewBinding implements Unbinder {
  private Place target;

  public Place_ViewBinding(Place target, View source) {
    this.target = target;

    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
    target.mScan = Utils.findRequiredViewAsType(source, R.id.scan, "field 'mScan'", TintImageView.class);
    target.mAdd = Utils.findRequiredViewAsType(source, R.id.add, "field 'mAdd'", ImageView.class);
    target.mRvPlace = Utils.findRequiredViewAsType(source, R.id.rv_place, "field 'mRvPlace'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    Place target = this.target;
    // Unbinding works only once; a second call throws, because target was set to null the first
    // time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBack = null;
    target.mScan = null;
    target.mAdd = null;
    target.mRvPlace = null;
  }
}
