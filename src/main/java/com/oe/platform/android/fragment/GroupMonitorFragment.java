/*
 * Shows one status type's readings for the members of a group, split into a counted list and a
 * not-counted list, with a running total. createContentView reads the group's shortId and a type
 * from the arguments, then on a background thread walks the group's member map, reads each
 * member's status entry of that type and fills statisticsList, notStatisticsList and
 * totalConsumption. Back on the UI thread it writes the tab counts and the total and attaches
 * GroupMonitorAdapter, which shows whichever list the showStatistics flag selects. Clicking a tab
 * header sets that flag and moves the underline to that tab.
 */
package com.oe.platform.android.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.utils.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class GroupMonitorFragment extends BaseFragment2 {
    private static final String TAG = GroupMonitorFragment.class.getSimpleName();

    private RelativeLayout titleLayout;

    private TintImageView backButton;
    private TextView titleText;//標題

    private TextView consumptionText;

    //兩個部分 統計的 不能統計的
    private LinearLayout statisticsLayout;
    private TextView statisticsText;
    private View statisticsLine;

    private LinearLayout notStatisticsLayout;
    private TextView notStatisticsText;
    private View notStatisticsLine;

    private RecyclerView targetList;

    private DeviceTimers.Group group;    //组

    /**
     * Stays -1 without arguments; with arguments but no "shortId" key, getInt gives 0.
     */
    private int shortId=-1;

    /**
     * Status entry type to read; 81 when absent, and only 81 shows the total layout and the
     * power-statistic title, while any other value shows the temperature title.
     */
    private int type;               //點擊進入的類型

    /**
     * Sum of the counted members' values; because it is a long, each += of a double drops the
     * fraction, so 0 plus 12.7 gives 12 and then 12 plus 3.5 gives 15.
     */
    private long totalConsumption = 0;//累加的用電量

    /**
     * True shows the counted list, false the not-counted list.
     */
    private boolean showStatistics = true;//下面默認顯示統計的

    /**
     * Filled on the background thread in createContentView and read by the adapter on the UI
     * thread; members with value -1 go only into notStatisticsList.
     */
    private ArrayList<GroupStat> statisticsList = new ArrayList<>();
    private ArrayList<GroupStat> notStatisticsList = new ArrayList<>();

    private GroupMonitorAdapter targetAdapter;

    private LinearLayout totalLayout;//總用電量

    private void bindViews(LinearLayout root) {
        titleLayout = (RelativeLayout) root.findViewById(R.id.rl_title);

        backButton = (TintImageView) root.findViewById(R.id.iv_back);
        titleText = (TextView) root.findViewById(R.id.tv_title);//標題

        consumptionText = (TextView) root.findViewById(R.id.tv_consumption);

        statisticsLayout = (LinearLayout) root.findViewById(R.id.ll_statistics);
        statisticsText = (TextView) root.findViewById(R.id.tv_statistics);
        statisticsLine = root.findViewById(R.id.v_statistics);

        notStatisticsLayout = (LinearLayout) root.findViewById(R.id.ll_not_statistics);
        notStatisticsText = (TextView) root.findViewById(R.id.tv_not_statistics);
        notStatisticsLine = root.findViewById(R.id.v_not_statistics);

        targetList = (RecyclerView) root.findViewById(R.id.rv_target);

        totalLayout = (LinearLayout) root.findViewById(R.id.ll_total);
    }

    @Override
    protected LinearLayout createContentView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_group_monitor, container, false);
        bindViews(root);//綁定控件

        backButton.setOnClickListener( (View v) -> {
            goBack();
        });

        // Only a real switch flips the flag and redraws, but the underline is set on every click,
        // so the same handler also draws the initial state.
        statisticsLayout.setOnClickListener( (View v) -> {
            if (!showStatistics) {
                showStatistics = !showStatistics;
                // The adapter is null until the background load finishes, including during the
                // initial callOnClick below.
                if(targetAdapter != null)
                    targetAdapter.notifyDataSetChanged();
            }
            notStatisticsLine.setVisibility(View.INVISIBLE);
            statisticsLine.setVisibility(View.VISIBLE);
            statisticsLine.setBackgroundColor(ThemeColors.getAccentColor());
        });

        notStatisticsLayout.setOnClickListener( (View v) -> {
            if (showStatistics) {
                showStatistics = !showStatistics;
                if(targetAdapter != null)
                    targetAdapter.notifyDataSetChanged();
            }
            notStatisticsLine.setVisibility(View.VISIBLE);
            statisticsLine.setVisibility(View.INVISIBLE);
            notStatisticsLine.setBackgroundColor(ThemeColors.getAccentColor());
        });

        // Runs the default tab's click handler so its underline and accent colour show before any
        // data arrives.
        if (showStatistics)
            statisticsLayout.callOnClick();
        else
            notStatisticsLayout.callOnClick();

        /*
         *提取參數
         */
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortId = bundle.getInt("shortId");//獲取組標識
            type = bundle.getInt("type", 81);//獲取點擊類型
        }

        totalLayout.setVisibility((type == 81) ? View.VISIBLE : View.GONE);
        titleText.setText((type == 81) ? R.string.power_statistic : R.string.temp_statistic);

        //提取組名稱與組下設備
        if (network == null) {
            network = getNetwork();
        }
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return root;
        }
        runInBackground(() -> {
            // Both lists are cleared first, so they only hold the members found in this pass.
            statisticsList.clear();
            notStatisticsList.clear();
            group = network.findGroup(shortId);//組miaoshu
            // Members come from the group map keyed by the group's UniId; a null or empty map
            // leaves both lists empty and the total at 0.
            List<DeviceTimers.GroupMap> groupMaps = network.getGroupMaps(network.getUniIdByShortId(shortId));
            if(groupMaps != null && !groupMaps.isEmpty()) {
                for (DeviceTimers.GroupMap rel : groupMaps) {
                    BaseDevice device = network.getDeviceActorById(rel.devId);
                    DeviceTimers.Device devInfo = network.findDeviceByUniId(rel.devId);
                    // A member with info but no device actor is listed as not counted with -1; a
                    // member with no info goes into neither list.
                    if (device == null || devInfo == null) {
                        if (devInfo != null)
                            notStatisticsList.add(new GroupStat(devInfo, -1));
                        // continue: a missing device or info skips only that member, and the scan
                        // goes on with later members.
                        continue;
                    }
                    // Only a LongTlv entry of the requested type is counted; a missing entry or
                    // another TLV class puts the device in the not-counted list.
                    Message2.TlvBase data = device.getStatus().getEntry(type);
                    if (data != null && data instanceof Message2.LongTlv) {
                        Message2.LongTlv value = (Message2.LongTlv)data;
                        //归类
                        double uiValue = TagInfo.Companion.getUIValue(type, value.value);
                        totalConsumption += uiValue;
                        statisticsList.add(new GroupStat(devInfo, (int)uiValue));
                    } else
                        notStatisticsList.add(new GroupStat(devInfo, -1));// 不参与统计
                }
            }
            runOnUi(() -> {
                // Tab labels carry the list sizes, e.g. three counted devices give the label text
                // followed by "(3)".
                statisticsText.setText(getString(R.string.counted_device) + "(" + statisticsList.size() + ")");
                notStatisticsText.setText(getString(R.string.not_counted_device) + "(" + notStatisticsList.size() + ")");

                // The adapter is created only after both lists are complete, so its first count
                // and binds see full lists.
                targetAdapter = new GroupMonitorAdapter();
                targetList.setAdapter(targetAdapter);
                targetList.setLayoutManager(new LinearLayoutManager(getContext()));

                // Shows the summed total followed by the unit string for the type.
                consumptionText.setText(totalConsumption + getString(NetworkDialogs.getUnitString(type)));

                TaskScheduler.getWorker().cancel(refreshTask);
            });
        });

        CoreData.getInstance().networkEventListeners.add(networkListener);

        return root;
    }

    @Override
    public void onRelease() {
        // Pairs with the add in createContentView.
        CoreData.getInstance().networkEventListeners.remove(networkListener);

        TaskScheduler.getWorker().cancel(refreshTask);

        super.onRelease();
    }

    @Override
    protected ViewGroup createContentView() {
        // Depends on bindViews having run in the inflating createContentView, since titleLayout is
        // only assigned there.
        titleLayout.setTag(true);
        return titleLayout;
    }

    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {

        @Override
        public void onDeviceChanged(GlobalNetwork network, DeviceTimers.Device device, int category) {
        }
    };

    private int index = 0;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (index >= statisticsList.size() + notStatisticsList.size()) {
                TaskScheduler.getWorker().cancel(this);
            } else {
                final boolean transFromNot = index < statisticsList.size();
                GroupStat devStat = (transFromNot ? statisticsList : notStatisticsList).get(index);

                BaseDevice device = network.getDeviceActorById(devStat.device.devId);
                if (device == null) {
                    GroupMonitorFragment.this.index++;
                } else {
                    DeviceTimers.ProtocolMessage curStatus = device.fetchStatus(true);

                    Message2.TlvBase data = curStatus.getEntry(type);
                    if (data == null || !(data instanceof Message2.LongTlv)) {
                        GroupMonitorFragment.this.index ++;
                        return;
                    }
                    final long power = ((Message2.LongTlv) data).value;
                    final boolean isStatisticsChange = !transFromNot;//為真 则是把未统计的放到统计list

                    if (transFromNot) {
                        GroupMonitorFragment.this.totalConsumption -= devStat.value;
                    } else {
                        statisticsList.add(devStat);
                        notStatisticsList.remove(devStat);
                    }

                    totalConsumption += power;
                    devStat.value = power;

                    runOnUi(() -> {
                        statisticsText.setText(totalConsumption + "");   //list统计总数
                        if(isStatisticsChange) {
                            if (targetAdapter != null)
                                targetAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };


    /**
     * 目標列表
     */
    public class GroupMonitorAdapter extends android.support.v7.widget.RecyclerView.Adapter {

        private GroupStat getItem(int position) {
            // Items come from the list the current tab selects, so getItemCount and getItem always
            // read the same list.
            return showStatistics ? statisticsList.get(position) : notStatisticsList.get(position);
        }

        @Override
        public int getItemCount() {
            return showStatistics ? statisticsList.size() : notStatisticsList.size();
        }

        @Override
        public long getItemId(int position) {
            GroupStat devStat = getItem(position);
            // Rows are identified by the device's unique key.
            return devStat.device.getUniqueKey();
        }

        public class GroupMonitorViewHolder extends RecyclerView.ViewHolder {
            ImageView icon; //图标
            TextView statistics;//统计的值
            TextView name;//标题

            public GroupMonitorViewHolder(View itemView) {
                super(itemView);
                this.icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                this.name = (TextView) itemView.findViewById(R.id.tv_name);
                this.statistics = (TextView) itemView.findViewById(R.id.tv_statistics);
            }
        }

        public GroupMonitorViewHolder createMonitorHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_group_monitor, parent, false);
            GroupMonitorViewHolder holder = new GroupMonitorViewHolder(rootView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMonitorHolder((GroupMonitorViewHolder)holder, position);
        }

        public void bindMonitorHolder(final GroupMonitorViewHolder holder, final int position) {
            GroupStat devStat = getItem(position);

            //icon
            loadDeviceIcon(devStat.device, holder.icon);
            holder.icon.setSelected(true);
            //stat
            holder.statistics.setText((devStat.value < 0) ? getString((R.string.not_counted)) : ((devStat.value) + getString(NetworkDialogs.getUnitString(type))));   //list统计总数
            //设备
            holder.name.setText(devStat.device.name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMonitorHolder(parent, viewType);
        }

    }

    /**
     * Pairs a member's Device with its value, where -1 marks a member that is not counted.
     */
    class GroupStat {
        public DeviceTimers.Device device;
        public long value;
        public GroupStat(DeviceTimers.Device device, long value) {
            this.device = device;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by devId alone, so list remove and contains match any GroupStat for the
            // same device whatever its value; the receiver's device and devId must be non-null.
            return (obj != null && obj instanceof GroupStat &&
                    ((GroupStat)obj).device.devId.equals(this.device.devId));
        }
    }
}
