/*
 * Reads and writes a device's bearer-model state through ModelMessageSender.send under the model
 * name "bearer". The ack flag is null, and the caller's ids and counts pass through unchanged.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.BearerSetStateRequest;
import com.calterex.internal.mesh.client.api.model.BearerStateResponse;
import com.calterex.internal.mesh.client.api.model.BearerStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The bearer model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class BearerModelApi {

    public int getState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, BearerStateResponseCallback ackCallback) {
        // get_state sends null as the body.
        return ModelMessageSender.send("bearer", "get_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, BearerStateResponse.class, ackCallback);
    }

    public int setState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BearerSetStateRequest request, RequestSentCallback callback, BearerStateResponseCallback ackCallback) {
        // Both calls expect a BearerStateResponse, so one callback type serves a read or a write.
        return ModelMessageSender.send("bearer", "set_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BearerStateResponse.class, ackCallback);
    }
}
