/*
 * Lets the user choose which tags, groups and devices a network share grants, for the join request
 * held by MainActivity. The selection lives in the request's permission targets under the
 * network.user.permission.op key, and selectedPerms points at that same object, so the tab counts
 * are re-read from it after every checkbox change. The network's tags, groups and devices are read
 * on a background thread and turned into a three-page pager whose pages and tabs setupPager keeps
 * in step. onStop stores the selection back under the key and onDestroy clears the request in the
 * activity.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetSyncTrans;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ByteReader;

import java.util.List;

public class PermPickFragment extends BaseFragment2 {

    private static final String TAG = PermPickFragment.class.getSimpleName();

    /**
     * Taken from MainActivity in createContentView; onStop and the checkbox listeners depend on it
     * having been set there.
     */
    private JoinRequest joinRequest;

    private LinearLayout titleLayout;
    private TintImageView backButton;
    private TextView netText;
    private ViewPager pager;
    private RelativeLayout roomTab;
    private RelativeLayout groupTab;
    private RelativeLayout deviceTab;
    private TextView roomCount;
    private TextView groupCount;
    private TextView deviceCount;
    private View roomIndicator;
    private View groupIndicator;
    private View deviceIndicator;

    private PermPagerAdapter pagerAdapter;

    private NetSyncTrans.ShareOps.Permissions tempPerms = new NetSyncTrans.ShareOps.Permissions();
    /**
     * Replaced in createContentView by the request's own target object, so reading its lists shows
     * what the request holds.
     */
    private NetSyncTrans.ShareOps.PermissionTargets selectedPerms = new NetSyncTrans.ShareOps.PermissionTargets();

    /**
     * Must run after pagerAdapter exists. tab and indicator are parallel arrays whose indexes
     * match the pager pages: 0 tags, 1 groups, 2 devices. A tab click shows only its indicator and
     * moves the pager; a swipe clicks the matching tab, so both paths share one handler.
     */
    private void setupPager() {
        pager.setAdapter(pagerAdapter);

        final RelativeLayout[] tab = {roomTab, groupTab, deviceTab};
        final View[] indicator = {roomIndicator, groupIndicator, deviceIndicator};

        for (View v : indicator) {
            v.setBackgroundColor(ThemeColors.getAccentColor());
        }

        View.OnClickListener onClickListener = v -> {
            int current = 0;
            for (int i = 0; i < indicator.length; i++) {
                if (tab[i] == v) {
                    indicator[i].setVisibility(View.VISIBLE);
                    current = i;
                } else {
                    indicator[i].setVisibility(View.GONE);
                }
            }
            // The check ends the round trip: setCurrentItem fires onPageSelected, whose click
            // finds the pager already on that page and does nothing more.
            if (pager.getCurrentItem() != current) {
                pager.setCurrentItem(current);
            }
        };

        for (RelativeLayout v : tab) {
            v.setOnClickListener(onClickListener);
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tab[position].callOnClick();
            }
        });
    }

    /**
     * Shows the size of each target list in parentheses, for example (3) when three devices are
     * selected.
     */
    private void updateCounts() {
        roomCount.setText("(" + selectedPerms.tags.size() + ")");
        groupCount.setText("(" + selectedPerms.groups.size() + ")");
        deviceCount.setText("(" + selectedPerms.devices.size() + ")");
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_pick_perm, container, false);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title);
        backButton = (TintImageView) rootView.findViewById(R.id.iv_back);
        netText = (TextView) rootView.findViewById(R.id.tv_net);
        roomTab = (RelativeLayout) rootView.findViewById(R.id.rl_room);
        roomCount = (TextView) rootView.findViewById(R.id.tv_room_count);
        roomIndicator = rootView.findViewById(R.id.v_room);
        groupTab = (RelativeLayout) rootView.findViewById(R.id.rl_group);
        groupCount = (TextView) rootView.findViewById(R.id.tv_group_count);
        groupIndicator = rootView.findViewById(R.id.v_group);
        deviceTab = (RelativeLayout) rootView.findViewById(R.id.rl_device);
        deviceCount = (TextView) rootView.findViewById(R.id.tv_device_count);
        deviceIndicator = rootView.findViewById(R.id.v_device);
        pager = (ViewPager) rootView.findViewById(R.id.vp_content);

        backButton.setOnClickListener(v -> goBack());

        // Needs MainActivity as host and a request with its network and perms set, or these lines
        // throw.
        joinRequest = ((MainActivity) getActivity()).getJoinRequest();
        netText.setText(String.format(getString(R.string.sharing_net), joinRequest.network.getName()));
        // Uses the request's existing target object for this key when there is one, otherwise
        // stores a fresh one, so edits here land in the request.
        selectedPerms = joinRequest.perms.targets.get("network.user.permission.op");
        if (selectedPerms == null) {
            selectedPerms = new NetSyncTrans.ShareOps.PermissionTargets();
            joinRequest.perms.targets.put("network.user.permission.op", selectedPerms);
        }
        updateCounts();

        // On the first view the lists are loaded off the UI thread and the adapter and pager are
        // built back on it; when the view is recreated while this fragment lives on, the earlier
        // adapter is reused with the lists it already read.
        if (pagerAdapter == null) {
            runInBackground(() -> {
                List<DeviceTimers.Tag> tags = joinRequest.network.getTags();
                List<DeviceTimers.Group> groups = joinRequest.network.getGroups();
                List<DeviceTimers.Device> devices = joinRequest.network.getDevices();
                runOnUi(() -> {
                    pagerAdapter = new PermPagerAdapter(tags, groups, devices);
                    setupPager();
                });
            });
        } else {
            setupPager();
        }

        return rootView;
    }

    @Override
    public void onStop() {
        // The selection is written back into the request before the activity sends the answer with it.
        joinRequest.perms.targets.put("network.user.permission.op", selectedPerms);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        ((MainActivity) getActivity()).clearJoinRequest();
        super.onDestroy();
    }

    /**
     * Returns the title bar tagged true; titleLayout is only assigned by the inflating overload,
     * which must run first.
     */
    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * Three fixed pages, each a RecyclerView built on demand; the page view itself is the key
     * object, which is why isViewFromObject compares identity.
     */
    private class PermPagerAdapter extends android.support.v4.view.PagerAdapter {

        private List<DeviceTimers.Tag> tagList;
        private List<DeviceTimers.Group> groupList;
        private List<DeviceTimers.Device> deviceList;

        public PermPagerAdapter(
                    List<DeviceTimers.Tag> tagList,
                    List<DeviceTimers.Group> groupList,
                    List<DeviceTimers.Device> deviceList
                ) {
            this.tagList = tagList;
            this.groupList = groupList;
            this.deviceList = deviceList;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Builds a fresh list for the page each time the pager asks; destroyItem removes it again,
         * so nothing is kept between visits.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(new PermListAdapter(position));
            container.addView(recyclerView, lp);
            return recyclerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private class PermViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameText;
            CheckBox checkBox;

            public PermViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            }
        }

        /**
         * Shows one of the three lists chosen by pageType, which equals the pager position; a type
         * outside 0 to 2 gives no rows.
         */
        private class PermListAdapter extends RecyclerView.Adapter {

            private int pageType = 0;

            PermListAdapter(int type) {
                pageType = type;
            }

            /**
             * Wraps the element at this position in a Target, or returns null for an empty list or
             * an unknown page type.
             */
            public Target getTarget(int position) {
                Target item = null;
                if (getItemCount() != 0) {
                    switch (pageType) {
                        case 0:
                            item = new Target(tagList.get(position));
                            break;
                        case 1:
                            item = new Target(groupList.get(position));
                            break;
                        case 2:
                            item = new Target(deviceList.get(position));
                            break;
                    }
                }
                return item;
            }

            @Override
            public int getItemCount() {
                int count = 0;
                switch (pageType) {
                    case 0:
                        count = tagList.size();
                        break;
                    case 1:
                        count = groupList.size();
                        break;
                    case 2:
                        count = deviceList.size();
                        break;
                }
                return count;
            }

            public PermViewHolder createRowHolder(ViewGroup view, int type) {
                LayoutInflater i = LayoutInflater.from(getContext());
                return new PermViewHolder(
                        i.inflate(R.layout.item_permission, view, false));
            }

            /**
             * Draws icon, name and checked state for one target and wires the checkbox to add or
             * remove that target in the request under the op key, naming the target list by
             * purpose. The checked state is read from selectedPerms by the target's UniId.
             */
            public void bindRow(PermViewHolder holder, int position) {
                Target item = getTarget(position);
                if (item != null) {
                    boolean isSelected = false;
                    UniId itemId = item.uniId();
                    // A holder lets the switch assign the list name after declaration while the
                    // listener captures a final reference; a null value, from an unknown page
                    // type, makes the listener do nothing.
                    ByteReader.StringRef purpose = new ByteReader.StringRef<>(null);
                    switch (pageType) {
                        case 0:
                            DeviceIconBinder.bindIcon(itemId, holder.iconView);
                            isSelected = selectedPerms.tags.contains(itemId);
                            purpose.value = "tags";
                            break;
                        case 1:
                            loadGroupIcon(itemId, holder.iconView);
                            isSelected = selectedPerms.groups.contains(itemId);
                            purpose.value = "groups";
                            break;
                        case 2:
                            loadDeviceIcon((DeviceTimers.Device) item.getSubject(), holder.iconView);
                            isSelected = selectedPerms.devices.contains(itemId);
                            purpose.value = "devices";
                            break;
                    }
                    holder.nameText.setText(item.name());
                    // Detach the listener of a recycled row before restoring the checked state
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(isSelected);
                    holder.checkBox.setOnCheckedChangeListener(
                            (buttonView, isChecked) -> {
                                if (purpose.value != null) {
                                    if (isChecked) {
                                        // The request's perms object does the edit; updateCounts
                                        // then re-reads selectedPerms, the target object the
                                        // request keeps under this key.
                                        joinRequest.perms.addPermission(
                                                "network.user.permission.op",
                                                itemId,
                                                (String) purpose.value);
                                    } else {
                                        joinRequest.perms.removeTarget(itemId, (String) purpose.value);
                                    }
                                    updateCounts();
                                }
                            }
                    );
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
                return createRowHolder(viewGroup, viewType);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index) {
                bindRow((PermViewHolder) holder, index);
            }
        }
    }
}
