/*
 * Extends the device row with the target controls: status text, on/off switch, scene execute
 * button, an extra area and a slot area with four slot icons. TargetBinder shows or hides these
 * per target kind and fills them from async status results. The slot icons stand for socket
 * channels in order.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;

/**
 * Target页面的Holder，其中包括常用的开关属性
 */

public class TargetHolder extends DeviceHolder {
    /**
     * Shared text: slot title, curtain percentage, gateway warning, battery level or group member
     * count, depending on target type.
     */
    public TextView stateView;
    public LinearLayout switchLayout;
    public LinearLayout extraLayout;
    public LinearLayout slotLayout;

    /**
     * Both carry the same click listener, which compares the clicked view with onView to choose
     * power on or off.
     */
    public TextView onView;
    public TextView offView;
    public TextView executeView;

    /**
     * TargetBinder indexes these 0 to 3 and matches them to bits 0 to 3 of the socket's slot
     * value.
     */
    public ImageView slot1Icon;
    public ImageView slot2Icon;
    public ImageView slot3Icon;
    public ImageView slot4Icon;

    public TargetHolder(View itemView) {
        super(itemView);
        stateView = (TextView) itemView.findViewById(R.id.tv_device_state);
        switchLayout = (LinearLayout) itemView.findViewById(R.id.ll_switch);
        extraLayout = (LinearLayout) itemView.findViewById(R.id.ll_extra);
        slotLayout = (LinearLayout) itemView.findViewById(R.id.ll_slot);

        onView = (TextView) itemView.findViewById(R.id.tv_on);
        offView = (TextView) itemView.findViewById(R.id.tv_off);
        executeView = (TextView) itemView.findViewById(R.id.tv_execute);

        slot1Icon = (ImageView) itemView.findViewById(R.id.iv_slot1);
        slot2Icon = (ImageView) itemView.findViewById(R.id.iv_slot2);
        slot3Icon = (ImageView) itemView.findViewById(R.id.iv_slot3);
        slot4Icon = (ImageView) itemView.findViewById(R.id.iv_slot4);
    }
}
