/*
 * Sends the asset model's get_state and set_state messages through ModelMessageSender.send under
 * the model name "asset". The ack flag is always null, and the caller's ids and counts pass
 * through unchanged.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.AssetSetStateRequest;
import com.calterex.internal.mesh.client.api.model.AssetStateResponse;
import com.calterex.internal.mesh.client.api.model.AssetStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The asset model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class AssetModelApi {

    public int getState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, AssetStateResponseCallback ackCallback) {
        // get_state has no request body, so null is passed in its place.
        return ModelMessageSender.send("asset", "get_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, AssetStateResponse.class, ackCallback);
    }

    public int setState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, AssetSetStateRequest request, RequestSentCallback callback, AssetStateResponseCallback ackCallback) {
        // Both calls expect an AssetStateResponse, so the same callback type handles a read or a
        // write.
        return ModelMessageSender.send("asset", "set_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, AssetStateResponse.class, ackCallback);
    }
}
