/*
 * ButterKnife binding for GreenEditRoom: the constructor looks up the five annotated views in the
 * inflated layout, and unbind sets each of those fields back to null.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenEditRoom_ViewBinding implements Unbinder {
  private GreenEditRoom target;

  public GreenEditRoom_ViewBinding(GreenEditRoom target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is missing or the view has another type.
    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mIvConfirm = Utils.findRequiredViewAsType(source, R.id.iv_confirm, "field 'mIvConfirm'", ImageView.class);
    target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
    target.mRvChoose = Utils.findRequiredViewAsType(source, R.id.rv_choose, "field 'mRvChoose'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GreenEditRoom target = this.target;
    // Unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvBack = null;
    target.mTvTitle = null;
    target.mIvConfirm = null;
    target.mRlTop = null;
    target.mRvChoose = null;
  }
}
