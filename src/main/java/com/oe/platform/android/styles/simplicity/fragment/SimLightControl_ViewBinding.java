/*
 * Binds fifteen views of a SimLightControl layout into that fragment's fields: a ViewPager, the
 * title and label TextViews, the back, more and four selection TintImageViews, two LinearLayout
 * rows and a divider view. unbind reverses this by dropping every reference. Fields are usable
 * only between the constructor and unbind.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.oe.platform.android.widget.TintImageView;

public class SimLightControl_ViewBinding implements Unbinder {
  private SimLightControl target;

  /**
   * Each required lookup throws if its id is missing from source, so the layout must contain all
   * fifteen ids.
   */
  public SimLightControl_ViewBinding(SimLightControl target, View source) {
    this.target = target;

    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", TintImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mMore = Utils.findRequiredViewAsType(source, R.id.more, "field 'mMore'", TintImageView.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mColors = Utils.findRequiredViewAsType(source, R.id.colors, "field 'mColors'", TextView.class);
    target.mScene = Utils.findRequiredViewAsType(source, R.id.scene, "field 'mScene'", TextView.class);
    target.mClock = Utils.findRequiredViewAsType(source, R.id.clock, "field 'mClock'", TextView.class);
    target.mMusic = Utils.findRequiredViewAsType(source, R.id.music, "field 'mMusic'", TextView.class);
    target.mLlClock = Utils.findRequiredViewAsType(source, R.id.ll_clock, "field 'mLlClock'", LinearLayout.class);
    target.mLlScene = Utils.findRequiredViewAsType(source, R.id.ll_scene, "field 'mLlScene'", LinearLayout.class);
    target.mSelectColors = Utils.findRequiredViewAsType(source, R.id.select_colors, "field 'mSelectColors'", TintImageView.class);
    target.mSelectScene = Utils.findRequiredViewAsType(source, R.id.select_scene, "field 'mSelectScene'", TintImageView.class);
    target.mSelectClock = Utils.findRequiredViewAsType(source, R.id.select_clock, "field 'mSelectClock'", TintImageView.class);
    target.mSelectMusic = Utils.findRequiredViewAsType(source, R.id.select_music, "field 'mSelectMusic'", TintImageView.class);
    // The split2 view is looked up without a type check. The field therefore receives whatever
    // view sits at that id, and only its presence is enforced.
    target.mSplit2 = Utils.findRequiredView(source, R.id.split2, "field 'mSplit2'");
  }

  @Override
  public void unbind() {
    // After the first call the stored target is null, so any further call throws the "already
    // cleared" exception.
    SimLightControl target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBack = null;
    target.mTitle = null;
    target.mMore = null;
    target.mPager = null;
    target.mColors = null;
    target.mScene = null;
    target.mClock = null;
    target.mMusic = null;
    target.mLlClock = null;
    target.mLlScene = null;
    target.mSelectColors = null;
    target.mSelectScene = null;
    target.mSelectClock = null;
    target.mSelectMusic = null;
    target.mSplit2 = null;
  }
}
