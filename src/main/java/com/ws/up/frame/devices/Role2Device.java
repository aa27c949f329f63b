/*
 * A ProtocolDevice for role-2 records with no behaviour of its own. create is the static factory
 * form: it takes the record and its network and hands back a new instance typed as BaseDevice.
 */
package com.ws.up.frame.devices;

import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * Protocol device of a router or gateway (role 2).
 */
public class Role2Device extends ProtocolDevice {
    protected Role2Device(DeviceTimers.Device conf, GlobalNetwork network) {
        super(conf, network);
    }

    public static BaseDevice create(DeviceTimers.Device conf, GlobalNetwork network) {
        return new Role2Device(conf, network);
    }
}
