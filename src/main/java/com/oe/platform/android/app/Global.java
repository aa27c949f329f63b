package com.oe.platform.android.app;

import com.oe.platform.android.entity.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state the pages share.
 */
public final class Global {

    /** Devices found reset (back to factory state), waiting to be added again. */
    public static final List<Target> resetDevices = new ArrayList<>();

    /** Whether the bluetooth trouble banner may show; closing it turns it off. */
    public static boolean bluetoothTipEnabled = true;

    private Global() {
    }
}
