/*
 * Maps every Controllable operation onto seven device-named methods, so an implementation supplies
 * only those and inherits execute, send and post as defaults. Blocking execute goes to the AndWait
 * methods. The send overloads go to send, sendWithType, sendAll or sendAllWithType, chosen by
 * single or array argument and by whether options are given. post goes to sendDefault.
 */
package com.ws.up.frame.devices.control;

import com.ws.up.frame.actions.ActContext.Action;
import com.ws.up.frame.actions.ActContext.ActionRecord;
import com.ws.up.frame.devices.BaseDevice.SendOptions;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;

/**
 * The {@link Controllable} operations under the names one device gives them.
 */
public interface DeviceApi extends DeviceController {
    int sendAndWait(Action action);

    int sendAllAndWait(Action[] actions);

    void send(Action action, ProtocolCallback callback);

    void sendWithType(Action action, ProtocolCallback callback, SendOptions options);

    void sendAll(Action[] actions, ProtocolCallback callback);

    void sendAllWithType(Action[] actions, ProtocolCallback callback, SendOptions options);

    void sendDefault(Action action, ProtocolCallback callback);

    @Override
    default int execute(ActionRecord action) {
        return sendAndWait(action);
    }

    @Override
    default int execute(ActionRecord[] actions) {
        return sendAllAndWait(actions);
    }

    @Override
    default void send(ActionRecord action, ProtocolCallback callback) {
        // The cast makes the call resolve to the abstract send(Action, ...) method. Without it,
        // the call would resolve back to this default overload and recurse.
        send((Action) action, callback);
    }

    @Override
    default void send(ActionRecord action, ProtocolCallback callback, SendOptions options) {
        sendWithType(action, callback, options);
    }

    @Override
    default void send(ActionRecord[] actions, ProtocolCallback callback) {
        sendAll(actions, callback);
    }

    @Override
    default void send(ActionRecord[] actions, ProtocolCallback callback, SendOptions options) {
        sendAllWithType(actions, callback, options);
    }

    @Override
    default void post(ActionRecord action, ProtocolCallback callback) {
        sendDefault(action, callback);
    }
}
