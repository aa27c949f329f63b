/*
 * Adds the names scenes and rooms use on top of Controllable. apply and applyWithCallback post the
 * action, without or with a callback; perform executes it and returns the code that execute
 * returns.
 */
package com.ws.up.frame.devices.control;

import com.ws.up.frame.actions.ActContext.BaseContext;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.devices.model.DeviceModel;

/**
 * {@link Controllable} as scenes and rooms drive it.
 */
public interface DeviceActor extends DeviceModel {
    default void apply(BaseContext action) {
        post(action, null);
    }

    default void applyWithCallback(BaseContext action, ProtocolCallback callback) {
        post(action, callback);
    }

    default int perform(BaseContext action) {
        return execute(action);
    }
}
