/*
 * Holds the timer slots of one device. The constructor looks up the device's network actor and
 * seeds items, support and read from TimerManager's cached query result, if one exists.
 * applyResult later replaces that state wholesale. usable and getUsablePosition treat support as
 * the slot count and find indexes from 0 to support-1 that no item occupies. Item wraps one timer
 * entry plus a UI setting flag.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.manager.TimerManager;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;

/**
 * Timer entity
 */
public class Timer {
    /**
     * Equality and hash depend only on timerItem, so two Items that differ only in setting are
     * equal.
     */
    public static class Item {
        public TimerManager.TimerItemInfo timerItem;

        public Item(TimerManager.TimerItemInfo timerItem) {
            this.timerItem = timerItem;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            return timerItem != null ? timerItem.equals(item.timerItem): item.timerItem == null;

        }

        @Override
        public int hashCode() {
            return timerItem != null ? timerItem.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "setting=" + setting +
                    ", timerItem=" + timerItem +
                    '}';
        }
        public boolean setting = false;

    }
    private static final String TAG = Timer.class.getSimpleName();
    public DeviceTimers.Device dbc;
    public BaseDevice boundDevice;

    /**
     * Number of timer slots the device offers. It stays 0 until a result is applied, and while it
     * is 0 no position is usable.
     */
    public int support = 0;
    public boolean isSelected = false;
    public ArrayList<Item> items = new ArrayList<>();
    public String error = null;
    /**
     * Becomes true once any query result has been applied, either in the constructor or in
     * applyResult.
     */
    public boolean read = false;

    public Timer(DeviceTimers.Device dbc, GlobalNetwork globalNetwork) {
        if (dbc == null) {
            throw new NullPointerException("dbc == null!");
        }
        this.dbc = dbc;
        // boundDevice may be absent when the network has no actor for this devId.
        this.boundDevice = globalNetwork.getDeviceActorById(dbc.devId);

        // The cached result is keyed by dbc.getAll(). A null result leaves items empty, support 0
        // and read false.
        TimerManager.TimerQueryResult queryResult = TimerManager.getInstance().getQueryResult(dbc.getAll());
        if (queryResult != null) {
            for (TimerManager.TimerItemInfo itemInfo : queryResult.items) {
                items.add(new Item(itemInfo));
            }
            support = queryResult.support;
            read = true;
        }
    }

    /**
     * Replaces all items and support with the new result; error stays null only when code is
     * 0.
     */
    public void applyResult(TimerManager.TimerQueryResult queryResult) {
        // Items and support are replaced even when the result carries a non-zero code.
        items.clear();
        for (TimerManager.TimerItemInfo itemInfo : queryResult.items) {
            items.add(new Item(itemInfo));
        }
        support = queryResult.support;
        read = true;
        error = queryResult.code == 0 ? null: queryResult.error;
    }

    /**
     * 判断另一个Timer对象是否与本对象相等
     * 同一个对象时相等; 否则两者的 dbc 属性相等, 或两者的 boundDevice 属性相等时, 视为相等.
     *
     * @param o another Timer object
     * @return 两个对象是否相等
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timer timer = (Timer) o;

        // A match on either dbc or boundDevice is enough, yet hashCode uses only dbc, so two Timers that
        // are equal by boundDevice alone can hash differently.
        return dbc != null && dbc.equals(timer.dbc) || boundDevice != null && boundDevice.equals(timer.boundDevice);
    }

    /**
     * Returns the lowest free index, or -1. Example: with support 4 and items at indexes 0 and 2,
     * size 2 is less than 4 and the scan returns 1. If size is at least support, it returns -1
     * without scanning.
     */
    public int getUsablePosition() {
        int usablePosition = -1;
        if (items.size() < support) {
            for (int i = 0; i < support; i++) {
                if (usable(i)) {
                    usablePosition = i;
                    break;
                }
            }
        }
        return usablePosition;
    }

    @Override
    public int hashCode() {
        return dbc != null ? dbc.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Timer{" +
                "dbc=" + dbc +
                ", boundDevice=" + boundDevice +
                ", support=" + support +
                ", isSelected=" + isSelected +
                ", items=" + items +
                ", error='" + error + '\'' +
                '}';
    }

    public boolean usable(int position) {
        boolean usable = true;
        // Out-of-range positions are never usable; with support 4, positions -1 and 4 both give
        // false.
        if (position < 0 || position >= support) {
            usable = false;
        } else {
            // Linear scan over all items; any item whose index equals position marks that slot
            // taken.
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.timerItem.index == position) {
                    usable = false;
                    break;
                }
            }
        }
        return usable;
    }
}
