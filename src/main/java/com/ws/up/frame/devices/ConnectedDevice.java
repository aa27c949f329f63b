/*
 * Every packet the device receives goes through the reply check of BaseDevice. handleIncoming
 * hands it to handleFrame, which returns what handleResponse returns, so a subclass that overrides
 * handleFrame changes both paths.
 */
package com.ws.up.frame.devices;

import com.ws.up.base.comm.CommRequest;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * A device reached over a link, whose incoming frames are parsed by its subclass.
 */
public abstract class ConnectedDevice extends BaseDevice {
    protected ConnectedDevice(DeviceTimers.Device conf, GlobalNetwork network) {
        super(conf, network);
    }

    /** Reply and session bookkeeping of a frame; true when it was a reply to a request. */
    public boolean handleFrame(CommRequest message) {
        return handleResponse(message);
    }

    /** Incoming packets are taken as frames: replies first, then what the device reports. */
    @Override
    public boolean handleIncoming(CommRequest request) {
        return handleFrame(request);
    }
}
