/*
 * Holds the views every device row shares: icon, name and two marker icons, looked up once when
 * the row is inflated. TargetBinder.bindCommon null-checks the two marker icons, so layouts
 * without them still bind.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oe.platform.android.R;

public class DeviceHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView nameView;
    public ImageView stickTopIcon;
    public ImageView testMarkIcon;

    public DeviceHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        nameView = (TextView) itemView.findViewById(R.id.tv_device_name);
        // findViewById returns null when the layout has no such id, which is why these two markers
        // are optional.
        stickTopIcon = (ImageView) itemView.findViewById(R.id.iv_stick_top);
        testMarkIcon = (ImageView) itemView.findViewById(R.id.iv_test_mark);
    }
}
