/*
 * A ProtocolDevice for role-1 records with no behaviour of its own. create is the static factory
 * form: it takes the record and its network and hands back a new instance typed as BaseDevice.
 */
package com.ws.up.frame.devices;

import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * Protocol device of a device that reports its own info (role 1).
 */
public class Role1Device extends ProtocolDevice {
    protected Role1Device(DeviceTimers.Device conf, GlobalNetwork network) {
        super(conf, network);
    }

    public static BaseDevice create(DeviceTimers.Device conf, GlobalNetwork network) {
        return new Role1Device(conf, network);
    }
}
