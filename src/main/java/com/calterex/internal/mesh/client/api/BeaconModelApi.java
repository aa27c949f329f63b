/*
 * Maps the beacon model's five operations onto ModelMessageSender.send under the model name
 * "beacon". Each call fixes its operation name and reply type, while the ids, app code, mesh type
 * and counts pass through. Every call passes a null ack flag and returns send's request id, and
 * getTypes is the only one with no request body.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.BeaconBeaconStatusResponse;
import com.calterex.internal.mesh.client.api.model.BeaconBeaconStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconGetBeaconStatusRequest;
import com.calterex.internal.mesh.client.api.model.BeaconGetPayloadRequest;
import com.calterex.internal.mesh.client.api.model.BeaconPayloadAckResponse;
import com.calterex.internal.mesh.client.api.model.BeaconPayloadAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconSetPayloadRequest;
import com.calterex.internal.mesh.client.api.model.BeaconSetPayloadResponse;
import com.calterex.internal.mesh.client.api.model.BeaconSetPayloadResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconSetStatusRequest;
import com.calterex.internal.mesh.client.api.model.BeaconTypesResponse;
import com.calterex.internal.mesh.client.api.model.BeaconTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The beacon model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class BeaconModelApi {

    public int getBeaconStatus(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BeaconGetBeaconStatusRequest request, RequestSentCallback callback, BeaconBeaconStatusResponseCallback ackCallback) {
        // get_beacon_status and set_status both reply with BeaconBeaconStatusResponse, so one
        // callback type covers reading and setting the status.
        return ModelMessageSender.send("beacon", "get_beacon_status", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BeaconBeaconStatusResponse.class, ackCallback);
    }

    public int getPayload(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BeaconGetPayloadRequest request, RequestSentCallback callback, BeaconSetPayloadResponseCallback ackCallback) {
        // The reply to get_payload is typed BeaconSetPayloadResponse and goes to a
        // BeaconSetPayloadResponseCallback. set_payload replies with BeaconPayloadAckResponse
        // instead, so the two payload calls need different callbacks.
        return ModelMessageSender.send("beacon", "get_payload", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BeaconSetPayloadResponse.class, ackCallback);
    }

    public int getTypes(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, BeaconTypesResponseCallback ackCallback) {
        // No request body, so null is passed where the request would go.
        return ModelMessageSender.send("beacon", "get_types", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, BeaconTypesResponse.class, ackCallback);
    }

    public int setPayload(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BeaconSetPayloadRequest request, RequestSentCallback callback, BeaconPayloadAckResponseCallback ackCallback) {
        // Sends the BeaconSetPayloadRequest as the body and passes the reply to a
        // BeaconPayloadAckResponseCallback.
        return ModelMessageSender.send("beacon", "set_payload", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BeaconPayloadAckResponse.class, ackCallback);
    }

    public int setStatus(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BeaconSetStatusRequest request, RequestSentCallback callback, BeaconBeaconStatusResponseCallback ackCallback) {
        // Uses the same reply type as getBeaconStatus, so a status callback written for one also
        // fits the other.
        return ModelMessageSender.send("beacon", "set_status", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BeaconBeaconStatusResponse.class, ackCallback);
    }
}
