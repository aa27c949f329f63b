/*
 * Lists one Timer's items followed by a footer, with three view types: 1 for an item, 0 for the
 * footer with add and refresh, 2 for a placeholder. A timer with no items gets the placeholder at
 * position 0 and the footer at 1; a null timer shows nothing. Item rows show the schedule, and
 * their switch sends enable changes through TimerManager, marking the item as being set. Pages
 * open through Global.setCurrentTimer plus TimerSettingFragment, with the fragment held weakly.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.entity.Timer;
import com.oe.platform.android.manager.TimerManager;
import com.oe.platform.android.styles.sim.TimerSettingFragment;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.base.protocol.Message2;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * timer 列表适配器
 */

public class TimerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = TimerAdapter.class.getSimpleName();

    public static class TimerItemHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView executeView;
        TintImageView colorIcon;
        TextView repeatView;
        Switch enableSwitch;

        public TimerItemHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            executeView = (TextView) itemView.findViewById(R.id.tv_execute);
            colorIcon = (TintImageView) itemView.findViewById(R.id.iv_color);
            repeatView = (TextView) itemView.findViewById(R.id.tv_repeat);
            enableSwitch = (Switch) itemView.findViewById(R.id.switch_timer);
        }
    }

    /**
     * Both icons take the accent colour once, when the footer is created.
     */
    public static class FooterHolder extends RecyclerView.ViewHolder {
        LinearLayout addButton;
        TintImageView addIcon;
        LinearLayout refreshButton;
        TintImageView refreshIcon;

        public FooterHolder(View itemView) {
            super(itemView);
            addButton = (LinearLayout) itemView.findViewById(R.id.ll_add);
            addIcon = (TintImageView) itemView.findViewById(R.id.iv_add);
            addIcon.setTintColor(ThemeColors.getAccentColor());

            refreshButton = (LinearLayout) itemView.findViewById(R.id.ll_refresh);
            refreshIcon = (TintImageView) itemView.findViewById(R.id.iv_refresh);
            refreshIcon.setTintColor(ThemeColors.getAccentColor());
        }
    }

    /**
     * Stays null until setTimer receives a non-null timer.
     */
    private Timer timer;

    private LayoutInflater inflater;
    private SimpleDateFormat timeFormat;

    private WeakReference<BaseFragment> activityRef;
    /**
     * Integer.MAX_VALUE means no override, leaving each row's layout background as is.
     */
    private int backgroundColor;
    private TimerListener listener;

    public TimerAdapter(BaseFragment activity) {
        this.timer = null;
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.backgroundColor = Integer.MAX_VALUE;
        this.listener = null;
        inflater = LayoutInflater.from(activity.getContext());
        activityRef = new WeakReference<>(activity);
    }

    /**
     * A null timer is ignored, so the list keeps showing the previous timer.
     */
    public void setTimer(Timer timer) {
        if (timer != null) {
            this.timer = timer;
            notifyDataSetChanged();
        }
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    /**
     * Example with 3 items: positions 0 to 2 are items (1) and 3 is the footer (0). With no items,
     * position 0 is the placeholder (2) and 1 the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (timer != null) {
            if (position >= timer.items.size()) {
                return timer.items.size() == 0 && position == 0 ? 2 : 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 0 ?
                new FooterHolder(inflater.inflate(R.layout.footer_sub_timer, parent, false)) :
                viewType == 2 ? new EmptyHolder(inflater.inflate(R.layout.item_no_timer, parent, false)) :
                        new TimerItemHolder(inflater.inflate(R.layout.item_sub_timer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh1, int position) {
        // Applied before the early return so the placeholder also takes the colour.
        if (backgroundColor != Integer.MAX_VALUE) {
            vh1.itemView.setBackgroundColor(backgroundColor);
        }

        if (timer == null || getItemViewType(position) == 2) {
            return;
        }
        if (position < timer.items.size()) {
            TimerItemHolder vh = (TimerItemHolder) vh1;

            Timer.Item item = timer.items.get(position);
            TimerManager.TimerItemInfo tiInfo = item.timerItem;
            Message2.Wrapper.Schedule schedule = tiInfo.schedule;

            vh.repeatView.setText(TimerManager.TimerItemInfo.formatRepeat(tiInfo.schedule));
            // Alarm times are seconds, multiplied by 1000 for milliseconds and formatted in local
            // time. Other schedules print hour and minute with two digits, e.g. 7 and 5 give
            // "07:05".
            if (schedule.isAlarm()) {
                long sec = schedule.getInvokeTime();
                vh.timeView.setText(timeFormat.format(sec * 1000L));
            } else {
                vh.timeView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                        schedule.getHour(), schedule.getMinute()));
            }

            vh.executeView.setText(tiInfo.describe(schedule));

            // Command 2 (colour) tints the icon with the hue (0–1). Command 3 (cool/warm) uses
            // the white tone scaled from 0–255 to 0–1.
            if (schedule.getCmd() == 3 || schedule.getCmd() == 2) {
                vh.colorIcon.setVisibility(View.VISIBLE);
                int color;
                if (schedule.getCmd() == 2) {
                    color = ThemeColors.hueToColor(schedule.getColor().getHue());
                } else {
                    color = ThemeColors.temperatureToColor(schedule.getCoolWarm().getTemperature() / 255d);
                }
                vh.colorIcon.setTintColor(color);
            } else {
                vh.colorIcon.setVisibility(View.GONE);
            }

            // Cleared before setChecked so that binding a recycled row does not fire the previous
            // listener and send an update.
            vh.enableSwitch.setOnCheckedChangeListener(null);
            // An item with an update in flight keeps its switch disabled across rebinds.
            vh.enableSwitch.setEnabled(!item.setting);
            vh.enableSwitch.setChecked(schedule.isEnabled());
            vh.enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // With no bound device nothing is sent, and the switch simply stays where the user
                // moved it.
                if (timer.boundDevice == null) {
                    return;
                }
                buttonView.setEnabled(false);
                // Nothing in this adapter clears this flag; while set, it also blocks the footer's
                // refresh.
                item.setting = true;
                TimerManager.getInstance().updateEnabled(isChecked, timer.boundDevice, tiInfo);
            });

            vh.itemView.setOnClickListener(v -> {
                BaseFragment activity = activityRef.get();
                if (activity != null) {
                    // The settings page is started with no arguments, so the item to edit is
                    // passed through Global.
                    Global.setCurrentTimer(tiInfo);
                    activity.startFragment(TimerSettingFragment.class);
                }
            });
            vh.itemView.setOnLongClickListener(v -> {
                BaseFragment activity = activityRef.get();
                if (activity == null) {
                    return false;
                }
                // Returning true consumes the long press, so no click follows it; deletion happens
                // only on confirm.
                new AlertDialog.Builder(activity.getContext()).setMessage(R.string.sure_to_delete_timer)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            TimerManager.getInstance().deleteTimer(timer.boundDevice, tiInfo);
                            dialog.dismiss();
                        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                }).show();
                return true;
            });
        } else {
            FooterHolder vh = (FooterHolder) vh1;
            vh.addButton.setOnClickListener(v -> {
                BaseFragment activity = activityRef.get();
                if (activity != null) {
                    // -1 means the timer has no free position, so a limit toast is shown in place
                    // of the settings page.
                    if (timer.getUsablePosition() == -1) {
                        UiUtils.showToast(R.string.timer_count_hit_limit);
                    } else {
                        // Passing the whole timer rather than an item tells the settings page to
                        // create a new item.
                        Global.setCurrentTimer(timer);
                        activity.startFragment(TimerSettingFragment.class);
                    }
                }
            });
            vh.refreshButton.setOnClickListener(v -> {
                /* 当有计时器正在设置，被阻止 */
                boolean pending = true;
                for (Timer.Item item : timer.items) {
                    if (item.setting) {
                        pending = false;
                        break;
                    }
                }
                if (!pending) {
                    UiUtils.showToast(R.string.performing_other_settings);
                } else {
                    // Clears the items and read flag and notifies the listener before the query,
                    // so the old entries are gone before new ones arrive.
                    timer.items.clear();
                    timer.read = false;
                    if (listener != null) {
                        listener.onTimerSelected(timer);
                    }
                    TimerManager timerManager = TimerManager.getInstance();
                    timerManager.queryTimers(timer.boundDevice);
                }
            });
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * A null timer gives 0 rows, no items gives 2 (placeholder and footer), n items give n + 1.
     */
    @Override
    public int getItemCount() {
        return timer == null ? 0 : timer.items.size() == 0 ? 2 : timer.items.size() + 1;
    }

    public static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    public interface TimerListener {
        void onTimerSelected(Timer timer);
    }
}
