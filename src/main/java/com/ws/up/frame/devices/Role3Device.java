/*
 * A ProtocolDevice for role-3 records with no behaviour of its own. create is the static factory
 * form: it takes the record and its network and hands back a new instance typed as BaseDevice,
 * like the other roles.
 */
package com.ws.up.frame.devices;

import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * Protocol device of a mesh slave (role 3), the only role that takes group slots.
 */
public class Role3Device extends ProtocolDevice {
    protected Role3Device(DeviceTimers.Device conf, GlobalNetwork network) {
        super(conf, network);
    }

    public static BaseDevice create(DeviceTimers.Device conf, GlobalNetwork network) {
        return new Role3Device(conf, network);
    }
}
