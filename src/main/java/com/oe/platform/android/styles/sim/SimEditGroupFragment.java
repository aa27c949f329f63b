/*
 * Opens an editor for one network group: it resolves the group, shows its name and lets a
 * MemberSelector add and remove devices through group item add and delete requests. The group
 * comes from a "uniId" string argument, or from a "shortId" argument that names an existing group,
 * which takes precedence. Online devices are split once into current members and candidates, and
 * both sets are narrowed by the group's type when it is above zero. The title bar built here is
 * returned by the no-argument createContentView, so that overload must run after the inflating
 * one.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.room.MemberSelector;
import com.oe.platform.android.util.FilterHelper;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.SearchView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetTrans;

import java.util.ArrayList;
import java.util.List;

public class SimEditGroupFragment extends BaseFragment2 {

    private static final String TAG = SimEditGroupFragment.class.getSimpleName();

    private RelativeLayout titleLayout;

    //参数
    private UniId groupId = new UniId(0L, 0L);
    /**
     * 0 or below means no type filter; otherwise it holds the group's type, and a device must have
     * that network index to be listed.
     */
    private int typeFilter = 0;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.frag_sim_edit_group, container, false);

        titleLayout = content.findViewById(R.id.rl_title);
        TintImageView closeButton = content.findViewById(R.id.iv_close);
        TextView titleText = content.findViewById(R.id.tv_title);
        ImageView deleteButton = content.findViewById(R.id.iv_delete);

        View memberView = content.findViewById(R.id.edit_member);

        String title = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            String uniId = bundle.getString("uniId", "");
            if (!TextUtils.isEmpty(uniId)) groupId = new UniId(uniId);

            if (network == null) network = getNetwork();
            // Without a network the page returns before the selector and buttons are wired; an
            // unknown group leaves an empty title and no type filter.
            if (network == null) return content;
            // NetworkDialogs.addDeviceAndOpen hands over the new group's short id.
            DeviceTimers.Group created = bundle.containsKey("shortId") ? network.findGroup(bundle.getInt("shortId")) : null;
            if (created != null) groupId = created.groupId;

            DeviceTimers.Group group = network.getGroup(groupId);
            if (group != null) {
                title = group.name;
                typeFilter = group.type;
            }
        }

        MemberSelector selector = new MemberSelector(this, memberView) {

            private ArrayList<Target> memberTargets = new ArrayList<>();
            private ArrayList<Target> candidateTargets = new ArrayList<>();
            // Makes the device scan run once, on whichever of loadMembers or loadCandidates is
            // called first; both lists are then reused as they are.
            private boolean loaded = false;

            private void loadTargets() {
                List<DeviceTimers.Device> devices = SimEditGroupFragment.this.network.listOnlineDevices();
                if (devices != null && !devices.isEmpty()) {
                    for (DeviceTimers.Device device : devices) {
                        // A device with a group map for this group is a member; otherwise it
                        // becomes a candidate only if its type is controllable and passes the type
                        // filter. Members are not checked for being controllable.
                        if (SimEditGroupFragment.this.network.findGroupMap(device.devId, SimEditGroupFragment.this.groupId) == null) {
                            if (NetworkDialogs.isControllableType(device.getNetworkIndex())
                                    && (SimEditGroupFragment.this.typeFilter <= 0 || device.getNetworkIndex() == SimEditGroupFragment.this.typeFilter)) {
                                candidateTargets.add(new Target(device));
                            }
                        } else {
                            if (SimEditGroupFragment.this.typeFilter > 0) {
                                if (device.getNetworkIndex() == SimEditGroupFragment.this.typeFilter) {
                                    memberTargets.add(new Target(device));
                                }
                            } else {
                                memberTargets.add(new Target(device));
                            }
                        }
                    }
                }
            }

            @Override
            public NetTrans addMemberRequest(UniId groupUid, UniId devUid) {
                return new NetTrans.TransGroupItemAdd(groupUid, devUid);
            }

            @Override
            public List<Target> loadMembers() {
                if (!loaded) {
                    loaded = true;
                    loadTargets();
                }
                return memberTargets;
            }

            @Override
            public NetTrans removeMemberRequest(UniId groupUid, UniId devUid) {
                return new NetTrans.TransGroupItemDel(groupUid, devUid);
            }

            @Override
            public List<Target> loadCandidates() {
                if (!loaded) {
                    loaded = true;
                    loadTargets();
                }
                return candidateTargets;
            }

            @Override
            public List<SearchView.SelectionItem<Integer>> loadFilterOptions() {
                // The filter options are fixed and do not depend on typeFilter.
                return new ArrayList<SearchView.SelectionItem<Integer>>() {{
                    add(FilterHelper.OPTION_ALL);
                    add(FilterHelper.OPTION_LIGHT);
                    add(FilterHelper.OPTION_RGB_LIGHT);
                    add(FilterHelper.OPTION_WHITE_LIGHT);
                    add(FilterHelper.OPTION_MICROWAVE);
                }};
            }
        };
        selector.bind(network, groupId);

        closeButton.setOnClickListener(v -> goBack());
        titleText.setText(title);

        // Deletion goes through a confirmation for a group-type target and closes the page when it
        // succeeds.
        deleteButton.setOnClickListener(v -> NetworkDialogs.confirmDeleteTarget(this, groupId, Target.Type.TYPE_GROUP.ordinal(), success -> {
            if (success) goBack();
        }));
        return content;
    }

    @Override
    protected ViewGroup createContentView() {
        // Returns the title bar kept by the inflating overload, tagged with true; it is null if
        // that overload has not run.
        titleLayout.setTag(true);
        return titleLayout;
    }
}
