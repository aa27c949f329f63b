/*
 * Shows the details of one device, picked by the "shortId" argument: its name, brand and light
 * type, plus the on/off action of its first timer with either a live countdown or its delay.
 * createContentView binds the views and wires clicks that open GreenConfirmFragment or
 * GreenCreateTimer for the same id. It loads the light type from ProductStore on a TaskScheduler
 * task, then fills the UI through runOnUi. Choosing a type in the dialog updates the label and
 * saves the config on another background task. While the fire time is in the future, a Handler
 * refreshes the countdown each second, and onRelease drops its pending messages.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.ProductStore;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.TimeUtil;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.LightType;
import com.ws.up.frame.network.DeviceTimers.Entry;
import com.ws.up.frame.network.DeviceTimers.RemoteNetworkConfig;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.TaskScheduler;

import java.util.List;

//设备的自定义结界面
public class GreenAboutDevice extends GreenBaseFragment {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_device_name)
    TextView mTvDeviceName;
    @BindView(R.id.tv_device_type)
    TextView mTvDeviceType;
    @BindView(R.id.tv_task)
    TextView mTvTask;
    @BindView(R.id.tv_time)
    TextView mTvtime;
    @BindView(R.id.ll_device_name)
    LinearLayout mLlDeviceName;
    @BindView(R.id.tv_brand_name)
    TextView mTvBrandName;
    @BindView(R.id.rv_timer)
    RecyclerView mRvTimer;// 定时器列表
    @BindView(R.id.ll_create_new)
    LinearLayout mLlCreateNew;// 创建新定时器
    @BindView(R.id.ll_timer)
    LinearLayout mLlTimer; //定时器UI

    @BindView(R.id.lay_product_type)
    LinearLayout mLlProdType;

    /**
     * Short id read from the arguments; every fragment this screen opens gets it under the
     * "shortId" key.
     */
    private int deviceId;
    /**
     * Created only when the first timer's fire time is still ahead, so it stays null otherwise;
     * onRelease checks for that.
     */
    private  Handler timerHandler;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_green_about, container, false);
        this.unbinder = bindViews(this, root);

        mIvBack.setOnClickListener(v -> GreenAboutDevice.this.goBack());

        Bundle args = getArguments();
        // When isInvalid rejects the arguments, an empty LinearLayout is returned in place of the
        // inflated root, and none of the listeners below are attached.
        if (isInvalid(args)) {
            return new LinearLayout(getActivity());
        }

        // Bundle.getInt returns 0 when the key is absent.
        deviceId  = args.getInt("shortId");
        mTvTitle.setText(NetworkDialogs.getNameOf(deviceId));
        mTvDeviceName.setText(NetworkDialogs.getNameOf(deviceId));
        mLlDeviceName.setOnClickListener((View v) -> {
                    Bundle args1 = new Bundle();
                    args1.putBoolean("isGroup", false);
                    args1.putInt("shortId", deviceId);
                    startFragment(GreenConfirmFragment.class, args1);
                    });

        // Opens the timer editor in create mode; this row is visible only when the device has no
        // timers.
        mLlCreateNew.setOnClickListener((View v) -> {
                Bundle args12 = new Bundle();
                args12.putInt("shortId", deviceId);
                args12.putBoolean("isNew", true);
                startFragment(GreenCreateTimer.class, args12);
                });

        // Opens the same editor with isNew false, for the timer panel shown when timers exist.
        mLlTimer.setOnClickListener((View v) -> {
                Bundle args13 = new Bundle();
                args13.putInt("shortId", deviceId);
                args13.putBoolean("isNew", false);
                startFragment(GreenCreateTimer.class, args13);
                });

        // Only the first entry is ever shown; the list is checked for null and empty below.
        List<Entry> timers = network.findTimers(deviceId).allEntries();

        long fireTime;
        if (timers != null && !timers.isEmpty()) {
            // Assumes the first entry's extension is a RemoteNetworkConfig whose action is a
            // PowerAction; any other type throws ClassCastException.
            RemoteNetworkConfig firstTimer = (RemoteNetworkConfig) timers.get(0).getExt();

            //动作，开关
            ActContext.PowerAction action = (ActContext.PowerAction) firstTimer.getAction();
                // A state of 1 shows "on"; every other value shows "off".
                if (action.params.state == 1) {
                    mTvTask.setText(R.string.on);
                } else {
                    mTvTask.setText(R.string.off);
                }

            //时间，
            boolean isTimer;
            long now = System.currentTimeMillis();
            fireTime = timers.get(0).invokeUtc;
            // Example: with fireTime 90000 ms after now, the label shows formatDuration(90000) and
            // a countdown starts; a fire time at or before now shows the entry's delay and no
            // countdown.
            if (fireTime <= now) {
                isTimer = false;
            } else {
                isTimer = true;
            }


           if(isTimer){
               mTvtime.setText(TimeUtil.formatDuration(fireTime - now));
           } else {
               mTvtime.setText(TimeUtil.formatDuration(timers.get(0).getDelay()));
           }

            //倒计时刷新
           if(isTimer){
               // A Handler built with no Looper uses the looper of the current thread, here the UI
               // thread. It captures fireTime, which is assigned once, and the timers list.
               timerHandler =  new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each tick works out the time left from the clock instead of counting
                        // down, so late messages do not add drift. It posts itself again after
                        // 1000 ms until the time runs out, then shows the delay and clears its
                        // queue.
                        if(fireTime - System.currentTimeMillis() > 0)
                        {
                            mTvtime.setText(TimeUtil.formatDuration(fireTime - System.currentTimeMillis()));
                            sendEmptyMessageDelayed(0,1000);
                        } else {
                            mTvtime.setText(TimeUtil.formatDuration(timers.get(0).getDelay()));
                            this.removeCallbacksAndMessages(null);
                        }
                    }
                };
                // The first tick comes one second after the initial text set above.
                timerHandler.sendEmptyMessageDelayed(0,1000);
           }


            // The timer panel and the create row are exclusive: one is shown and the other hidden.
            mLlCreateNew.setVisibility(View.GONE);
            mLlTimer.setVisibility(View.VISIBLE);
        } else {
            mLlCreateNew.setVisibility(View.VISIBLE);
            mLlTimer.setVisibility(View.GONE);
        }

        Device device = NetworkDialogs.getDeviceByShortId(deviceId);

        if(AppConfig.hasBrand())
        {
            // When the device is unknown, the brand lookup gets a null id.
            mTvBrandName.setText(AppConfig.getBrandName(device != null ? device.devId : null));
        }

        if (device!=null){
            // The ProductStore read runs off the UI thread; views are touched only inside runOnUi.
            TaskScheduler.getInstance().submit(() -> {
                UniId hostId = getNetwork().getNetId();
                UniId devId = device.devId;
                ProductStore.ProductConfig config = ProductStore.getInstance().configs.getConfig(hostId, devId);
                // With no stored config the type defaults to lightRgbcw; that default is saved
                // only once the user picks a type.
                if (config == null) {
                    config = new ProductStore.ProductConfig();
                    config.type = LightType.lightRgbcw;
                }

                // Copied into an effectively final local for the lambdas; each selection mutates
                // and re-saves this same object.
                ProductStore.ProductConfig finalConfig = config;
                runOnUi(() -> {
                    //类型改变
                    mLlProdType.setVisibility(View.VISIBLE);
                    mTvDeviceType.setText(getModeName(finalConfig.type));
                    mLlProdType.setOnClickListener((View v) -> {
                        UiUtils.showDialog(getActivity(), R.layout.dialog_select_control, (dialog, window) -> {
                            View.OnClickListener selectListener = v1 -> {dialog.dismiss();
                                // Stays lightRgbcw if the clicked view's id matches none of the
                                // cases.
                                int type = LightType.lightRgbcw;
                                switch (v1.getId())
                                {
                                    case R.id.ll_rgbcw:
                                        type = LightType.lightRgbcw;

                                        break;
                                    case R.id.ll_rgb:
                                        type = LightType.lightRgb;
                                        break;
                                    case R.id.ll_rgbw:
                                        type = LightType.lightRgbw;
                                        break;
                                    case R.id.ll_cw:
                                        type = LightType.lightCw;
                                        break;
                                    case R.id.ll_w:
                                        type = LightType.lightW;
                                        break;
                                }

                                // The label below updates at once, without waiting for the
                                // background save, whose result is not checked.
                                finalConfig.type = type;
                                TaskScheduler.getInstance().submit(() -> ProductStore.getInstance().configs.saveConfig(hostId, devId, finalConfig));

                                mTvDeviceType.setText(getModeName(finalConfig.type));

                            };
                            // All five rows share one listener, so their ids must match the switch
                            // cases above.
                            window.findViewById(R.id.ll_rgbcw).setOnClickListener(selectListener);

                            window.findViewById(R.id.ll_rgb).setOnClickListener(selectListener);
                            window.findViewById(R.id.ll_rgbw).setOnClickListener(selectListener);
                            window.findViewById(R.id.ll_cw).setOnClickListener(selectListener);
                            window.findViewById(R.id.ll_w).setOnClickListener(selectListener);
                                }
                            );
                        });
                });//UI

            });
        }

        return (LinearLayout) root;
    }

    /**
     * The five known light types map to string resources; any other type falls back to
     * DeviceCatalog.nameOf.
     */
    String getModeName(int type)
    {
        String modeName = "";
        if (type == LightType.lightRgbcw) {modeName = ToastHelper.getString(R.string.rgbcw);}
        else if (type == LightType.lightRgb) {modeName=ToastHelper.getString(R.string.rgb);}
        else if (type == LightType.lightRgbw) {modeName = ToastHelper.getString(R.string.rgbw);}
        else if (type == LightType.lightCw) {modeName = ToastHelper.getString(R.string.wy);}
        else if (type == LightType.lightW) {modeName = ToastHelper.getString(R.string.w);}
        else {modeName = DeviceCatalog.nameOf(type);}
        return modeName;
    }

    @Override
    public void onRelease() {
        // Clearing every message and callback stops further ticks from writing to views after
        // release.
        super.onRelease();
        if(timerHandler != null)
        {
            timerHandler.removeCallbacksAndMessages(null);
        }
    }
}
