/*
 * Nests an empty subclass of the shared ProtocolCallback that adds no behaviour of its own.
 */
package com.ws.up.frame.devices.protocol;

/**
 * Holder of the device command callback under the name GreenLightControl uses.
 */
public class Callbacks {
    public static class ProtocolCallback extends com.ws.up.frame.devices.control.callback.ProtocolCallback {
    }
}
