/*
 * Maps the group model's three messages onto ModelMessageSender.send. Each call fixes the model
 * name "group", the message segment that ends the POST path, and the class the device's reply is
 * parsed into. All three pass a null ack, so no ack query parameter is sent and a 202 is always
 * followed to the device's reply.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.GroupGetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.GroupGetNumberOfModelGroupidsRequest;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponse;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponse;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupSetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The group model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class GroupModelApi {

    /**
     * Sends get_model_groupid with the request object as the JSON body; meshType, multiple and
     * repeats become query parameters only when they are non-null.
     */
    public int getModelGroupid(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, GroupGetModelGroupidRequest request, RequestSentCallback callback, GroupModelGroupidResponseCallback ackCallback) {
        return ModelMessageSender.send("group", "get_model_groupid", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, GroupModelGroupidResponse.class, ackCallback);
    }

    /**
     * Sends get_number_of_model_groupids; the device's answer is parsed as
     * GroupNumberOfModelGroupidsResponse before it reaches the ack callback.
     */
    public int getNumberOfModelGroupids(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, GroupGetNumberOfModelGroupidsRequest request, RequestSentCallback callback, GroupNumberOfModelGroupidsResponseCallback ackCallback) {
        return ModelMessageSender.send("group", "get_number_of_model_groupids", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, GroupNumberOfModelGroupidsResponse.class, ackCallback);
    }

    /**
     * Sends set_model_groupid; its reply is parsed into the same GroupModelGroupidResponse as
     * getModelGroupid's, so one callback type serves both.
     */
    public int setModelGroupid(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, GroupSetModelGroupidRequest request, RequestSentCallback callback, GroupModelGroupidResponseCallback ackCallback) {
        return ModelMessageSender.send("group", "set_model_groupid", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, GroupModelGroupidResponse.class, ackCallback);
    }
}
