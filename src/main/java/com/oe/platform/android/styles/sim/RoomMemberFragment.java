/*
 * Builds the screen for choosing which online devices and groups belong to the room named by the
 * "uniId" argument. A MemberSelector is bound to the layout's edit_member view. This file supplies
 * it with member and candidate lists, filter options, and the add and remove transactions for a
 * relation. On the first call to either load method, both lists are filled together from the
 * online devices, the sorted groups and the room's existing relations.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.room.MemberSelector;
import com.oe.platform.android.util.FilterHelper;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.SearchView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;
import java.util.List;

public class RoomMemberFragment extends BaseFragment2 {

    private static final String TAG = RoomMemberFragment.class.getSimpleName();

    private RelativeLayout titleBar;
    private TintImageView closeView;

    /**
     * Stays all-zero when the arguments are missing or carry an empty "uniId".
     */
    private UniId roomId = new UniId(0L, 0L);

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Find views.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_edit_room_member, container, false);
        titleBar = (RelativeLayout) layout.findViewById(R.id.rl_title);
        closeView = (TintImageView) layout.findViewById(R.id.iv_close);

        // Read arguments.
        Bundle args = getArguments();
        if (args != null) {
            String id = args.getString("uniId", "");
            if (!TextUtils.isEmpty(id)) {
                roomId = new UniId(id);
            }
        }

        // Bind actions.
        layout.setOnClickListener(v -> {
            // Do nothing.
        });
        closeView.setOnClickListener(v -> goBack());
        if (network == null) {
            network = getNetwork();
        }
        // Without a network only the error toast shows and no selector is created.
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
        } else {
            MemberSelector selector = new MemberSelector(this, layout.findViewById(R.id.edit_member)) {
                private ArrayList<Target> members = new ArrayList<>();
                private ArrayList<Target> candidates = new ArrayList<>();
                // Shared by both load methods, so whichever is called first fills both lists.
                // Later calls return the same list objects without reloading.
                private boolean loaded = false;

                @Override
                public List<Target> loadMembers() {
                    if (!loaded) {
                        loaded = true;
                        fillLists();
                    }
                    return members;
                }

                @Override
                public List<Target> loadCandidates() {
                    if (!loaded) {
                        loaded = true;
                        fillLists();
                    }
                    return candidates;
                }

                @Override
                public List<SearchView.SelectionItem<Integer>> loadFilterOptions() {
                    // Builds a new list of filter options on each call.
                    return new ArrayList<SearchView.SelectionItem<Integer>>() {{
                        add(FilterHelper.OPTION_ALL);
                        add(FilterHelper.OPTION_LIGHT);
                        add(FilterHelper.OPTION_RGB_LIGHT);
                        add(FilterHelper.OPTION_WHITE_LIGHT);
                        add(FilterHelper.OPTION_GROUP);
                        add(FilterHelper.OPTION_SOCKET);
                        add(FilterHelper.OPTION_CURTAIN);
                        add(FilterHelper.OPTION_SENSOR);
                        add(FilterHelper.OPTION_MICROWAVE);
                        add(FilterHelper.OPTION_REMOTE);
                        add(FilterHelper.OPTION_OTHER);
                    }};
                }

                @Override
                public NetTrans addMemberRequest(UniId tagId, UniId memberId) {
                    // The relation constructor takes the member id before the tag id.
                    return new NetTrans.TransTagItemAdd(new DeviceTimers.TagRelation(RoomMemberFragment.this.network.getNetId(), memberId, tagId));
                }

                @Override
                public NetTrans removeMemberRequest(UniId tagId, UniId memberId) {
                    return new NetTrans.TransTagItemDel(tagId, memberId);
                }

                // Splits devices and groups into members and candidates. An item is a member when
                // any relation's targetId equals its id. Example: relations to A and G1, online
                // devices A and B, and group G1 give members A and G1 and candidate B. A related
                // device that is not online appears in neither list.
                private void fillLists() {
                    // Load needed data.
                    List<DeviceTimers.Device> devices = RoomMemberFragment.this.network.listOnlineDevices();
                    List<DeviceTimers.Group> groups = RoomMemberFragment.this.network.listGroupsSorted();
                    List<DeviceTimers.TagRelation> trs = RoomMemberFragment.this.network.getTagRelations(RoomMemberFragment.this.roomId);

                    // Find devices.
                    if (!devices.isEmpty()) {
                        for (int i = 0; i < devices.size(); i++) {
                            DeviceTimers.Device device = devices.get(i);
                            boolean flag = false;
                            for (DeviceTimers.TagRelation tr : trs) {
                                if (tr.targetId.equals(device.devId)) {
                                    flag = true;
                                    break;
                                }
                            }
                            Target target = new Target(device);
                            if (flag) {
                                members.add(target);
                            } else {
                                candidates.add(target);
                            }
                        }
                    }

                    // Find groups.
                    if (!groups.isEmpty()) {
                        for (int i = 0; i < groups.size(); i++) {
                            DeviceTimers.Group group = groups.get(i);
                            boolean flag = false;
                            for (DeviceTimers.TagRelation tr : trs) {
                                if (tr.targetId.equals(group.groupId)) {
                                    flag = true;
                                    break;
                                }
                            }
                            Target target = new Target(group);
                            if (flag) {
                                members.add(target);
                            } else {
                                candidates.add(target);
                            }
                        }
                    }
                }
            };
            // Binding comes last, after the anonymous selector and its load methods are fully
            // defined.
            selector.bind(network, roomId);
        }
        return layout;
    }

    /**
     * Needs the inflating overload to have run first, because titleBar is only assigned there.
     */
    @Override
    protected ViewGroup createContentView() {
        titleBar.setTag(true);
        return titleBar;
    }
}
