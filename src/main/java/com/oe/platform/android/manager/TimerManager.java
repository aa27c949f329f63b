/*
 * Sits between screens and device timers. Callers register a TimerListener, start queryTimers or a
 * write, and get every outcome back through the listener callbacks, often on a worker thread. A
 * read fills a TimerQueryResult step by step and, on success, caches it in results. Each write
 * that succeeds patches that cached result through store, so getQueryResult shows edits without a
 * new read. The running map lets a newer read of a device silence an older one still in flight.
 * Both maps are guarded by the instance lock, and result.items is always replaced with a new list
 * rather than edited.
 */
package com.oe.platform.android.manager;

import com.oe.platform.android.R;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The timers stored on the devices themselves (the device's timer table of Schedule slots).
 * Reads the table with BaseDevice.sendBulk, writes one slot with BaseDevice.sendSession, and
 * tells its listeners about every result. The last result read for a device is kept, keyed by
 * DeviceTimers.Device.getAll().
 */
public class TimerManager {
    private static final String TAG = TimerManager.class.getSimpleName();
    private static final TimerManager INSTANCE = new TimerManager();

    public static TimerManager getInstance() {
        return INSTANCE;
    }

    /**
     * A CopyOnWriteArrayList lets callbacks iterate the listeners while other threads add or
     * remove them.
     */
    private final List<TimerListener> listeners = new CopyOnWriteArrayList<>();
    /** last result per device key */
    private final Map<String, TimerQueryResult> results = new HashMap<>();
    /** the read running per device key; a newer read makes the older one silent */
    private final Map<String, TimerQueryResult> running = new HashMap<>();

    private TimerManager() {
    }

    public void addListener(TimerListener listener) {
        // The contains check keeps a listener from being registered twice and then notified twice;
        // null is ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /** The last result read for the device with this key (DeviceTimers.Device.getAll()), or null. */
    public synchronized TimerQueryResult getQueryResult(String key) {
        return results.get(key);
    }

    /**
     * This is the same key callers pass to getQueryResult.
     */
    private static String keyOf(BaseDevice device) {
        return device.getConf().getAll();
    }

    /**
     * Reads the device's timer table. Listeners get a delayed (partial) result after each timer
     * read, and a last one when the table is done or the read failed.
     */
    public void queryTimers(BaseDevice device) {
        if (device == null) return;
        String key = keyOf(device);
        TimerQueryResult result = new TimerQueryResult(device);
        synchronized (this) {
            // Swapping in the new result and marking the old one silent under the lock makes the
            // older read's schedule callbacks and its finish return early, so listeners only hear
            // the latest read of each device.
            TimerQueryResult old = running.put(key, result);
            if (old != null) old.silent = true;
        }
        // Collects the timers of this read only; every notification gets its own copy, so a
        // listener holding an earlier partial list never sees it grow.
        List<TimerItemInfo> read = new ArrayList<>();
        device.sendBulk((code, msg, table) -> {
            // A nonzero code in the table callback ends the read at once with that error.
            // Otherwise the table's byte array gives the slot count: 4 bytes make support 32.
            if (code != 0) {
                finish(key, result, read, code, msg);
            } else if (table != null && table.second != null) {
                // one bit per slot of the table
                result.support = table.second.length * 8;
            }
        }, (code, msg, schedule) -> {
            // A silenced read drops every later schedule, including the end marker.
            if (result.silent) return;
            // A failed schedule does not end the read. Its code and message stay on the result,
            // and later timers are still added. The null-schedule end passes them to finish, so
            // the whole read then fails and is not cached.
            if (code != 0) {
                result.code = code;
                result.error = msg;
            } else if (schedule != null) {
                // The slot index comes from the schedule's position; the ids come from the device.
                read.add(new TimerItemInfo(device.getConf().networkId, device.getUniId(), schedule));
                result.items = new ArrayList<>(read);
                // delayed true marks this as a partial result; finish sets it back to false.
                result.delayed = true;
                notifyQuery(result);
            } else {
                // A null schedule with no error of its own marks the end of the table.
                finish(key, result, read, result.code, result.error);
            }
        });
    }

    /**
     * Ends one read. It removes the read from running only if it is still the current one, because
     * a newer read may have replaced it. Only a success is cached, so a failed read leaves the
     * previous good result in place. Example: 3 timers and then a clean end give listeners 3 items
     * with delayed false, and that result becomes getQueryResult's answer.
     */
    private void finish(String key, TimerQueryResult result, List<TimerItemInfo> read, int code, String msg) {
        if (result.silent) return;
        result.code = code;
        // On success any message kept from before is cleared.
        result.error = code == 0 ? null : msg;
        result.items = new ArrayList<>(read);
        result.delayed = false;
        synchronized (this) {
            if (running.get(key) == result) running.remove(key);
            if (code == 0) results.put(key, result);
        }
        notifyQuery(result);
    }

    /**
     * Listeners run on whichever thread delivered the device callback.
     */
    private void notifyQuery(TimerQueryResult result) {
        for (TimerListener l : listeners) l.onQueryResult(result);
    }

    /** Writes the item's schedule into its slot: an add when the slot is not known yet, else an update. */
    public void saveTimer(BaseDevice device, TimerItemInfo item) {
        if (device == null || item == null) return;
        // Whether the write counts as an add is decided before sending, from the cached read. With
        // no cached read, or a slot missing from it, every save is reported as an add.
        boolean added = find(device, item) == null;
        // The write sends the object from item.schedule.copy(). On success that same object
        // becomes the saved item's schedule; on failure listeners get the original item back.
        Message2.Wrapper.Schedule schedule = item.schedule.copy();
        device.sendSession(0, schedule, (code, msg) -> {
            TimerItemInfo saved = item;
            if (code == 0) {
                saved = new TimerItemInfo(item.networkId, item.deviceId, schedule);
                store(device, saved, false);
            }
            for (TimerListener l : listeners) {
                // Each listener gets onItemAdded or onItemUpdated first and then onTimerResult,
                // before the next listener is called.
                if (added) l.onItemAdded(device, saved, code, msg);
                else l.onItemUpdated(schedule.isEnabled(), device, saved, code, msg);
                l.onTimerResult(device, saved, code, msg);
            }
        });
    }

    /** Switches the timer in the item's slot on or off. */
    public void updateEnabled(boolean enabled, BaseDevice device, TimerItemInfo item) {
        if (device == null || item == null) return;
        Message2.Wrapper.Schedule schedule = item.schedule.copy();
        schedule.setEnabled(enabled);
        // The item's enabled flag is changed only on the object that is sent; the item passed in
        // keeps its schedule.
        device.sendSession(0, schedule, (code, msg) -> {
            // a failed write answers with the item as it was
            TimerItemInfo updated = item;
            if (code == 0) {
                updated = new TimerItemInfo(item.networkId, item.deviceId, schedule);
                store(device, updated, false);
            }
            for (TimerListener l : listeners) l.onItemUpdated(enabled, device, updated, code, msg);
        });
    }

    /** Clears the item's slot by writing an empty, disabled schedule into it. */
    public void deleteTimer(BaseDevice device, TimerItemInfo item) {
        // Nothing is sent when the device or the item is null.
        if (device == null || item == null) return;
        Message2.Wrapper.Schedule empty = new Message2.Wrapper.Schedule();
        // Only item.index addresses the slot that is cleared; the item's own schedule is not sent.
        empty.setPosition(item.index);
        empty.setEnabled(false);
        device.sendSession(0, empty, (code, msg) -> {
            // On success the slot is dropped from the cached read, matched by slot. Listeners get
            // the item as passed in either way.
            if (code == 0) store(device, item, true);
            for (TimerListener l : listeners) l.onItemRemoved(device, item, code, msg);
        });
    }

    /**
     * Looks the item up by slot in the cached read (see TimerItemInfo.equals). It returns null
     * when the device has no cached read or that slot is not in it.
     */
    private synchronized TimerItemInfo find(BaseDevice device, TimerItemInfo item) {
        TimerQueryResult result = results.get(keyOf(device));
        if (result == null) return null;
        int i = result.items.indexOf(item);
        return i == -1 ? null : result.items.get(i);
    }

    /** Keeps the last result of the device in step with a write that succeeded. */
    private synchronized void store(BaseDevice device, TimerItemInfo item, boolean removed) {
        // With no cached read there is nothing to patch; the next queryTimers builds one.
        TimerQueryResult result = results.get(keyOf(device));
        if (result == null) return;
        // Copies, edits, then swaps the list, so anyone still holding result.items keeps an
        // unchanged list. A save to a known slot replaces that entry, a save to a new slot appends
        // it, and removing a slot that is absent changes nothing.
        List<TimerItemInfo> items = new ArrayList<>(result.items);
        int i = items.indexOf(item);
        if (removed) {
            if (i != -1) items.remove(i);
        } else if (i == -1) {
            items.add(item);
        } else {
            items.set(i, item);
        }
        result.items = items;
    }

    /**
     * One read of a device's timer table. code 0 is success, else error holds the message.
     * delayed: more timers are still coming; silent: a newer read of the same device replaced
     * this one.
     */
    public static class TimerQueryResult {
        public final BaseDevice device;
        /**
         * Every field is volatile because the device callbacks write it while other threads read
         * it.
         */
        public volatile List<TimerItemInfo> items = new ArrayList<>();
        /**
         * Slot count taken from the table's length, 0 until the table arrives.
         */
        public volatile int support = 0;
        public volatile int code = 0;
        public volatile String error = null;
        public volatile boolean delayed = false;
        public volatile boolean silent = false;

        public TimerQueryResult(BaseDevice device) {
            this.device = device;
        }
    }

    /** One timer slot of a device. Two items are equal when they name the same slot of the same device. */
    public static class TimerItemInfo {
        public final UniId networkId;
        public final UniId deviceId;
        /**
         * Fixed from schedule.getPosition() at construction; assigning a new schedule later does
         * not move the item to another slot.
         */
        public final int index;
        public Message2.Wrapper.Schedule schedule;

        public TimerItemInfo(UniId networkId, UniId deviceId, Message2.Wrapper.Schedule schedule) {
            this.networkId = networkId;
            this.deviceId = deviceId;
            this.schedule = schedule;
            this.index = schedule.getPosition();
        }

        /** What the timer does: on, off, a colour or a white tone. */
        public String describe(Message2.Wrapper.Schedule schedule) {
            // Chooses only by getCmd: 0x00 gives the off text, 0x02 and 0x03 their own texts, and
            // any other value the on text. It describes the schedule argument, not this item's
            // own.
            switch (schedule.getCmd()) {
                case 0x00:
                    return UiUtils.getString(R.string.off);
                case 0x02:
                    return UiUtils.getString(R.string.color_light);
                case 0x03:
                    return UiUtils.getString(R.string.cool_warm_light);
                default:
                    return UiUtils.getString(R.string.on);
            }
        }

        /** The days a weekly timer repeats on, or "once" for a timer set to a date. */
        public static String formatRepeat(Message2.Wrapper.Schedule schedule) {
            // An alarm schedule is reported as once, whatever repeat days it holds.
            if (schedule.isAlarm()) return UiUtils.getString(R.string.timer_once);
            return formatDays(schedule);
        }

        /** The date of a timer set to a date (yyyy-MM-dd), or the days a weekly timer repeats on. */
        public static String formatTime(Message2.Wrapper.Schedule schedule) {
            if (schedule.isAlarm()) {
                // getInvokeTime is multiplied by 1000, so it is read as seconds; the date is
                // formatted in the default locale and time zone.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(schedule.getInvokeTime() * 1000L));
            }
            return formatDays(schedule);
        }

        // repeat day 0 is Monday
        private static String formatDays(Message2.Wrapper.Schedule schedule) {
            // getShortWeekdays is indexed by the Calendar day constants, so days maps repeat bits
            // 0..6 to Monday..Sunday. Bits 0 and 4 in an English locale give "Mon Fri".
            String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
            int[] days = {java.util.Calendar.MONDAY, java.util.Calendar.TUESDAY, java.util.Calendar.WEDNESDAY,
                    java.util.Calendar.THURSDAY, java.util.Calendar.FRIDAY, java.util.Calendar.SATURDAY, java.util.Calendar.SUNDAY};
            StringBuilder text = new StringBuilder();
            int count = 0;
            for (int day = 0; day < 7; day++) {
                if (schedule.isRepeatDay(day)) {
                    if (count++ > 0) text.append(' ');
                    text.append(names[days[day]]);
                }
            }
            // All seven bits give the every-day text. No bits give the once text, the same text an
            // alarm gets.
            if (count == 7) return UiUtils.getString(R.string.timer_every_day);
            if (count == 0) return UiUtils.getString(R.string.timer_once);
            return text.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimerItemInfo that = (TimerItemInfo) o;
            // The schedule is left out, so indexOf in find and store still finds a slot after its
            // schedule has changed.
            return index == that.index
                    && (networkId != null ? networkId.equals(that.networkId) : that.networkId == null)
                    && (deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares.
            int h = networkId != null ? networkId.hashCode() : 0;
            h = 31 * h + (deviceId != null ? deviceId.hashCode() : 0);
            return 31 * h + index;
        }

        @Override
        public String toString() {
            return "TimerItemInfo{deviceId=" + deviceId + ", index=" + index + ", schedule=" + schedule + '}';
        }
    }

    /** Results of reads and writes; every call may come from a worker thread. */
    public interface TimerListener {
        /**
         * Called many times for one read: delayed true for each partial result, false once at the
         * end.
         */
        void onQueryResult(TimerQueryResult result);

        /**
         * code 0 means the device took the write.
         */
        void onItemAdded(BaseDevice device, TimerItemInfo item, int code, String msg);

        /** enabled: whether the timer is on after the update */
        void onItemUpdated(boolean enabled, BaseDevice device, TimerItemInfo item, int code, String msg);

        /**
         * The item is the one passed to deleteTimer, whether or not the write succeeded.
         */
        void onItemRemoved(BaseDevice device, TimerItemInfo item, int code, String msg);

        /** The result of saveTimer, after onItemAdded or onItemUpdated. */
        default void onTimerResult(BaseDevice device, TimerItemInfo item, int code, String msg) {
        }
    }

    /**
     * Empty versions of the four required callbacks; onTimerResult keeps the interface's empty
     * default.
     */
    public static class TimerListenerAdapter implements TimerListener {
        @Override
        public void onQueryResult(TimerQueryResult result) {
        }

        @Override
        public void onItemAdded(BaseDevice device, TimerItemInfo item, int code, String msg) {
        }

        @Override
        public void onItemUpdated(boolean enabled, BaseDevice device, TimerItemInfo item, int code, String msg) {
        }

        @Override
        public void onItemRemoved(BaseDevice device, TimerItemInfo item, int code, String msg) {
        }
    }
}
