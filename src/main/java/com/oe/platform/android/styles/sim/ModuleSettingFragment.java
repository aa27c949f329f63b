/*
 * Lets the user reorder the app's modules by dragging rows in a list. The order is loaded from
 * AppConfig.getModules() into moduleKeys, and each key is resolved through moduleItems to a
 * MoreItem with an icon, a label and a target fragment. ModuleAdapter draws one row per key. A
 * drag detected by ItemDragTouchListener is started through the shared ItemTouchHelper, and
 * ItemDragCallback reports each move to onItemMove, which reorders moduleKeys in place. saveConfig
 * then stores the key order as JSON in a preference. When the screen was opened with "fromMain"
 * set, back navigation opens the main screen instead of going back.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.entity.MoreItem;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.peldebex.widget.recycler.ItemDragCallback;
import com.peldebex.widget.recycler.ItemDragTouchListener;
import com.ws.api.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ModuleSettingFragment extends BaseFragment2 implements ItemDragCallback.OnDragListener {

    private RelativeLayout titleBar;
    private ModuleAdapter moduleAdapter;
    /**
     * Holds the current module order; it is replaced from AppConfig.getModules() on each view
     * creation, rearranged by drags and serialized by saveConfig.
     */
    private List<String> moduleKeys = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;
    private Gson gson = new Gson();
    /**
     * Chooses between opening SimMainFragment and the normal back behaviour, both for the back
     * icon and for onBackPressed.
     */
    private boolean fromMain = false;
    /**
     * Maps each module key to its icon, label and target fragment class.
     */
    private HashMap<String, MoreItem> moduleItems = new HashMap<>();

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_module_setting, container, false);

        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        TintImageView backButton = (TintImageView) rootView.findViewById(R.id.iv_back);
        RecyclerView moduleList = (RecyclerView) rootView.findViewById(R.id.rv_modules);

        // Arguments are optional here; when there are none, fromMain stays false.
        if (getArguments() != null) {
            fromMain = getArguments().getBoolean("fromMain", false);
        }

        backButton.setOnClickListener((View v) -> {
            if (fromMain) {
                startFragment(SimMainFragment.class, null, false, true, false);
            } else {
                goBack();
            }
        });

        // Filled once per instance; keys here must match the strings in AppConfig.getModules(),
        // or binding gets a null item and throws.
        if (moduleItems.isEmpty()) {
            moduleItems.put("recent", new MoreItem(R.drawable.sim_more_ic_recent, R.string.recent, RecentCacheFragment.class));
            moduleItems.put("device", new MoreItem(R.drawable.sim_more_ic_device, R.string.devices, DeviceListFragment.class));
            moduleItems.put("group", new MoreItem(R.drawable.sim_more_ic_group, R.string.groups, GroupAddFragment.class));
            moduleItems.put("setting", new MoreItem(R.drawable.sim_more_ic_setting, R.string.settings, SimSettingFragment.class));
            moduleItems.put("scene", new MoreItem(R.drawable.sim_more_ic_scene, R.string.scene, SceneListFragment.class));
            moduleItems.put("room", new MoreItem(R.drawable.sim_more_ic_room, R.string.room, SimRoomFragment.class));
            moduleItems.put("timer", new MoreItem(R.drawable.sim_timer_pressed, R.string.timer, RepeatedTimerFragment.class));
            moduleItems.put("information", new MoreItem(R.drawable.sim_information_pressed, R.string.information, SimInformationFragment.class));
            moduleItems.put("store", new MoreItem(R.drawable.sim_store_pressed, R.string.store, ShopBrowserFragment.class));
            moduleItems.put("bbs", new MoreItem(R.drawable.bbs_pressed, R.string.oe_bbs, BbsFragment.class));
        }

        moduleKeys = AppConfig.getModules();
        moduleAdapter = new ModuleAdapter();
        moduleList.setAdapter(moduleAdapter);
        moduleList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The touch listener below starts drags through this same helper, so the helper must be
        // assigned and attached before any touch reaches that listener.
        itemTouchHelper = new ItemTouchHelper(new ItemDragCallback(moduleAdapter).setOnDragListener(this));
        itemTouchHelper.attachToRecyclerView(moduleList);

        // Drags begin only through this listener's startDrag call.
        moduleList.addOnItemTouchListener(new ItemDragTouchListener(moduleList) {
            @Override
            public void onItemDrag(android.support.v7.widget.RecyclerView.ViewHolder vh) {
                itemTouchHelper.startDrag(vh);
            }
        });

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // When fromMain is set, the press is consumed (true) after navigating to the main screen;
        // otherwise the base class decides the result.
        boolean result = true;
        if (fromMain) {
            startFragment(SimMainFragment.class, null, false, true, false);
        } else {
            result = super.onBackPressed();
        }

        return result;
    }

    @Override
    protected ViewGroup createContentView() {
        titleBar.setTag(true);
        return titleBar;
    }

    @Override
    public void saveConfig() {
        // Clears a static flag that SimSettingFragment owns, so the change is visible to every
        // user of that class.
        SimSettingFragment.defaultStyle = false;
        moduleAdapter.notifyDataSetChanged();

        // Example: with the order recent, device, setting, the stored value is the JSON array
        // ["recent","device","setting"], saved under "mdconfig" together with the account contact.
        UiUtils.putPref("mdconfig", Account.getInstance().getContact(), gson.toJson(moduleKeys));
    }

    private class ModuleAdapter extends RecyclerView.Adapter implements ItemDragCallback.ItemMoveListener {

        @Override
        public int getItemCount() {
            return moduleKeys.size();
        }

        @Override
        public long getItemId(int position) {
            // For positions inside the list, the id is the key's hashCode, so a row's id follows
            // its module rather than its position.
            long result;
            if (position > moduleKeys.size()) {
                result = position;
            } else {
                String moduleKey = moduleKeys.get(position);
                result = moduleKey.hashCode();
            }

            return result;
        }

        public ModuleViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_module, parent, false);
            return new ModuleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ModuleViewHolder) holder, position);
        }

        public void bindViewHolder(ModuleViewHolder holder, int position) {
            // Looks the item up by the key at this position, so each row reflects the current
            // order in moduleKeys.
            MoreItem moreItem = moduleItems.get(moduleKeys.get(position));
            holder.name.setText(moreItem.text);
            holder.icon.setImageResource(moreItem.icon);
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            int position;
            if (fromPosition < toPosition) {
                for (position = fromPosition; position < toPosition; position++) {
                    Collections.swap(moduleKeys, position, position + 1);
                }
            } else {
                for (position = fromPosition; position > toPosition; position--) {
                    Collections.swap(moduleKeys, position, position - 1);
                }
            }
            // Reports a single move, so the RecyclerView animates that one row instead of
            // rebinding every row.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDismiss(int position) {

        }
    }

    private class ModuleViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        android.widget.ImageView icon;
        android.widget.TextView name;

        public ModuleViewHolder(View itemView) {
            super(itemView);
            icon = (android.widget.ImageView) itemView.findViewById(R.id.iv_icon);
            name = (android.widget.TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
