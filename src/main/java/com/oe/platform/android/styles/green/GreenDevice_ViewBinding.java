/*
 * Connects GreenDevice's add button, Bluetooth state icon and device list to views in its layout
 * when constructed. unbind nulls those fields and releases the target, so only the first call to
 * unbind succeeds.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenDevice_ViewBinding implements Unbinder {
  private GreenDevice target;

  public GreenDevice_ViewBinding(GreenDevice target, View source) {
    this.target = target;

    // These ids must exist in the source layout, or the lookup fails and names the field.
    target.mIvAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'mIvAdd'", ImageView.class);
    target.mIvBleState = Utils.findRequiredViewAsType(source, R.id.iv_ble_state, "field 'mIvBleState'", ImageView.class);
    target.mRvDevice = Utils.findRequiredViewAsType(source, R.id.rv_device, "field 'mRvDevice'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GreenDevice target = this.target;
    // A null target means the bindings were already released, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvAdd = null;
    target.mIvBleState = null;
    target.mRvDevice = null;
  }
}
