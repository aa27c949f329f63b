/*
 * Nests a subclass of the callback-package ProtocolCallback that adds nothing, so it behaves
 * exactly like its parent.
 */
package com.ws.up.frame.devices.control;

/**
 * Holder of the device command callback under the name NetTrans uses.
 */
public interface DeviceControl extends Controllable {
    class ProtocolCallback extends com.ws.up.frame.devices.control.callback.ProtocolCallback {
    }
}
