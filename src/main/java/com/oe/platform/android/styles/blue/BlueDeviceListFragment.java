/*
 * Configures the shared device list for the blue style: the recycler gets a DeviceAdapter, a
 * vertical linear layout and a divider between rows, and each hook names the screen to open. A
 * device's control screen is chosen by LightControlResolver from its network index, the sample
 * screen is the blue top bar fragment, and the group hook returns null.
 */
package com.oe.platform.android.styles.blue;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.DeviceListFragment;
import com.oe.platform.android.styles.LightControlResolver;
import com.oe.platform.android.widget.DividerDecoration;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.network.DeviceTimers;

public class BlueDeviceListFragment extends DeviceListFragment {

    @Override protected void initRecycler() {
        // Setup runs through runOnUi: the views are touched on the main thread.
        runOnUi(() -> {
            // An existing adapter is kept, so a repeated setup reuses the same instance and only
            // attaches it to the list again.
            if (adapter == null) {
                adapter = new DeviceAdapter();
            }
            deviceList.setAdapter(adapter);
            deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
            deviceList.addItemDecoration(new DividerDecoration());
        });
    }

    @Override protected Class<? extends BaseFragment> getDeviceClass(DeviceTimers.Device device) {
        return LightControlResolver.getControlClass(device.getNetworkIndex());
    }

    @Override protected Class<? extends BaseFragment> getGroupClass() {
        return null;
    }

    @Override protected Class<? extends BaseFragment> getSampleClass() {
        return BlueTopBarFragment.class;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_blue_recent;
    }
}
