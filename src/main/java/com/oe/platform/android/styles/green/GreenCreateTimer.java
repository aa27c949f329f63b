/*
 * Sets a one-shot delayed on/off timer for a single device, identified by the "shortId" argument.
 * Three pickers give hours, minutes and seconds, and each change recomputes durationMillis. A
 * dialog picks on or off and sets isConfigured. The confirm button then builds a TimerItem from
 * the device's timer record and sends either an add or a modify, depending on the "isNew"
 * argument.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.PickerView;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetTrans;

import java.util.ArrayList;
import java.util.List;

public class GreenCreateTimer extends GreenBaseFragment {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_confirm)
    ImageView mIvConfirm;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;
    @BindView(R.id.iv_task_icon)
    ImageView mIvTaskIcon;
    @BindView(R.id.tv_task)
    TextView mTvTask;
    @BindView(R.id.ll_function)
    LinearLayout mLlFunction;
    @BindView(R.id.tv_click_to_set)
    TextView mTvClickToSet;
    @BindView(R.id.ll_execute)
    LinearLayout mLlExecute;
    @BindView(R.id.hour)
    PickerView mHour;
    @BindView(R.id.minute)
    PickerView mMinute;
    @BindView(R.id.second)
    PickerView mSecond;

    /**
     * False until on or off has been picked in the dialog. Until then, confirm only shows a toast
     * asking for an operation.
     */
    private boolean isConfigured;
    private long durationMillis;
    private boolean isOn;

    /**
     * Sums the picker labels in milliseconds. Example: 01:01:01 gives 3,600,000 + 60,000 + 1,000 =
     * 3,661,000. The largest value, 23:59:59, is 86,399,000, which still fits in an int.
     */
    private void updateDuration(PickerView hour, PickerView minute, PickerView second) {
        durationMillis = Integer.valueOf(hour.getSelectedText()) * 60 * 60 * 1000 + Integer.valueOf(minute.getSelectedText()) * 60 * 1000 + Integer.valueOf(second.getSelectedText()) * 1000;
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_green_create_timer, container, false);
        unbinder = bindViews(this, contentView);

        mIvBack.setOnClickListener(v -> goBack());

        // Labels are zero-padded to two digits ("00" to "23") so that updateDuration can parse
        // them back with Integer.valueOf.
        List<String> hours = new ArrayList<>(24);
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hours.add("0" + i);
            } else {
                hours.add(i + "");
            }
        }

        List<String> minutes = new ArrayList<>(60);
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minutes.add("0" + i);
            } else {
                minutes.add(i + "");
            }
        }

        List<String> seconds = new ArrayList<>(60);
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                seconds.add("0" + i);
            } else {
                seconds.add(i + "");
            }
        }

        mHour.setData(hours);
        mMinute.setData(minutes);
        mSecond.setData(seconds);

        mHour.setOnSelectListener(text -> updateDuration(mHour, mMinute, mSecond));

        mMinute.setOnSelectListener(text -> updateDuration(mHour, mMinute, mSecond));

        mSecond.setOnSelectListener(text -> updateDuration(mHour, mMinute, mSecond));


        // The pickers start at 01:01:01, and that is the duration a save sends until one is moved.
        mHour.setSelected(1);
        mMinute.setSelected(1);
        mSecond.setSelected(1);
        updateDuration(mHour, mMinute, mSecond);

        // When isInvalid reports the arguments unusable, a new LinearLayout with no children is
        // returned in place of the inflated view. In that case no confirm or execute handlers are
        // set.
        if (isInvalid(getArguments())) {
            contentView = new LinearLayout(getActivity());
        } else {

            // A missing "shortId" key reads as 0. A missing "isNew" key means modify, not add.
            final int shortId = getArguments().getInt("shortId");
            final boolean isNew = getArguments().getBoolean("isNew", false);
            mTvTitle.setText(NetworkDialogs.getNameOf(shortId));

            mIvConfirm.setOnClickListener(v -> {
                if (isConfigured) {
                    // The button is disabled while the request is built and sent. Only a failed
                    // result re-enables it.
                    mIvConfirm.setEnabled(false);
                    DeviceTimers.DeviceRunRecord netInfo = network.findTimers(shortId);
                    if (netInfo == null) {
                        UiUtils.showToast(getString(R.string.confirm_device_support_timer), 0);
                    } else {
                        // The timer comes from the device's record with argument 0. It is then
                        // enabled and scheduled durationMillis from now, and its action is set to
                        // the chosen on/off state.
                        DeviceTimers.TimerItem newTimer = netInfo.createTimer(0);
                        // A modify goes to the timer the device page shows (its first one).
                        if (!isNew && !netInfo.allEntries().isEmpty()) newTimer.timerId = netInfo.allEntries().get(0).timerId;
                        newTimer.isEnabled = true;
                        newTimer.scheduleAfter(durationMillis);
                        ((DeviceTimers.RemoteNetworkConfig) newTimer.getExt()).actDesc = new DeviceTimers.ConfigKeyBase.OnOffType(isOn);

                        DeviceTimers.Device device = NetworkDialogs.getDeviceByShortId(shortId);
                        // If no device matches shortId, nothing is sent.
                        if (device != null) {
                            NetTrans op;
                            if (isNew) {
                                op = new NetTrans.TransTimerAdd(device.devId, newTimer);
                            } else {
                                op = new NetTrans.TransTimerModi(device.devId, newTimer);
                            }
                            op.setCallback((transOp, resultCode, result) -> {
                                if (resultCode == 0) {
                                    UiUtils.showToast(R.string.operate_success, 0);
                                    goBack();
                                } else {
                                    // On failure the toast shows the failure text followed by a
                                    // colon and the result.
                                    UiUtils.showToast(getResources().getString(R.string.operate_failed) + ":" + result, 0);
                                    runOnUi(() -> {
                                        mIvConfirm.setEnabled(true);
                                    });
                                }
                            });
                            sendTrans(op);
                        }
                    }
                } else {
                    UiUtils.showToast(R.string.choose_operate, 0);
                }
            });

            mLlExecute.setOnClickListener(v -> UiUtils.showDialog(getActivity(), R.layout.dialog_edit_scene_item, (dialog, view) -> {
                final TextView tvFunction = (TextView) view.findViewById(R.id.tv_function);
                final LinearLayout llOn = (LinearLayout) view.findViewById(R.id.ll_on);
                final LinearLayout llOff = (LinearLayout) view.findViewById(R.id.ll_off);
                final ImageView ivOn = (ImageView) view.findViewById(R.id.iv_select_on);
                final ImageView ivOff = (ImageView) view.findViewById(R.id.iv_select_off);

                // Reuses the task shown on the page to preselect the dialog. An empty task shows
                // the not-set label.
                String task = mTvTask.getText().toString().trim();
                if (!TextUtils.isEmpty(task)) {
                    tvFunction.setText(task);
                    if (getResources().getString(R.string.on).equals(task)) {
                        llOn.callOnClick();
                    } else {
                        llOff.callOnClick();
                    }
                } else {
                    tvFunction.setText(getResources().getString(R.string.not_set));
                }

                llOn.setOnClickListener(v1 -> {
                    tvFunction.setText(R.string.on);
                    isOn = true;
                    isConfigured = true;
                    ivOn.setImageResource(R.drawable.green_circle_selected);
                    ivOff.setImageResource(R.drawable.green_circle_gray);
                    dialog.dismiss();
                });
                llOff.setOnClickListener(v1 -> {
                    tvFunction.setText(R.string.off);
                    isOn = false;
                    isConfigured = true;
                    ivOff.setImageResource(R.drawable.green_circle_selected);
                    ivOn.setImageResource(R.drawable.green_circle_gray);
                    dialog.dismiss();
                });

                dialog.setOnDismissListener(d -> {
                    // The page row is updated only after a choice has been made, so closing the
                    // dialog without a choice leaves the click-to-set prompt in place.
                    if (isConfigured) {
                        mTvTask.setText(isOn ? R.string.on : R.string.off);
                        mLlFunction.setVisibility(View.VISIBLE);
                        mTvClickToSet.setVisibility(View.INVISIBLE);
                    }

                });
            }));
        }

        return contentView;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }
}
