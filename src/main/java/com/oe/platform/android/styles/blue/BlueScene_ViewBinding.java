/*
 * Binds BlueScene's thirteen scene icons and its sync switch to views under a given root, and
 * clears those bindings again. The constructor looks up each id in source with ButterKnife's
 * findRequiredViewAsType, which throws if a view is missing or has the wrong type, and stores the
 * result in the matching field of target. unbind may succeed only once: it drops the target
 * reference and sets every bound field to null, and a second call throws IllegalStateException.
 */
package com.oe.platform.android.styles.blue;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class BlueScene_ViewBinding implements Unbinder {
  /**
   * This field becomes null after unbind, and that null is how a repeated unbind is detected.
   */
  private BlueScene target;

  /**
   * The quoted field description passed with each lookup is used in ButterKnife's error message
   * when the view cannot be bound.
   */
  public BlueScene_ViewBinding(BlueScene target, View source) {
    this.target = target;

    target.ivRainbowFlash = Utils.findRequiredViewAsType(source, R.id.iv_rainbow_flash, "field 'ivRainbowFlash'", ImageView.class);
    target.ivRainbowFlashSlow = Utils.findRequiredViewAsType(source, R.id.iv_rainbow_flash_slow, "field 'ivRainbowFlashSlow'", ImageView.class);
    target.ivRainbowBreath = Utils.findRequiredViewAsType(source, R.id.iv_rainbow_breath, "field 'ivRainbowBreath'", ImageView.class);
    target.ivRainbowBreathSlow = Utils.findRequiredViewAsType(source, R.id.iv_rainbow_breath_slow, "field 'ivRainbowBreathSlow'", ImageView.class);
    target.ivRedBreath = Utils.findRequiredViewAsType(source, R.id.iv_red_breath, "field 'ivRedBreath'", ImageView.class);
    target.ivBlueBreath = Utils.findRequiredViewAsType(source, R.id.iv_blue_breath, "field 'ivBlueBreath'", ImageView.class);
    target.ivGreenBreath = Utils.findRequiredViewAsType(source, R.id.iv_green_breath, "field 'ivGreenBreath'", ImageView.class);
    target.ivYellowBreath = Utils.findRequiredViewAsType(source, R.id.iv_yellow_breath, "field 'ivYellowBreath'", ImageView.class);
    target.ivCyanBreath = Utils.findRequiredViewAsType(source, R.id.iv_cyan_breath, "field 'ivCyanBreath'", ImageView.class);
    target.ivPurpleBreath = Utils.findRequiredViewAsType(source, R.id.iv_purple_breath, "field 'ivPurpleBreath'", ImageView.class);
    target.ivRedBlueFlash = Utils.findRequiredViewAsType(source, R.id.iv_red_blue_flash, "field 'ivRedBlueFlash'", ImageView.class);
    target.ivRedGreenFlash = Utils.findRequiredViewAsType(source, R.id.iv_red_green_flash, "field 'ivRedGreenFlash'", ImageView.class);
    target.ivBlueGreenFlash = Utils.findRequiredViewAsType(source, R.id.iv_blue_green_flash, "field 'ivBlueGreenFlash'", ImageView.class);
    // The sync switch is the only bound view that is not an ImageView.
    target.sEnableSyncScene = Utils.findRequiredViewAsType(source, R.id.enable_sync_scene, "field 'sEnableSyncScene'", Switch.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local so the field can be cleared first, while the views are still
    // reached through the copy.
    BlueScene target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivRainbowFlash = null;
    target.ivRainbowFlashSlow = null;
    target.ivRainbowBreath = null;
    target.ivRainbowBreathSlow = null;
    target.ivRedBreath = null;
    target.ivBlueBreath = null;
    target.ivGreenBreath = null;
    target.ivYellowBreath = null;
    target.ivCyanBreath = null;
    target.ivPurpleBreath = null;
    target.ivRedBlueFlash = null;
    target.ivRedGreenFlash = null;
    target.ivBlueGreenFlash = null;
    target.sEnableSyncScene = null;
  }
}
