/*
 * Builds the "more" screen: the account header, the current network name and user count, entries
 * for system news and monitoring, and a list of function shortcuts. If getNetwork yields no
 * network, it returns the bare layout with nothing wired. The header opens account details or the
 * login screen, based on the login state and user id at tap time. The network row, the monitor row
 * and every shortcut are started for a result with requestCode. Shortcuts come from the "modules"
 * string-list argument, and each name is mapped through functionItems to an icon, a label and a
 * fragment class, which opens with "showTitle" set.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.MoreItem;
import com.oe.platform.android.util.NetworkDialogs;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.api.Account;

import java.util.ArrayList;

public class MoreFragment extends BaseFragment {
    private static final String TAG = MoreFragment.class.getSimpleName();

    private ImageView avatar;
    private TextView nameText;
    private TextView loginTip;
    private LinearLayout netLayout;
    private TextView netText;
    private LinearLayout userLayout;
    private TextView userText;
    private LinearLayout newsLayout;
    private LinearLayout monitorLayout;
    private TextView monitorText;
    private RelativeLayout titleBar;
    private FunctionAdapter functionAdapter;
    /**
     * Keyed by the same module names as ModuleSettingFragment's map; a name missing here makes
     * binding read a null item.
     */
    private ArrayMap<String, MoreItem> functionItems = new ArrayMap<>();

    /**
     * Shared by every startFragmentForResult call in this class.
     */
    private int requestCode = 80;


    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_more, container, false);
        // The inherited network field is fetched only when it is not already set.
        if (network == null) {
            network = getNetwork();
        }

        if (network == null) {
            return rootView;
        }
        avatar = (ImageView) rootView.findViewById(R.id.iv_avatar);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        loginTip = (TextView) rootView.findViewById(R.id.tv_login_tip);
        netLayout = (LinearLayout) rootView.findViewById(R.id.ll_net);
        netText = (TextView) rootView.findViewById(R.id.tv_net);
        userLayout = (LinearLayout) rootView.findViewById(R.id.ll_user);
        userText = (TextView) rootView.findViewById(R.id.tv_user);
        newsLayout = (LinearLayout) rootView.findViewById(R.id.ll_system_news);
        monitorLayout = (LinearLayout) rootView.findViewById(R.id.ll_monitor);
        monitorText = (TextView) rootView.findViewById(R.id.tv_monitor);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_account);
        Account account = Account.getInstance();
        // When the user is logged out, the name keeps the layout's default text and the login tip
        // stays visible.
        if (account.isLoggedIn()) {
            nameText.setText(account.userName);
            loginTip.setVisibility(View.GONE);
        }
        titleBar.setOnClickListener((View v) -> {
            // Evaluated at tap time, so a login made after view creation is seen. A logged-in user
            // whose id equals the fixed string is sent to the login screen, the same as a
            // logged-out user.
            if (account.isLoggedIn() && !"00000000-7F00-0000-0000-000100000000".equals(account.getUserId())) {
                startFragment(AccountDetailFragment.class);
            } else {
                startFragment(SimLoginFragment.class);
            }
        });

        netText.setText(network.getNetworkName());
        netLayout.setOnClickListener((View v) -> startFragmentForResult(NetlistFragment.class, null, requestCode));
        userLayout.setOnClickListener((View v) -> startFragment(NetUserFragment.class));

        // The count is set once from the user listing; if ensureAdmin(false) passes, it is read
        // again and set through runOnUi.
        userText.setText("" + network.listUsers().size());

        if (NetworkDialogs.ensureAdmin(false)) {
                int userCount = network.listUsers().size();
                runOnUi(() -> userText.setText("" + userCount));
        }

        newsLayout.setOnClickListener((View v) -> startFragment(SimSystemMsgFragment.class));
        monitorLayout.setOnClickListener((View v) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("shortId", 0);
            bundle.putBoolean("isGroup", true);
            startFragmentForResult(MonitorCenterFragment.class, bundle, requestCode);
        });

        // Filled once per fragment instance, so a recreated view reuses the same map.
        if (functionItems.isEmpty()) {
            functionItems.put("recent", new MoreItem(R.drawable.sim_more_ic_recent, R.string.recent, RecentCacheFragment.class));
            functionItems.put("device", new MoreItem(R.drawable.sim_more_ic_device, R.string.devices, DeviceListFragment.class));
            functionItems.put("group", new MoreItem(R.drawable.sim_more_ic_group, R.string.groups, GroupAddFragment.class));
            functionItems.put("setting", new MoreItem(R.drawable.sim_more_ic_setting, R.string.settings, SimSettingFragment.class));
            functionItems.put("scene", new MoreItem(R.drawable.sim_more_ic_scene, R.string.scene, SceneListFragment.class));
            functionItems.put("room", new MoreItem(R.drawable.sim_more_ic_room, R.string.room, SimRoomFragment.class));
            functionItems.put("timer", new MoreItem(R.drawable.sim_timer_pressed, R.string.timer, RepeatedTimerFragment.class));
            functionItems.put("information", new MoreItem(R.drawable.sim_information_pressed, R.string.information, SimInformationFragment.class));
            functionItems.put("store", new MoreItem(R.drawable.sim_store_pressed, R.string.store, ShopBrowserFragment.class));
            functionItems.put("bbs", new MoreItem(R.drawable.bbs_pressed, R.string.oe_bbs, BbsFragment.class));
        }

        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> moduleNames = args.getStringArrayList("modules");
            // The shortcut list is set up only when "modules" is present and non-empty; otherwise
            // the RecyclerView gets no adapter.
            if (moduleNames != null && !moduleNames.isEmpty()) {
                RecyclerView functionList = (RecyclerView) rootView.findViewById(R.id.rv_fun);
                // The adapter is created once and reused on later view creations, so it keeps the
                // names list it was first given.
                if (functionAdapter == null) {
                    functionAdapter = new FunctionAdapter(moduleNames);
                }
                functionList.setAdapter(functionAdapter);
                functionList.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        return rootView;
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    private class FunctionAdapter extends RecyclerView.Adapter {

        private final ArrayList<String> names;

        FunctionAdapter(ArrayList<String> moduleNames) {
            names = moduleNames;
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        public FunctionViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_sim_more, parent, false);
            return new FunctionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((FunctionViewHolder) holder, position);
        }

        public void bindViewHolder(FunctionViewHolder holder, int position) {
            // A name that is not in functionItems yields null here.
            MoreItem moreItem = functionItems.get(names.get(position));
            holder.icon.setImageResource(moreItem.icon);
            holder.nameText.setText(moreItem.text);

            // One listener is shared by the row and its arrow, so tapping either opens the same
            // fragment with the same request code.
            View.OnClickListener onClickListener = v -> {
                Bundle bundle = new Bundle();
                bundle.putBoolean("showTitle", true);
                startFragmentForResult(moreItem.clazz, bundle, requestCode);
            };
            holder.itemView.setOnClickListener(onClickListener);
            holder.arrow.setOnClickListener(onClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private class FunctionViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView arrow;
        TextView nameText;
        FunctionViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            arrow = (ImageView) view.findViewById(R.id.iv_arrow);
            nameText = (TextView) view.findViewById(R.id.tv_fun);
        }
    }
}
