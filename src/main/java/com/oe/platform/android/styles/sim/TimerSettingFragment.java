/*
 * Edits one device timer schedule. Hour and minute wheels, a date-or-weekly dialog and a colour
 * picker fill the Message2.Wrapper.Schedule held in timerSetting, and save sends it through
 * TimerManager. The object in Global's pending slot chooses the mode: a Timer creates a new entry
 * at a free position, while a TimerManager.TimerItemInfo edits a copy of an existing schedule.
 * During a save a non-cancelable loading dialog is shown. The listener added in createContentView
 * matches the result against pendingTask, closes that dialog, and either goes back on error code 0
 * or shows the error text. The listener is removed on pause.
 */
package com.oe.platform.android.styles.sim;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.dialog.ColorPicker;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.entity.Timer;
import com.oe.platform.android.listener.SimpleTextWatcher;
import com.oe.platform.android.manager.TimerManager;
import com.oe.platform.android.styles.sim.adapters.CommonTargetAdapter;
import com.oe.platform.android.styles.sim.adapters.TargetHolder;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimerSettingFragment extends BaseFragment2 implements View.OnClickListener {
    private static final String TAG = TimerSettingFragment.class.getSimpleName();
    private LinearLayout titleLayout;
    private TintImageView backIcon;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private LinearLayout dateLayout;
    private TextView dateText;
    private View line;
    private LinearLayout objectLayout;
    private TextView objectText;
    private LinearLayout executeLayout;
    private TextView funText;
    private TintImageView funIcon;
    private TextView saveText;
    private Dialog pickDateDialog;
    /**
     * Day chosen in the date dialog; the month is zero-based, as DatePicker reports it.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private ColorPicker functionDialog;
    private AlertDialog deviceDialog;
    /**
     * mode holds one of these values. It stays -1 when no known pending object was found, and save
     * then just goes back.
     */
    private final int MODE_SCENE = 0;
    private final int MODE_TIMER = 1;
    private final int MODE_OTHER = 2;
    /**
     * These mirror the wheels through their change listener; fillTimeSetting reads these fields,
     * not the pickers.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Null until the device dialog is first opened, then filled in the background with simple-type
     * devices. filteredCountries is the subset the list shows.
     */
    private List<DeviceTimers.Device> allCountries = null;//设备信息集合
    private List<DeviceTimers.Device> filteredCountries = new ArrayList<>();//过滤后的设备信息集合
    private DeviceTimers.Device selectedCountry = null;//选中的设备
    private LoadingDialog savingDialog;
    /**
     * The item being saved. Results for any other item are ignored, compared with equals.
     */
    private TimerManager.TimerItemInfo pendingTask = null;
    private int mode = -1;
    private Timer timer = null;
    private BaseDevice device;
    /**
     * The schedule being edited. When editing an existing task this is replaced by a copy, so the
     * original is untouched until save assigns it back.
     */
    private Message2.Wrapper.Schedule timerSetting = new Message2.Wrapper.Schedule();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Day for a one-shot alarm. Its hours, minutes and seconds are overwritten by fillTimeSetting.
     */
    private Date selectedDate = null;
    private TimerManager manager = TimerManager.getInstance();
    private TimerManager.TimerListener listener = new TimerManager.TimerListenerAdapter() {
        @Override
        public void onTimerResult(BaseDevice device, TimerManager.TimerItemInfo timerItemInfo, int errorCode, String errorMessage) {
            if (timerItemInfo == null || !timerItemInfo.equals(pendingTask)) return;
            // Dismissal is posted to the UI thread. setCancelable(true) is called first, undoing
            // the false set in showSavingDialog.
            if (savingDialog != null && savingDialog.isShowing()) {
                runOnUi(() -> {
                    savingDialog.setCancelable(true);
                    savingDialog.dismiss();
                });
            }
            // Code 0 closes the screen. Any other code only shows the message, so the user stays
            // on the screen and can try again.
            if (errorCode == 0) {
                runOnUi(() -> {
                    goBack();
                });
            } else {
                showToast(errorMessage);
            }

        }
    };

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_timer_setting, container, false);
        titleLayout = layout.findViewById(R.id.ll_title);
        backIcon = layout.findViewById(R.id.iv_back);
        hourPicker = layout.findViewById(R.id.picker_hour);
        minutePicker = layout.findViewById(R.id.picker_minute);
        dateLayout = layout.findViewById(R.id.ll_date);
        dateText = layout.findViewById(R.id.tv_date);
        line = layout.findViewById(R.id.line);
        objectLayout = layout.findViewById(R.id.ll_let);
        objectText = layout.findViewById(R.id.tv_object);
        executeLayout = layout.findViewById(R.id.ll_execute);
        funText = layout.findViewById(R.id.tv_fun);
        funIcon = layout.findViewById(R.id.iv_fun);
        saveText = layout.findViewById(R.id.tv_save);

        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);

        // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
        // values change only by scrolling.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //设置hour选择器格式
        NumberPicker.Formatter formatter = value -> "" + (value < 10 ? "0" : "") + value;
        hourPicker.setFormatter(formatter);
        minutePicker.setFormatter(formatter);
        // Wheels start at the current time unless an edited task overrides them below.
        Date now = new Date();
        hour = now.getHours();
        hourPicker.setValue(hour);
        minute = now.getMinutes();
        minutePicker.setValue(minute);
        //设置小时、分钟滚轮的值变化监听
        NumberPicker.OnValueChangeListener valueChangeListener = (pickerSelected, oldVal, newVal) -> {
            if (pickerSelected == hourPicker) {
                hour = newVal;
            } else {
                minute = newVal;
            }
        };
        hourPicker.setOnValueChangedListener(valueChangeListener);
        minutePicker.setOnValueChangedListener(valueChangeListener);
        dateLayout.setOnClickListener(this);
        objectLayout.setOnClickListener(this);
        executeLayout.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        saveText.setOnClickListener(this);

        // The type of this handed-over object decides the mode below.
        Object object = Global.getPendingObject();

        if (network == null) {
            network = getNetwork();
        }
        // Without a network the screen stops here: mode stays -1, the listener is not added, and
        // save just goes back.
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return layout;
        }

        // New timer: the device comes from the Timer itself, so the device choice is hidden. The
        // date defaults to today, and the invoke time is now in seconds; for example,
        // 1700000000123 ms / 1000 gives 1700000000.
        if (object instanceof Timer) {
            timer = (Timer) object;
            hideObjectViews();
            mode = MODE_TIMER;
            device = timer.boundDevice;
            selectedDate = now;
            dateText.setText(dateFormat.format(selectedDate));
            timerSetting.setInvokeTime(selectedDate.getTime() / 1000);
        } else if (object instanceof TimerManager.TimerItemInfo) {
            pendingTask = (TimerManager.TimerItemInfo) object;
            hideObjectViews();
            mode = MODE_SCENE;

            // A copy, so edits do not reach pendingTask.schedule until save assigns timerSetting
            // back.
            timerSetting = pendingTask.schedule.copy();
            device = network.getDeviceActorById(pendingTask.deviceId);
            dateText.setText(TimerManager.TimerItemInfo.formatTime(pendingTask.schedule)); //设置时间文字
            // An alarm stores an absolute invoke time in seconds, multiplied by 1000L to get
            // milliseconds for Date. Otherwise the schedule is a repeating clock with its own hour
            // and minute.
            if (timerSetting.isAlarm()) {
                selectedDate = new Date(timerSetting.getInvokeTime() * 1000L);
                hour = selectedDate.getHours();
                minute = selectedDate.getMinutes();
                hourPicker.setValue(selectedDate.getHours());
                minutePicker.setValue(selectedDate.getMinutes());
            } else {
                hour = timerSetting.getHour();
                minute = timerSetting.getMinute();
                hourPicker.setValue(timerSetting.getHour());
                minutePicker.setValue(timerSetting.getMinute());
            }
            //设置功能图标
            int functionColor = 0;

            // Command 3 is cool-warm: the stored temperature is divided by 255, so 255 becomes 1.0
            // and 128 about 0.50. Command 2 uses the stored colour. Any other command leaves 0,
            // which hides the icon.
            if (timerSetting.getCmd() == 3) {
                functionColor = ThemeColors.temperatureToColor(timerSetting.getCoolWarm().getTemperature() / 255d);
            } else if (timerSetting.getCmd() == 2) {
                functionColor = timerSetting.getColor().toArgb();
            }
            funIcon.setTintColor(functionColor);
            funIcon.setVisibility(functionColor == 0 ? View.GONE : View.VISIBLE);
            funText.setText(pendingTask.describe(timerSetting));
        }

        // Registered only after setup succeeds; onFragmentPause removes it.
        manager.addListener(listener);
        return layout;
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed while the saving dialog shows, so the user waits for the result.
        if (savingDialog != null && savingDialog.isShowing()) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onFragmentPause() {
        manager.removeListener(listener);
        super.onFragmentPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                goBack();
                break;
            case R.id.tv_save:
                save();
                break;
            case R.id.ll_date:
                showDateDialog();
                break;
            case R.id.ll_let:
                showObjectDialog();
                break;
            case R.id.ll_execute:
                showFunctionDialog();
                break;
            default:
                break;
        }
    }

    private void showObjectDialog() {
        if (network == null) network = getNetwork();
        if (network == null) {
            UiUtils.showToast(getString(R.string.internal_error) + ": 1011");
            return;
        }
        // The dialog is built once and reused. Each time it shows, the list is reset to all
        // devices before any search filtering.
        Runnable showDialogTask = () -> {
            if (deviceDialog == null) {
                deviceDialog = new AlertDialog.Builder(getActivity()).setView(R.layout.dialog_select_device).create();
                deviceDialog.setOnShowListener(dialog -> {
                    Window window = deviceDialog.getWindow();

                    final EditText searchEdit = window.findViewById(R.id.et_search);
                    final RecyclerView countryList = window.findViewById(R.id.rv_country);
                    filteredCountries.clear();
                    filteredCountries.addAll(allCountries);

                    // Overrides count, id and target so the shared adapter reads from
                    // filteredCountries.
                    CommonTargetAdapter adapter = new CommonTargetAdapter(this, getNetwork()) {
                        @Override
                        public int getItemCount() {
                            return filteredCountries.size();
                        }

                        @Override
                        public long getItemId(int position) {
                            return filteredCountries.get(position).getUniqueKey();
                        }

                        @Override
                        public void bindTarget(TargetHolder holder, int position) {
                            super.bindTarget(holder, position);
                            // The position is captured at bind time. Tapping a row records that
                            // device, shows its name in objectText and closes the dialog.
                            holder.itemView.setOnClickListener(v -> {
                                selectedCountry = filteredCountries.get(position);
                                objectText.setText(selectedCountry.name);
                                dialog.dismiss();
                            });
                        }

                        @Override
                        public Target getTarget(int position) {
                            return new Target(filteredCountries.get(position));
                        }
                    };
                    countryList.setAdapter(adapter);
                    countryList.setLayoutManager(new LinearLayoutManager(getContext()));
                    searchEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                            // Case-insensitive substring match, so "lamp" matches "Desk Lamp";
                            // empty text keeps every device.
                            if (text == null) return;
                            filteredCountries.clear();
                            for (DeviceTimers.Device device : allCountries) {
                                if (device.name.toLowerCase().contains(text.toString().toLowerCase())) {
                                    filteredCountries.add(device);
                                }
                            }
                            countryList.getAdapter().notifyDataSetChanged();
                        }
                    });
                });
            }
            deviceDialog.show();
        };

        // On the first call an empty list is created at once and filled in the background, then
        // the dialog is shown on the UI thread. Later calls reuse the list without rescanning.
        if (allCountries == null) {
            allCountries = new ArrayList<>();
            runInBackground(() -> {
                for (DeviceTimers.Device device : network.getDevices()) {
                    // Keeps only devices whose network index NetworkDialogs.isSimpleType accepts.
                    if (NetworkDialogs.isSimpleType(device.getNetworkIndex())) {
                        allCountries.add(device);
                    }
                }
                runOnUi(showDialogTask);
            });
        } else {
            showDialogTask.run();
        }

    }

    /**
     * 隐藏选择设备
     */
    private void hideObjectViews() {
        objectLayout.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }

    private void save() {
        // A device and a known mode are required; otherwise the screen simply closes.
        if (mode < 0 || mode > 2 || device == null) {
            goBack();
            return;
        }
        timerSetting.setEnabled(true);
        if (mode == MODE_SCENE) {
            if (fillTimeSetting()) {
                showSavingDialog();
                // Puts the edited copy back into the task before it is sent.
                pendingTask.schedule = timerSetting;
                TimerManager.getInstance().saveTimer(device, pendingTask);
                return;
            } else {
                return;
            }
        } else if (mode == MODE_TIMER) {
            // A new timer needs a free slot on the Timer. -1 means none is free, so the save stops
            // before any dialog opens.
            int position = timer.getUsablePosition();
            if (position == -1) {
                showToast(R.string.timer_count_hit_limit);
                return;
            }
            if (fillTimeSetting()) {
                showSavingDialog();
                timerSetting.setPosition(position);
                // The new item is kept in pendingTask so the listener recognises its result.
                pendingTask = new TimerManager.TimerItemInfo(network.getSelfId(), timer.dbc.devId, timerSetting);
                TimerManager.getInstance().saveTimer(device, pendingTask);
                return;
            } else {
                return;
            }
        }
    }

    private boolean fillTimeSetting() {
        // An alarm needs a picked day and must fall strictly in the future. For example, with the
        // wheels at the current minute on today's date, the difference is at most 0 and the save
        // is refused. A repeating schedule only takes hour and minute, with seconds 0.
        if (timerSetting.isAlarm()) {
            //设置定点定时
            if (selectedDate == null) {
                showToast(R.string.pick_date_first);
                return false;
            }
            selectedDate.setHours(hour);
            selectedDate.setMinutes(minute);
            selectedDate.setSeconds(0);
            long invokeTime = selectedDate.getTime();
            if (invokeTime - System.currentTimeMillis() <= 0) {
                showToast(getString(R.string.illegal_time));
                return false;
            }
            timerSetting.setInvokeTime(invokeTime / 1000);
        } else {
            //设置周期定时
            timerSetting.setTime(hour, minute, 0);
        }
        return true;
    }

    public void showSavingDialog() {
        if (savingDialog == null) {
            savingDialog = new LoadingDialog(getContext());
            savingDialog.setMessage(getString(R.string.saving_settings));
        }
        // Set on every show, because the result listener makes the dialog cancelable before
        // dismissing it.
        savingDialog.setCancelable(false);
        savingDialog.show();
    }

    private void showFunctionDialog() {
        if (device == null) return;
        if (functionDialog == null) {

            // Built once with the device's network index and reused on later calls.
            functionDialog = new ColorPicker(getActivity(), device.getConf().getNetworkIndex());
            functionDialog.setListener((pickerType, params) -> {
                int visibility = View.VISIBLE;
                int funColor;
                int textId;
                // Type 2 is a colour from three params and type 3 is cool-warm from two, the same
                // numbering as getCmd in createContentView. Any other type is on/off: 0 means on,
                // and the icon is hidden.
                switch (pickerType) {
                    case 2: {
                        Util.UIColor uiColor = new Util.UIColor(params[0], params[1], params[2]);
                        timerSetting.setColor(uiColor);
                        funColor = uiColor.toArgb();
                        textId = R.string.color_light;
                        break;
                    }
                    case 3:
                        timerSetting.setCoolWarm(new Util.CoolWarm(params[0], params[1]));
                        funColor = ThemeColors.temperatureToColor(params[0]);
                        textId = R.string.cool_warm_light;
                        break;
                    default:
                        timerSetting.setLevel(pickerType == 0, 0.3);
                        textId = pickerType == 0 ? R.string.on : R.string.off;
                        funColor = 0;
                        visibility = View.GONE;
                        break;
                }
                funText.setText(textId);
                funIcon.setVisibility(visibility);
                funIcon.setTintColor(funColor);
            });
        }
        functionDialog.show();
    }

    private void showDateDialog() {
        // The setup callback is passed only on the first call; later calls reshow the same dialog
        // without running it again.
        if (pickDateDialog == null) {
            pickDateDialog = UiUtils.showDialog(getActivity(), R.layout.dialog_pick_date, (dialog, window) -> {
                TextView saveText = window.findViewById(R.id.tv_save);
                TextView cancelText = window.findViewById(R.id.tv_cancel);
                TextView dateText = window.findViewById(R.id.tv_date);
                TextView weeklyText = window.findViewById(R.id.tv_weekly);
                LinearLayout weeklyLayout = window.findViewById(R.id.ll_weekly);
                TextView tvMon = window.findViewById(R.id.tv_mon);
                TextView tvTue = window.findViewById(R.id.tv_tue);
                TextView tvWed = window.findViewById(R.id.tv_wed);
                TextView tvThu = window.findViewById(R.id.tv_thu);
                TextView tvFri = window.findViewById(R.id.tv_fri);
                TextView tvSat = window.findViewById(R.id.tv_sat);
                TextView tvSun = window.findViewById(R.id.tv_sun);
                DatePicker datePicker = window.findViewById(R.id.picker);
                UiUtils.setupDatePicker(datePicker);
                // Days before today cannot be picked.
                datePicker.setMinDate(System.currentTimeMillis());

                if (selectedDate != null) {
                    // Date.getYear counts from 1900, so 1900 is added back for DatePicker.
                    datePicker.updateDate(selectedDate.getYear() + 1900, selectedDate.getMonth(), selectedDate.getDate());
                }
                //按钮点击监听切换样式
                TextView[] weeks = new TextView[]{tvMon, tvTue, tvWed, tvThu, tvFri, tvSat, tvSun};
                View.OnClickListener dayListener = v -> updateDayView(v, !v.isSelected());
                for (int i = 0; i < weeks.length; i++) {
                    TextView day = weeks[i];
                    day.setOnClickListener(dayListener);
                    day.setSelected(timerSetting.isRepeatDay(i));
                    updateDayView(day, timerSetting.isRepeatDay(i));
                }
                //按钮点击监听, 切换定点与每周
                View.OnClickListener modeListener = v -> {
                    v.setSelected(true);
                    boolean isWeekly = v == weeklyText;
                    datePicker.setVisibility(isWeekly ? View.GONE : View.VISIBLE);
                    weeklyLayout.setVisibility(isWeekly ? View.VISIBLE : View.GONE);
                    (isWeekly ? dateText : weeklyText).setSelected(false);
                };
                weeklyText.setOnClickListener(modeListener);
                dateText.setOnClickListener(modeListener);
                //根据定时任务回显日期
                if (timerSetting.isAlarm()) {
                    dateText.callOnClick();
                } else {
                    weeklyText.callOnClick();
                }

                cancelText.setOnClickListener(v -> dialog.dismiss());
                saveText.setOnClickListener(v -> {
                    dialog.dismiss();
                    // Weekly saves switch to clock mode, copy the day selections and show the
                    // summary at 13sp. Date saves switch to alarm mode and keep the picked day at
                    // 15sp. this.dateText is the fragment's field, not the dialog's local
                    // dateText.
                    if (weeklyText.isSelected()) {
                        timerSetting.setClock(true);
                        for (int i = 0; i < weeks.length; i++) {
                            timerSetting.setRepeatDay(i, weeks[i].isSelected());
                        }
                        this.dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        this.dateText.setText(TimerManager.TimerItemInfo.formatTime(timerSetting));
                    } else {
                        timerSetting.setClock(false);
                        this.pickedYear = datePicker.getYear();
                        this.pickedMonth = datePicker.getMonth();
                        this.pickedDay = datePicker.getDayOfMonth();
                        // The deprecated constructor takes the year minus 1900 and a zero-based
                        // month, as DatePicker gives it. The time starts at midnight and
                        // fillTimeSetting sets it later.
                        Date date = new Date(pickedYear - 1900, pickedMonth, pickedDay);
                        this.selectedDate = date;
                        this.dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        this.dateText.setText(dateFormat.format(date));
                    }
                });
            });
        } else {
            pickDateDialog.show();
        }
    }

    private void updateDayView(View v, boolean selected) {
        v.setSelected(selected);
        // mutate() gives this view its own drawable, so tinting it does not change other users of
        // bg_circle. Unselected days get a fresh untinted copy.
        Drawable drawable = getResources().getDrawable(R.drawable.bg_circle).mutate();
        if (v.isSelected()) {
            DrawableCompat.setTint(drawable, ThemeColors.getAccentColor());
        }
        v.setBackground(drawable);
    }


    @Override
    protected ViewGroup createContentView() {
        // Requires the inflating createContentView to have set titleLayout first.
        titleLayout.setTag(true);
        return titleLayout;
    }

}
