/*
 * The action-sending contract shared by single devices, group members and groups. Each call takes
 * one ActionRecord or an array of them, and the send overloads that take SendOptions carry options
 * for that one call.
 */
package com.ws.up.frame.devices.control;

import com.ws.up.frame.actions.ActContext.ActionRecord;
import com.ws.up.frame.devices.BaseDevice.SendOptions;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;

/**
 * Something actions can be sent to: one device, a group member or a whole group. execute waits for
 * the result; send and post return at once and report through the callback.
 */
public interface Controllable {
    int execute(ActionRecord action);

    int execute(ActionRecord[] actions);

    void send(ActionRecord action, ProtocolCallback callback);

    void send(ActionRecord action, ProtocolCallback callback, SendOptions options);

    void send(ActionRecord[] actions, ProtocolCallback callback);

    void send(ActionRecord[] actions, ProtocolCallback callback, SendOptions options);

    void post(ActionRecord action, ProtocolCallback callback);
}
