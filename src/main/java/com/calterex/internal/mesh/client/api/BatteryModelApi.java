/*
 * Asks a device for its battery state through one ModelMessageSender.send call under the model
 * name "battery", and returns send's request id.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.BatteryStateResponse;
import com.calterex.internal.mesh.client.api.model.BatteryStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The battery model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class BatteryModelApi {

    public int getState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, BatteryStateResponseCallback ackCallback) {
        // There is no request body and no ack flag, so both go as null; the reply is typed
        // BatteryStateResponse.
        return ModelMessageSender.send("battery", "get_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, BatteryStateResponse.class, ackCallback);
    }
}
