/*
 * Reuses the AddDevice screen unchanged for this style, declaring only its own tag field.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import com.oe.platform.android.fragment.AddDevice;

public class SimpleAddDeviceFragment extends AddDevice {
    private static String TAG = SimpleAddDeviceFragment.class.getSimpleName();
}
