/*
 * Both defaults only forward. execute posts the action with its callback; executeMerged sends it
 * through the Controllable send overload, so any merging depends on how the implementation's send
 * handles a burst.
 */
package com.ws.up.frame.devices.control;

import com.ws.up.frame.actions.ActContext.BaseContext;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;

/**
 * {@link Controllable} as the colour and level controls drive it: execute sends each value,
 * executeMerged goes through the throttle so a burst of values is merged.
 */
public interface DeviceController extends DeviceActor {
    default void execute(BaseContext action, ProtocolCallback callback) {
        post(action, callback);
    }

    default void executeMerged(BaseContext action, ProtocolCallback callback) {
        send(action, callback);
    }
}
