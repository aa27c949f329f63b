package com.ws.up.frame.devices.model;

import com.ws.up.frame.devices.control.Controllable;

/**
 * A {@link Controllable} as the device catalogue names it.
 */
public interface DeviceModel extends Controllable {
}
