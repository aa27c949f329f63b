/*
 * Shows and edits a single countdown timer on one device, which is found by the short id passed in
 * the fragment arguments. createContentView binds the views and wires three rows: a time picker
 * that sets duration, an action dialog (showCreateTimerDialog) that writes the timer's action and
 * sends it on dismissal, and a switch row that toggles the timer's enabled flag. It then calls
 * refreshTimerState, which reads the device's first timer entry in the background, stores its
 * delay and fire time in duration and endTime, and fills the views. timerHandler then ticks once a
 * second until endTime passes. duration, endTime and deviceId are shared by all of these paths.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.TimeUtil;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.ColorSeeker;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ColorUtils;
import com.ws.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <p> 本插件为定时器提供设置UI。
 */

@Deprecated
public class SimTimer extends BaseFragment {

    private static final String TAG = SimTimer.class.getSimpleName();
    /**
     * Chosen or loaded timer length in milliseconds. -1 means none yet; in that state the action
     * dialog cannot be opened and nothing is sent on dismissal.
     */
    private long duration = -1;
    /**
     * Wall-clock milliseconds at which the current timer fires. It starts at now, so nothing
     * counts down until refreshTimerState loads a real fire time.
     */
    private long endTime = System.currentTimeMillis();
    /**
     * Device short id from the "shortId" argument, or Integer.MAX_VALUE when that argument is
     * absent.
     */
    private int deviceId;
    /**
     * Drives the countdown. The no-argument Handler runs on the looper of the thread that builds
     * the fragment, so the view updates below run there even when the first message is posted from
     * background work.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While time remains, it shows the remainder and posts itself again in one second. For
            // example, with endTime about 2.5 s ahead it shows about 2.5 s, 1.5 s and 0.5 s. The
            // next tick finds the time passed, restores the full duration text and unchecks the
            // switch.
            long untilEnd = endTime - System.currentTimeMillis();
            if (untilEnd > 0) {
                tvTime.setText(TimeUtil.formatDuration(untilEnd));
                sendEmptyMessageDelayed(0, 1000);
            } else {
                tvTime.setText(TimeUtil.formatDuration(duration));
                aSwitch.setChecked(false);
            }
        }
    };

    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.ll_time)
    LinearLayout llTime;
    @BindView(R.id.tv_implement)
    TextView tvImplement;
    @BindView(R.id.ll_implement)
    LinearLayout llImplement;

    @BindView(R.id.switch_timer)
    Switch aSwitch;
    @BindView(R.id.rl_switch)
    RelativeLayout rlSwitch;

    /**
     * Small icon beside the action label, tinted with the action's color when the action has one.
     */
    @BindView(R.id.iv_fun)
    TintImageView ivFun;

    /**
     * Reads the device's timers off the UI thread and mirrors the first entry into the fields and
     * views. The views are captured as weak references, and each UI update skips a view that is no
     * longer reachable. When the device has no record, nothing is touched. When it has a record
     * but no entries, both rows prompt for setup and the switch row is disabled.
     */
    private void refreshTimerState() {
        WeakReference rlSwitchRef = new WeakReference<>(rlSwitch);
        WeakReference timeRef = new WeakReference<>(tvTime);
        WeakReference implementRef = new WeakReference<>(tvImplement);
        WeakReference funRef = new WeakReference<>(ivFun);
        WeakReference switchRef = new WeakReference<>(aSwitch);

        runInBackground(() -> {
            DeviceTimers.DeviceRunRecord record = network.findTimers(deviceId);

            if (record != null) {
                List<DeviceTimers.Entry> items = record.allEntries();

                if (items != null && !items.isEmpty()) {
                    if (rlSwitchRef.get() != null)
                        runOnUi(() -> ((RelativeLayout) rlSwitchRef.get()).setEnabled(true));
                    DeviceTimers.Entry entry = items.get(0);
                    // Only the first entry is used, both here and in the switch toggle.
                    duration = entry.getDelay();

                    endTime = entry.invokeUtc;

                    // Active means the fire time is still ahead. For example, invokeUtc 60 s from
                    // now gives true.
                    boolean enabled = System.currentTimeMillis() - endTime < 0;
                    runOnUi(() -> aSwitch.setChecked(enabled));
                    // Old ticks are dropped first so that repeated refreshes do not stack
                    // countdowns.
                    if (timerHandler != null)
                        timerHandler.removeCallbacksAndMessages(null);
                    // Counting starts only when the time is ahead and the entry itself is enabled.
                    // Otherwise the full duration is shown with the switch off.
                    if (enabled && entry.isEnabled && timerHandler != null){
                        timerHandler.sendEmptyMessageDelayed(0, 1000);
                    }else {
                        runOnUi(() -> {
                            if (timeRef.get() != null) {
                                ((TextView) timeRef.get()).setText(TimeUtil.formatDuration(duration));
                            }
                            if (switchRef.get() != null) {
                                ((Switch) switchRef.get()).setChecked(false);
                            }
                        });
                    }

                    // The label and icon follow the entry's remote action. A power action shows on
                    // or off with no icon; an RGBCW sequence is judged by its first node only.
                    ActContext.Action implement = entry.getRemoteConfig().getAction();
                    if (implement != null){
                        if (implement instanceof ActContext.PowerAction) {
                            runOnUi(() -> {
                                if (implementRef.get() != null) {
                                    ((TextView) implementRef.get()).setText(((ActContext.PowerAction) implement).params.state == 1 ? R.string.on : R.string.off);
                                }
                                if (funRef.get() != null) {
                                    ((TintImageView) funRef.get()).setVisibility(View.GONE);
                                }
                            });
                        }else if (implement instanceof ActContext.RGBCWContext) {

                            ArrayList<Message2.Wrapper.RgbcwProgram.RgbcwNode> nodes = ((ActContext.RGBCWContext) implement).sequence.nodes;

                            if (nodes != null && !nodes.isEmpty()){

                                Message2.Wrapper.RgbcwProgram.RgbcwNode node = nodes.get(0);

                                if (node.hasColor()){
                                    // The icon uses only the node's hue, at saturation 0.8 and
                                    // full brightness, so the tint ignores the stored saturation
                                    // and brightness.
                                    Util.UIColor uiColor = node.getColor();

                                    runOnUi(() -> {
                                        if (implementRef.get() != null) {
                                            ((TextView) implementRef.get()).setText(R.string.color_light);
                                        }
                                        if (funRef.get() != null) {
                                            ((TintImageView) funRef.get()).setVisibility(View.VISIBLE);
                                        }
                                        if (funRef.get() != null) {
                                            ((TintImageView) funRef.get()).setTintColor(new Util.UIColor(uiColor.getHue(), 0.8d, 1d).toColor());
                                        }
                                    });
                                }else if (node.hasCoolWarm()){

                                    runOnUi(() -> {
                                        if (implementRef.get() != null) {
                                            ((TextView) implementRef.get()).setText(R.string.cool_warm_light);
                                        }
                                        if (funRef.get() != null) {
                                            ((TintImageView) funRef.get()).setVisibility(View.VISIBLE);
                                        }
                                        if (funRef.get() != null) {
                                            // Warmth becomes the alpha of a fixed amber, floored
                                            // at 0.15. Temp 0.5 gives alpha 127; temp 0.05 is
                                            // raised to 0.15 and gives alpha 38.
                                            double warm = node.getCoolWarm().temp;
                                            warm = warm > 0.15 ? warm : 0.15;
                                            ((TintImageView) funRef.get()).setTintColor(ColorUtils.argb((int) (warm * 255), 0xff, 0xab, 0x71));
                                        }
                                    });
                                }
                            }
                        }
                    }
                }else {
                    // A record without entries means no timer is configured yet.
                    runOnUi(() -> {
                        if (timeRef.get() != null) {
                            ((TextView) timeRef.get()).setText(R.string.click_to_set);
                        }
                        if (implementRef.get() != null) {
                            ((TextView) implementRef.get()).setText(R.string.click_to_set);
                        }
                        if (rlSwitchRef.get() != null)
                            ((RelativeLayout) rlSwitchRef.get()).setEnabled(false);
                    });
                }
            }
        });
    }

    /**
     * Opens the action dialog for the device's timer. Choosing a row only updates the dialog and
     * the fragment's labels. The choice is written and sent when the dialog is dismissed, and only
     * if a row was picked and a duration exists. The choice and slider state live in one-element
     * arrays because the lambdas may only capture effectively final locals.
     */
    private void showCreateTimerDialog() {
        UiUtils.showDialog(App.activity, R.layout.dialog_create_timer, (dialog, view) -> {

            // Without a network id for the device, setup stops before any listener is attached.
            UniId uniId = NetworkDialogs.getUniIdOf(deviceId);

            if (uniId == null){
                UiUtils.showToast(R.string.internal_error, false);
                return;
            }

            if(view == null) dialog.dismiss();

            TextView tvFunction = ((TextView)view.findViewById(R.id.tv_function));
            TintImageView ivFunIcon = ((TintImageView)view.findViewById(R.id.iv_function));
            LinearLayout llToTurnOn = ((LinearLayout)view.findViewById(R.id.ll_on));
            LinearLayout llToTurnOff = ((LinearLayout)view.findViewById(R.id.ll_off));
            LinearLayout llToRgb = ((LinearLayout)view.findViewById(R.id.ll_rgb));
            LinearLayout llToCw = ((LinearLayout)view.findViewById(R.id.ll_cw));
            LinearLayout llRgbSeekers = ((LinearLayout)view.findViewById(R.id.ll_rgb_seeker));
            LinearLayout llCwSeekers = ((LinearLayout)view.findViewById(R.id.ll_cw_seeker));
            TintImageView ivFunOn = ((TintImageView)view.findViewById(R.id.iv_on));
            TintImageView ivFunOff = ((TintImageView)view.findViewById(R.id.iv_off));
            TintImageView ivFunRgb = ((TintImageView)view.findViewById(R.id.iv_rgb));
            TintImageView ivFunCw = ((TintImageView)view.findViewById(R.id.iv_cw));
            ColorSeeker skRgb = ((ColorSeeker)view.findViewById(R.id.sk_rgb));
            ColorSeeker skRgbBrt = ((ColorSeeker)view.findViewById(R.id.sk_brt));
            ColorSeeker skCw = ((ColorSeeker)view.findViewById(R.id.sk_cw));
            ColorSeeker skCwBrt = ((ColorSeeker)view.findViewById(R.id.sk_brt_below));

            // The order matches the funType codes (0 on, 1 off, 2 RGB, 3 cool/warm), so
            // icons[funType[0]] highlights the chosen row.
            TintImageView icons[] = new TintImageView[]{ivFunOn, ivFunOff, ivFunRgb, ivFunCw};

            // -1 means nothing has been chosen yet; in that case the dismiss listener does
            // nothing.
            int funType[] = new int[]{-1};

            // Shared by all four rows. It greys every icon, then uses the clicked view's id to
            // pick the code, label and slider group to show. Any unknown id falls through to on.
            View.OnClickListener functionSwitcher = v -> {
                for (TintImageView icon : icons) {
                    icon.setTint(false);
                    icon.setImageResource(R.drawable.green_circle_gray);
                }
                int txtResId;
                boolean showIcon = true;
                boolean showRgbSeeker = false;
                boolean showCwSeeker = false;
                switch (v.getId()) {
                    case R.id.ll_rgb:
                        txtResId = R.string.color_light;
                        funType[0] = 2;
                        showRgbSeeker = true;
                        showCwSeeker = false;

                        // Re-applies each slider's current position when its group is shown.
                        skRgb.setValue(skRgb.getProgress(), false);
                        skRgbBrt.setValue(skRgbBrt.getProgress(), false);

                        break;
                    case R.id.ll_cw:
                        txtResId = R.string.cool_warm_light;
                        funType[0] = 3;
                        showRgbSeeker = false;
                        showCwSeeker = true;

                        skCw.setValue(skCw.getProgress(), false);
                        skCwBrt.setValue(skCwBrt.getProgress(), false);

                        break;
                    case R.id.ll_off:
                        txtResId = R.string.off;
                        funType[0] = 1;
                        showIcon = false;
                        showRgbSeeker = false;
                        showCwSeeker = false;
                        // On and off carry no color, so the fragment's function icon is hidden.
                        ivFun.setVisibility(View.GONE);
                        break;
                    case R.id.ll_on:
                    default:
                        txtResId = R.string.on;
                        funType[0] = 0;
                        showIcon = false;
                        showRgbSeeker = false;
                        showCwSeeker = false;
                        ivFun.setVisibility(View.GONE);
                        break;
                }
                tvFunction.setText(txtResId);

                // The fragment's own action label changes as soon as a row is chosen, before
                // anything is sent.
                tvImplement.setText(txtResId);

                icons[funType[0]].setTint(true);
                icons[funType[0]].setImageResource(R.drawable.timer_selected);
                ivFunIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                llRgbSeekers.setVisibility(showRgbSeeker ? View.VISIBLE : View.GONE);
                llCwSeekers.setVisibility(showCwSeeker ? View.VISIBLE : View.GONE);
            };

            llToTurnOn.setOnClickListener(functionSwitcher);
            llToTurnOff.setOnClickListener(functionSwitcher);
            llToRgb.setOnClickListener(functionSwitcher);
            llToCw.setOnClickListener(functionSwitcher);

            // These defaults apply if a group is never slid: hue 0 at full saturation and
            // brightness, cool/warm 0, brightness 1.
            Util.UIColor color [] = new Util.UIColor[]{new Util.UIColor(0d, 1d, 1d)};
            float cw[] = new float[]{0f};
            float brt[] = new float[]{1f};

            skRgb.setOnSeekListener(new ColorSeeker.OnSeekListener() {
                        @Override
                        public int onSeek(float v, boolean fromUser) {
                            // Maps the slider to a hue with full saturation and brightness, and
                            // previews it in both icons.
                            color[0] = new Util.UIColor(v, 1d, 1d);
                            int c = color[0].toColor();
                            ivFunIcon.setTintColor(c);
                            ivFun.setTintColor(c);
                            ivFun.setVisibility(View.VISIBLE);
                            return c;
                        }

                        @Override
                        public void onSeekStart() {

                        }

                        @Override
                        public void onSeekEnd() {

                        }
                    });

            skCw.setOnSeekListener(new ColorSeeker.OnSeekListener() {
                @Override
                public int onSeek(float v, boolean fromUser) {

                    cw[0] = v;
                    // The slider value is inverted into the amber alpha and floored at 0.15. For
                    // example, v 0.2 gives 0.8 and alpha 204; v 0.9 gives 0.1, which is raised to
                    // 0.15 and gives alpha 38. cw[0] keeps the raw v.
                    double tv = 1 - v;
                    tv = tv > 0.15 ? tv : 0.15;
                    int amdColor = ColorUtils.argb((int) (tv * 255), 0xff, 0xab, 0x71);
                    ivFunIcon.setTintColor(amdColor);
                    ivFun.setTintColor(amdColor);
                    ivFun.setVisibility(View.VISIBLE);
                    return amdColor;
                }

                @Override
                public void onSeekStart() {

                }

                @Override
                public void onSeekEnd() {

                }
            });

            // One listener serves both brightness sliders, so either slider writes brt[0]. It
            // returns a black overlay whose alpha is (1 - brightness), floored at 0.15, times 170.
            // Brightness 1 gives alpha 25; brightness 0 gives 170.
            ColorSeeker.OnSeekListener amdListener = new ColorSeeker.OnSeekListener() {

                @Override
                public int onSeek(float v, boolean fromUser) {
                    brt[0] = v;
                    float amd = 1 - brt[0];
                    amd = amd > 0.15f ? amd : 0.15f;
                    return ColorUtils.argb((int) (amd * 170), 0,0,0);
                }

                @Override
                public void onSeekStart() {

                }

                @Override
                public void onSeekEnd() {

                }
            };

            skRgbBrt.setOnSeekListener(amdListener);
            skCwBrt.setOnSeekListener(amdListener);

            // Any dismissal applies the last chosen row. The listener fetches the record again and
            // uses the primary entry if there is one, otherwise entry 0. Whether a primary entry
            // existed decides between a modify and an add transaction.
            dialog.setOnDismissListener(dOnDismiss -> {
                if (funType[0] == -1) return;

                DeviceTimers.DeviceRunRecord record = getNetwork().findTimers(deviceId);

                if (record == null){
                    UiUtils.showToast(R.string.confirm_device_support_timer, false);
                    return;
                }
                DeviceTimers.Entry entry = record.primaryEntry();

                boolean hasEntry = entry != null;

                if (!hasEntry) {
                    entry = record.entryOf(0);
                }

                DeviceTimers.RemoteNetworkConfig config = (DeviceTimers.RemoteNetworkConfig) entry.getExt();

                switch (funType[0]) {
                    case 0:
                    case 1:
                        // Codes 0 and 1 share one on/off type, which is true only for 0.
                        config.actDesc = new DeviceTimers.ConfigKeyBase.OnOffType(funType[0] == 0);
                        break;

                    case 2:
                        config.actDesc = new DeviceTimers.ConfigKeyBase.RgbcwType(new ActContext.RGBCWContext(color[0]));
                        break;

                    case 3:
                        // Cool/warm stores the raw slider value and the brightness together.
                        config.actDesc = new DeviceTimers.ConfigKeyBase.RgbcwType(new ActContext.RGBCWContext(new Util.ColorAlpha(cw[0], brt[0])));
                        break;
                }

                // Without a duration, the action is set on the entry locally but nothing is sent.
                if (duration != -1) {
                    // The entry is rescheduled from its duration and enabled before sending. On
                    // success, the fragment's switch is checked.
                    entry.scheduleAfter(duration);
                    entry.isEnabled = true;
                    NetTrans trans = hasEntry ? new NetTrans.TransTimerModi(uniId, (DeviceTimers.TimerItem) entry) : new NetTrans.TransTimerAdd(uniId, (DeviceTimers.TimerItem) entry);
                    trans.setCallback((k, s, md) -> {
                        if (s == 0) {
                            UiUtils.showToast(R.string.operate_success, false);
                            runOnUi(() -> aSwitch.setChecked(true));
                        } else {
                            UiUtils.showToast(R.string.operate_failed, false);
                        }
                    });

                    sendTrans(trans);
                }
            });
        });
    }

    /**
     * Builds the screen and wires its three rows. If no network can be obtained, it shows error
     * code 1004 and returns the bare view with no listeners and no refresh.
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.frag_sim_timer, container, false);

        unbinder = bindViews(this, view);

        deviceId = getArguments().getInt("shortId", Integer.MAX_VALUE);

        if (network == null) network = getNetwork();

        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return view;
        }

        llTime.setOnClickListener(v -> UiUtils.showDialog(getActivity(), R.layout.dialog_pick_time, true, (dialog,  window)->{
            NumberPicker npHour = window.findViewById(R.id.hour);
            NumberPicker npMinute = window.findViewById(R.id.minute);
            NumberPicker npSecond = window.findViewById(R.id.second);


            // These ranges cap the picker at 23:59:59.
            npHour.setMaxValue(23);
            npHour.setMinValue(0);

            npMinute.setMaxValue(59);
            npMinute.setMinValue(0);

            npSecond.setMaxValue(59);
            npSecond.setMinValue(0);

            // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
            // values change by scrolling only.
            npHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            npMinute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            npSecond.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            window.findViewById(R.id.tv_cancel).setOnClickListener(view12 -> dialog.dismiss());

            window.findViewById(R.id.tv_confirm).setOnClickListener(view1 -> {
                // Milliseconds in int arithmetic. The largest pick, 23:59:59, gives 86,399,000,
                // well inside int range; for example, 1:02:03 gives 3,723,000.
                duration =  npHour.getValue() * 60 * 60 * 1000 +  npMinute.getValue() * 60 * 1000 + npSecond.getValue() * 1000;


                tvTime.setText(TimeUtil.formatDuration(duration));
                dialog.dismiss();
            });
        }));

        // Actions can only be picked after a duration is set, and only for a device that reports a
        // timer record.
        llImplement.setOnClickListener(v -> {
            if (duration == -1) {
                UiUtils.showToast(R.string.set_time_first, false);
                return;
            }

            if (network.findTimers(deviceId) != null) showCreateTimerDialog();
        });

        rlSwitch.setEnabled(true);
        // Toggles the first timer's enabled flag. The row is disabled while the request runs. It
        // is re-enabled when the device has no record, or when the send completes, whatever the
        // status.
        rlSwitch.setOnClickListener(v -> {
            rlSwitch.setEnabled(false);

            WeakReference rlSwitchRef = new WeakReference<>(rlSwitch);
            WeakReference switchRef = new WeakReference<>(aSwitch);

            runInBackground(() -> {
                DeviceTimers.DeviceRunRecord record = getNetwork().findTimers(deviceId);
                if (record == null) {
                    RelativeLayout row = ((RelativeLayout)rlSwitchRef.get());
                    if (row != null) runOnUi(() -> row.setEnabled(true));
                    return;
                }
                List<DeviceTimers.Entry> items =  record.allEntries();
                if (items == null || items.isEmpty()) return;
                DeviceTimers.Entry timer = items.get(0);

                Switch sw = ((Switch)switchRef.get());

                if (sw != null) {
                    // The new state is the opposite of what the switch shows. The entry is
                    // rescheduled with its own delay before the modify is sent, and success
                    // re-reads the timer through refreshTimerState.
                    timer.isEnabled = !sw.isChecked();
                    timer.scheduleAfter(timer.getDelay());

                    UniId uniId = NetworkDialogs.getUniIdOf(deviceId);

                    if (uniId == null) {
                        UiUtils.showToast(R.string.internal_error, false);
                        return;
                    }

                    NetTrans trans = new NetTrans.TransTimerModi(uniId, (DeviceTimers.TimerItem) timer);

                    trans.setCallback((k,s,md) -> {
                        if (s == 0) {
                            UiUtils.showToast(R.string.operate_success, false);
                            refreshTimerState();
                        } else {
                            UiUtils.showToast(R.string.operate_failed, false);
                        }
                        RelativeLayout r = ((RelativeLayout)rlSwitchRef.get());
                        if (r != null) runOnUi(() -> r.setEnabled(true));
                    });

                    sendTrans(trans);
                }
            });
        });

        // Fills the views from the device's current timer.
        refreshTimerState();

        return view;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    public void onRelease() {
        // Pending countdown ticks are dropped before the base release so that no tick updates
        // views after release.
        timerHandler.removeCallbacksAndMessages(null);
        super.onRelease();
    }
}
