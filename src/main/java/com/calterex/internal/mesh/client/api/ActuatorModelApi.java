/*
 * Forwards each actuator-model operation to ModelMessageSender.send under the model name
 * "actuator". The caller's ids, counts and request pass straight through, and each method returns
 * send's request id. setValue is the only method here that lets the caller choose the ack flag;
 * the others pass null.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.ActuatorGetTypesRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorGetValueAckRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorSetValueRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The actuator model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class ActuatorModelApi {

    public int getTypes(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ActuatorGetTypesRequest request, RequestSentCallback callback, ActuatorTypesResponseCallback ackCallback) {
        // The request body is sent as given, and the reply is typed ActuatorTypesResponse.
        return ModelMessageSender.send("actuator", "get_types", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ActuatorTypesResponse.class, ackCallback);
    }

    public int getValueAck(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ActuatorGetValueAckRequest request, RequestSentCallback callback, ActuatorValueAckResponseCallback ackCallback) {
        // getValueAck and setValue share ActuatorValueAckResponse as their reply type, so one
        // callback type serves both.
        return ModelMessageSender.send("actuator", "get_value_ack", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ActuatorValueAckResponse.class, ackCallback);
    }

    public int setValue(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, ActuatorSetValueRequest request, RequestSentCallback callback, ActuatorValueAckResponseCallback ackCallback) {
        // The caller's Boolean ack goes straight through, null included, where the other methods
        // fix it to null.
        return ModelMessageSender.send("actuator", "set_value", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, ack, request, callback, ActuatorValueAckResponse.class, ackCallback);
    }
}
