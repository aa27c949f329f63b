/*
 * Shows the shared group list in blue style. Each reload installs a new GroupAdapter with a linear
 * layout and a divider, every group opens BlueLightControl, and the edit hook opens
 * BlueEditGroupFragment.
 */
package com.oe.platform.android.styles.blue;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.GroupListFragment;
import com.oe.platform.android.widget.DividerDecoration;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.network.DeviceTimers;

public class BlueDeviceSettingFragment extends GroupListFragment {

    @Override protected void reloadGroups() {
        // A fresh adapter is created on each reload and replaces the previous one; the old one is
        // not updated.
        adapter = new GroupAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration());
    }

    @Override protected Class<? extends BaseFragment> getTargetClass(DeviceTimers.Group group) {
        return BlueLightControl.class;
    }

    @Override protected Class<? extends BaseFragment> getEditTargetClass() {
        return BlueEditGroupFragment.class;
    }

}
