/*
 * Maps each action-model operation to one ModelMessageSender.send call, fixing the model name
 * "action", the operation name, the reply type and the ack flag. The cloud ids, device id, app
 * code, mesh type and the multiple and repeats counts pass through unchanged. Each method returns
 * what send returns, and operations with no body pass null as the request.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.ActionActionStatusResponse;
import com.calterex.internal.mesh.client.api.model.ActionActionStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionDeleteAckResponse;
import com.calterex.internal.mesh.client.api.model.ActionDeleteAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionDeleteRequest;
import com.calterex.internal.mesh.client.api.model.ActionGetActionAckResponse;
import com.calterex.internal.mesh.client.api.model.ActionGetActionAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionGetRequest;
import com.calterex.internal.mesh.client.api.model.ActionSetActionAckResponse;
import com.calterex.internal.mesh.client.api.model.ActionSetActionAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionSetActionRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The action model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class ActionModelApi {

    public int delete(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ActionDeleteRequest request, RequestSentCallback callback, ActionDeleteAckResponseCallback ackCallback) {
        // The ack argument is null here and in every method of this class; only the operation
        // name, request type and reply type vary between calls.
        return ModelMessageSender.send("action", "delete", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ActionDeleteAckResponse.class, ackCallback);
    }

    public int get(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ActionGetRequest request, RequestSentCallback callback, ActionGetActionAckResponseCallback ackCallback) {
        // Sends the ActionGetRequest as the body and expects an ActionGetActionAckResponse for the
        // ack callback.
        return ModelMessageSender.send("action", "get", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ActionGetActionAckResponse.class, ackCallback);
    }

    public int getActionStatus(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, ActionActionStatusResponseCallback ackCallback) {
        // Takes no request body, so null goes where the request object would be.
        return ModelMessageSender.send("action", "get_action_status", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, ActionActionStatusResponse.class, ackCallback);
    }

    public int setAction(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ActionSetActionRequest request, RequestSentCallback callback, ActionSetActionAckResponseCallback ackCallback) {
        // The reply is read as ActionSetActionAckResponse and handed to the ack callback of the
        // matching type.
        return ModelMessageSender.send("action", "set_action", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ActionSetActionAckResponse.class, ackCallback);
    }
}
