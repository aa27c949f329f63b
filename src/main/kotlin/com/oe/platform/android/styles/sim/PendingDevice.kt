package com.oe.platform.android.styles.sim

import com.oe.platform.android.entity.Target

/**
 * A device shown on the pending page with the warning text its last report raised.
 */
class PendingDevice(val target: Target, var status: String)
