/*
 * Binds GreenRoom's seven view fields to their views in the inflated layout by id, and clears them
 * again on unbind. Each lookup throws when the id is missing or the view has another type.
 */
package com.oe.platform.android.styles.green;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenRoom_ViewBinding implements Unbinder {
  private GreenRoom target;

  public GreenRoom_ViewBinding(GreenRoom target, View source) {
    this.target = target;

    target.mVpCover = Utils.findRequiredViewAsType(source, R.id.vp_cover, "field 'mVpCover'", ViewPager.class);
    target.mHsvIndicator = Utils.findRequiredViewAsType(source, R.id.hsv_indicator, "field 'mHsvIndicator'", HorizontalScrollView.class);
    target.mLlIndicator = Utils.findRequiredViewAsType(source, R.id.ll_indicator, "field 'mLlIndicator'", LinearLayout.class);
    target.mRvRoom = Utils.findRequiredViewAsType(source, R.id.rv_room, "field 'mRvRoom'", RecyclerView.class);
    target.mTvEmpty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'mTvEmpty'", TextView.class);
    target.mTvState = Utils.findRequiredViewAsType(source, R.id.tv_state, "field 'mTvState'", TextView.class);
    target.mIvBluetooth = Utils.findRequiredViewAsType(source, R.id.iv_bluetooth, "field 'mIvBluetooth'", ImageView.class);
  }

  @Override
  public void unbind() {
    GreenRoom target = this.target;
    // unbind works only once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets GreenRoom's null checks, such as the one in onNetworkUpdated, detect
    // that its views are gone.
    target.mVpCover = null;
    target.mHsvIndicator = null;
    target.mLlIndicator = null;
    target.mRvRoom = null;
    target.mTvEmpty = null;
    target.mTvState = null;
    target.mIvBluetooth = null;
  }
}
