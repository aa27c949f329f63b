/*
 * Shows the timers of one device. The device is looked up on the current network from the
 * "shortId" argument, wrapped in a Timer, shown through TimerAdapter, and a query for its timers
 * is sent to the TimerManager singleton. Results arrive asynchronously at a listener added in
 * createContentView and removed in onRelease. Each callback first checks that the event is for
 * this fragment's device, then changes the Timer's item list on the UI thread and refreshes the
 * adapter. A loading overlay covers the list until a successful query result; when a query fails
 * it becomes an error message with a retry button.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Timer;
import com.oe.platform.android.manager.TimerManager;
import com.oe.platform.android.styles.sim.adapters.TimerAdapter;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.wang.avi.AVLoadingIndicatorView;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;

public class SimTimerFragment extends BaseFragment {
    private static final String TAG = SimTimerFragment.class.getSimpleName();

    private RelativeLayout loadLayout;
    private AVLoadingIndicatorView loadingView;
    private LinearLayout errorLayout;
    private TextView errorText;
    private TextView retryText;
    private RecyclerView recycler;
    private TimerAdapter adapter;
    private Timer timer;
    /**
     * Configuration of the shown device; isCurrentDevice compares incoming events against it with
     * equals.
     */
    private DeviceTimers.Device device = null;
    private TimerManager service;

    /**
     * Resets the overlay to the loading state and sends another query; no query is sent when no
     * Timer exists.
     */
    private void reloadTimer() {
        loadLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        if(this.timer != null){
            this.service.queryTimers(this.timer.boundDevice);
        }
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_inner_timer, container, false);
        recycler = (RecyclerView) layout.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        loadLayout = (RelativeLayout)layout.findViewById(R.id.rl_load);
        errorLayout = (LinearLayout)loadLayout.findViewById(R.id.ll_error);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView)layout.findViewById(R.id.tv_error);
        retryText = (TextView)layout.findViewById(R.id.tv_try);
        // mutate() keeps the tint on this button's background only.
        Drawable tryBack = retryText.getBackground().mutate();
        DrawableCompat.setTint(tryBack, ThemeColors.getThemeColor());
        retryText.setBackground(tryBack);
        retryText.setOnClickListener(p -> reloadTimer());
        loadingView = (AVLoadingIndicatorView)layout.findViewById(R.id.loading);
        recycler = layout.findViewById(R.id.recycler);
        service = TimerManager.getInstance();
        service.addListener(listener);
        loadingView.setIndicatorColor(ThemeColors.getThemeColor());
        loadingView.setVisibility(View.VISIBLE);
        // Uses the base class's network field and calls getNetwork only when that field is unset.
        if(network == null){
            network = getNetwork();
        }
        if (network == null) {
            // With no network, the fragment shows a toast with an error code and sends no query;
            // the loading indicator stays visible.
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
        } else {
            if (device == null) {
                // -1 marks a missing argument; the lookup runs only when no device is set yet.
                int shortId = getArguments().getInt("shortId", -1);
                if (shortId != -1) device = network.findDevice(shortId);
            }
            // If no device is found, the list stays empty and nothing is queried.
            if (device != null) {
                this.timer = new Timer(device, network);
                showTimer(this.timer);
                this.service.queryTimers(this.timer.boundDevice);
            }
        }
        return layout;
    }

    public void showTimer(Timer timer) {
        // The adapter is created once and reused; later calls only swap in the given Timer.
        if (adapter == null) {
            adapter = new TimerAdapter(this);
            adapter.setBackgroundColor(Color.WHITE);
            // Whenever the adapter calls this listener, the overlay returns to the loading state
            // and any earlier error is hidden.
            adapter.setListener(p -> {
                loadLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            });
        }
        recycler.setAdapter(adapter);
        adapter.setTimer(timer);
    }

    private TimerManager.TimerListener listener = new TimerManager.TimerListenerAdapter() {

        // True only for a non-null device whose config is non-null and equal to this fragment's
        // device.
        private boolean isCurrentDevice(BaseDevice device) {
            if (device != null) {
                DeviceTimers.Device conf = device.getConf();
                if (conf != null && conf.equals(SimTimerFragment.this.device))
                    return true;
            }
            return false;
        }

        private void updateTimerItem(boolean add,BaseDevice device, TimerManager.TimerItemInfo item, int status, String msg){
            if(isCurrentDevice(device)){
                runOnUi(()->{
                    Timer t = timer;
                    Timer.Item timerItem = new Timer.Item(item);
                    // Items are matched with indexOf, so Timer.Item.equals on a fresh wrapper of
                    // the incoming info decides the match.
                    int idx = t.items.indexOf(timerItem);
                    // For an add, a failed status is ignored, and a new item is appended. An item
                    // already in the list falls through to the in-place update below.
                    if (add){
                        if(status != 0) return;
                        else if(idx==-1) {
                            t.items.add(timerItem);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }else if(idx==-1) return;
                    Timer.Item timerItem1 = t.items.get(idx);
                    // Clears the setting flag and stores the latest info the manager reported.
                    timerItem1.setting = false;
                    timerItem1.timerItem = item;
                    adapter.notifyDataSetChanged();
                    // Only failed updates show the message; failed adds already returned above.
                    if(!add&&status!=0){
                        UiUtils.showToast(""+msg,true);
                    }
                });
            }
        }

        @Override
        public void onQueryResult(TimerManager.TimerQueryResult result) {
            super.onQueryResult(result);
            // Results that are null, silent or for another device change nothing here.
            if(result!=null&&!result.silent&&isCurrentDevice((result.device))){
                Runnable runnable=()->{
                    runOnUi(()->{
                        loadingView.setVisibility(View.GONE);
                        timer.applyResult(result);
                        // applyResult runs first so that timer.error holds the text for this
                        // result.
                        if(result.code != 0){
                            loadLayout.setVisibility(View.VISIBLE);
                            errorText.setText(timer.error);
                            errorLayout.setVisibility(View.VISIBLE);
                        }else{
                            loadLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    });
                };
                if(result.delayed) runOnUiDelayed(runnable,1000);//多个查询返回,防止连续刷新
                else runnable.run();//成功,失败立即刷新
            }
        }

        @Override
        public void onItemAdded(BaseDevice device, TimerManager.TimerItemInfo item, int status, String msg) {
            updateTimerItem(true,device,item,status,msg);
        }

        // The add argument is ignored; this callback is always handled as an update.
        @Override
        public void onItemUpdated(boolean add, BaseDevice device, TimerManager.TimerItemInfo item, int status, String msg) {
            updateTimerItem(false,device,item,status,msg);
        }

        @Override
        public void onItemRemoved(BaseDevice device, TimerManager.TimerItemInfo item, int status, String msg) {
            // Returns early when no Timer has been built yet or the event is for another device.
            if(timer==null||!isCurrentDevice(device))return;
            runOnUi(()-> {
                Timer t = timer;
                Timer.Item timerItem = new Timer.Item(item);
                int idx = t.items.indexOf(timerItem);
                if (idx != -1){
                    // Success removes the item; failure keeps it and clears its setting flag.
                    if(status==0)
                        t.items.remove(idx);
                    else {
                        t.items.get(idx).setting = false;
                    }
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public boolean showsTitle() {
        return true;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }


    @Override
    public void onRelease() {
        // Removes the listener added in createContentView so that events stop reaching this
        // fragment after release.
        service.removeListener(listener);
        super.onRelease();
    }
}
