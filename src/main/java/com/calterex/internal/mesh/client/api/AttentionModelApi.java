/*
 * Sends the attention model's set_state message through ModelMessageSender.send under the model
 * name "attention", with a null ack flag, and returns send's request id.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.AttentionSetStateRequest;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponse;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The attention model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class AttentionModelApi {

    public int setState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, AttentionSetStateRequest request, RequestSentCallback callback, AttentionStateResponseCallback ackCallback) {
        // The AttentionSetStateRequest is the body, and the reply is read as
        // AttentionStateResponse for the ack callback.
        return ModelMessageSender.send("attention", "set_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, AttentionStateResponse.class, ackCallback);
    }
}
