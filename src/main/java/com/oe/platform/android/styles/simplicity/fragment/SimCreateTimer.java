/*
 * Starts the creation of a timer. Tapping the time row opens a dialog with three pickers for
 * hours, minutes and seconds, filled with the values 0 to 23, 0 to 59 and 0 to 59. Whenever any
 * picker changes, updateTime reads all three selections and writes them to the time label as
 * hour:minute:second. The back button returns to the previous page.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.PickerView;
import com.oe.platform.android.widget.TintImageView;

import java.util.ArrayList;

/**
 * 开始新建定时器页面
 */
public class SimCreateTimer extends BaseFragment {

    @BindView(R.id.ll_time)
    LinearLayout mLlTime;

    @BindView(R.id.ll_make)
    LinearLayout mLlMake;

    @BindView(R.id.ll_implement)
    LinearLayout mLlImplement;

    @BindView(R.id.tv_time)
    TextView mTvTime;

    @BindView(R.id.tv_make)
    TextView mTvMake;

    @BindView(R.id.tv_implement)
    TextView mTvImplement;

    @BindView(R.id.back)
    TintImageView mBack;

    @BindView(R.id.confirm)
    TintImageView mConfirm;

    @BindView(R.id.title)
    TextView mTitle;

    /**
     * Reads the current text of all three pickers, not just the one that changed, so the label
     * always shows the full combination. Values are not zero-padded, so hour 9, minute 5 and
     * second 30 give 9:5:30.
     */
    private void updateTime(PickerView hour, PickerView minute,
                            PickerView second) {
        StringBuilder sb = new StringBuilder();
        String selectedHour = hour.getSelectedText();
        String selectedMinute = minute.
                getSelectedText();
        String selectedSecond = second.
                getSelectedText();
        sb.append(selectedHour).append(":").append(selectedMinute).
                append(":").append(selectedSecond);
        mTvTime.setText(sb.toString());
    }


    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_create_timer, container, false);

        unbinder = bindViews(this, view);

        mBack.setOnClickListener(v -> goBack());
        // The label changes only after a picker fires its select listener; opening the dialog
        // alone leaves it as it was.
        mLlTime.setOnClickListener(
                v -> {
                    UiUtils.showDialog(getActivity(),
                            R.layout.dialog_timepicker, true,
                            (dialog, locateWindow) -> {
                                // The items are plain decimal strings, for example "0" to "23" for
                                // hours; these same strings end up in the label.
                                ArrayList<String> hours =
                                        new ArrayList<>(24);
                                for (int i = 0; i < 24; i++) {
                                    hours.add(i + "");
                                }
                                ArrayList<String> minutes =
                                        new ArrayList<>(60);
                                for (int i = 0; i < 60; i++) {
                                    minutes.add(i + "");
                                }
                                ArrayList<String> seconds =
                                        new ArrayList<>(60);
                                for (int i = 0; i < 60; i++) {
                                    seconds.add(i + "");
                                }
                                PickerView selectHour =
                                        (PickerView) locateWindow.findViewById(R.id.hour);
                                PickerView selectMinute = (PickerView) locateWindow.findViewById(R.id.minute);
                                PickerView selectSecond = (PickerView) locateWindow.findViewById(R.id.second);
                                selectHour.setData(hours);
                                selectMinute.setData(minutes);
                                selectSecond.setData(seconds);
                                // All three listeners call the same method, so the result does not
                                // depend on which picker changed.
                                selectHour.setOnSelectListener(s -> updateTime(selectHour, selectMinute, selectSecond));
                                selectMinute.setOnSelectListener((s) -> updateTime(selectHour, selectMinute, selectSecond));
                                selectSecond.setOnSelectListener((s) -> updateTime(selectHour, selectMinute, selectSecond));
                            });
                }
        );


        return (LinearLayout) view;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }
}
