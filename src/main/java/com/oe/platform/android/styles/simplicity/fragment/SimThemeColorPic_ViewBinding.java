/*
 * Binds SimThemeColorPic's RecyclerView field to the view with id rv_theme_color and clears it on
 * unbind. The lookup fails if the view is missing or is not a RecyclerView, and unbinding twice
 * throws IllegalStateException.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class SimThemeColorPic_ViewBinding implements Unbinder {
  private SimThemeColorPic target;

  public SimThemeColorPic_ViewBinding(SimThemeColorPic target, View source) {
    this.target = target;

    target.mRvThemeColor = Utils.findRequiredViewAsType(source, R.id.rv_theme_color, "field 'mRvThemeColor'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SimThemeColorPic target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvThemeColor = null;
  }
}
