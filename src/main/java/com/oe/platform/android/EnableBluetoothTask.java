/*
 * Runnable that turns Bluetooth back on for one adapter; App posts it 3000 ms after disabling that
 * adapter so the radio restarts.
 */
package com.oe.platform.android;

import android.bluetooth.BluetoothAdapter;

/**
 * 启用蓝牙单元
 */
final class EnableBluetoothTask implements Runnable
{
    private final BluetoothAdapter adapter;

    private EnableBluetoothTask(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    static Runnable create(BluetoothAdapter adapter) {
        return new EnableBluetoothTask(adapter);
    }

    @Override
    public void run() {
        adapter.enable();
    }
}
