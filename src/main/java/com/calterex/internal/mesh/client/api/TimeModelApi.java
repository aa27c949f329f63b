/*
 * Maps the time model's get_state and set_state onto ModelMessageSender.send. Both replies are
 * parsed as TimeStateResponse, and both are always awaited because neither call passes an ack.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.TimeSetStateRequest;
import com.calterex.internal.mesh.client.api.model.TimeStateResponse;
import com.calterex.internal.mesh.client.api.model.TimeStateResponseCallback;

/**
 * The time model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class TimeModelApi {

    /**
     * Takes no request, so a null body is posted and the state arrives through the
     * TimeStateResponseCallback.
     */
    public int getState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, TimeStateResponseCallback ackCallback) {
        return ModelMessageSender.send("time", "get_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, TimeStateResponse.class, ackCallback);
    }

    /**
     * Posts the request as the JSON body; the reply has the same class as getState's.
     */
    public int setState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, TimeSetStateRequest request, RequestSentCallback callback, TimeStateResponseCallback ackCallback) {
        return ModelMessageSender.send("time", "set_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, TimeStateResponse.class, ackCallback);
    }
}
