/*
 * Maps the beacon-proxy model's add, remove, device and status operations onto
 * ModelMessageSender.send under the model name "beaconproxy". Each call fixes the operation name
 * and reply type, passes a null ack flag and returns send's request id. The two queries send no
 * body.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.BeaconProxyAddRequest;
import com.calterex.internal.mesh.client.api.model.BeaconProxyCommandStatusDevicesResponse;
import com.calterex.internal.mesh.client.api.model.BeaconProxyCommandStatusDevicesResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconProxyDevicesResponse;
import com.calterex.internal.mesh.client.api.model.BeaconProxyDevicesResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconProxyProxyStatusResponse;
import com.calterex.internal.mesh.client.api.model.BeaconProxyProxyStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconProxyRemoveRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The beaconproxy model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class BeaconProxyModelApi {

    public int add(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BeaconProxyAddRequest request, RequestSentCallback callback, BeaconProxyCommandStatusDevicesResponseCallback ackCallback) {
        // add and remove share BeaconProxyCommandStatusDevicesResponse as their reply type, so one
        // callback type handles both.
        return ModelMessageSender.send("beaconproxy", "add", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BeaconProxyCommandStatusDevicesResponse.class, ackCallback);
    }

    public int remove(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, BeaconProxyRemoveRequest request, RequestSentCallback callback, BeaconProxyCommandStatusDevicesResponseCallback ackCallback) {
        // Sends the BeaconProxyRemoveRequest as the body; only the request type and operation name
        // differ from add.
        return ModelMessageSender.send("beaconproxy", "remove", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, BeaconProxyCommandStatusDevicesResponse.class, ackCallback);
    }

    public int getDevices(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, BeaconProxyDevicesResponseCallback ackCallback) {
        // Takes no request body and reads the reply as BeaconProxyDevicesResponse.
        return ModelMessageSender.send("beaconproxy", "get_devices", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, BeaconProxyDevicesResponse.class, ackCallback);
    }

    public int getStatus(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, BeaconProxyProxyStatusResponseCallback ackCallback) {
        // Like getDevices, it sends null as the body, but its reply is typed
        // BeaconProxyProxyStatusResponse.
        return ModelMessageSender.send("beaconproxy", "get_status", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, BeaconProxyProxyStatusResponse.class, ackCallback);
    }
}
