/*
 * Abstract base whose subclasses share a single static DeviceTimers tag, netRequest, across all
 * instances.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.base.BaseFragment;
import com.ws.up.frame.network.DeviceTimers;

public abstract class GreenNetBaseFragment extends BaseFragment {
    protected static DeviceTimers.Tag netRequest;
}
