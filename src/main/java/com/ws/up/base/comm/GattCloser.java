/*
 * Wraps a BluetoothGatt in a Runnable whose run() closes it, so the close can be handed to an
 * executor.
 */
package com.ws.up.base.comm;

import android.bluetooth.BluetoothGatt;

final class GattCloser implements Runnable {
    private final BluetoothGatt gatt;

    private GattCloser(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    static Runnable create(BluetoothGatt gatt) {
        return new GattCloser(gatt);
    }

    @Override
    public void run() {
        gatt.close();
    }
}
