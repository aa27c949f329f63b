/*
 * Maps the config model's operations onto ModelMessageSender.send under the model name "config".
 * Each method fixes its operation name and reply type, while the cloud ids, device id, app code,
 * mesh type and counts pass through. Every method except resetDevice passes a null ack flag and
 * returns send's request id. Get and set methods for the same setting share a reply type, so a
 * caller can handle both with one callback type.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponse;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigGetInfoRequest;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponse;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigMessageParamsResponse;
import com.calterex.internal.mesh.client.api.model.ConfigMessageParamsResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponse;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigResetDeviceRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetDeviceIdentifierRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetMessageParamsRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetParametersRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The config model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class ConfigModelApi {

    public int discoverDevice(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, ConfigDeviceIdentifierResponseCallback ackCallback) {
        // Sends no body, and its reply is typed ConfigDeviceIdentifierResponse, the same type
        // setDeviceIdentifier expects.
        return ModelMessageSender.send("config", "discover_device", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, ConfigDeviceIdentifierResponse.class, ackCallback);
    }

    public int getInfo(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ConfigGetInfoRequest request, RequestSentCallback callback, ConfigInfoResponseCallback ackCallback) {
        // Sends the ConfigGetInfoRequest as the body and reads the reply as ConfigInfoResponse.
        return ModelMessageSender.send("config", "get_info", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ConfigInfoResponse.class, ackCallback);
    }

    public int getMessageParams(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, ConfigMessageParamsResponseCallback ackCallback) {
        // No body; the reply is ConfigMessageParamsResponse, which it shares with
        // setMessageParams.
        return ModelMessageSender.send("config", "get_message_params", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, ConfigMessageParamsResponse.class, ackCallback);
    }

    public int getParameters(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, ConfigParametersResponseCallback ackCallback) {
        // No body; the reply is ConfigParametersResponse, which it shares with setParameters.
        return ModelMessageSender.send("config", "get_parameters", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, ConfigParametersResponse.class, ackCallback);
    }

    public int setDeviceIdentifier(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ConfigSetDeviceIdentifierRequest request, RequestSentCallback callback, ConfigDeviceIdentifierResponseCallback ackCallback) {
        // Sends the ConfigSetDeviceIdentifierRequest as the body; the reply goes to the same
        // callback type discoverDevice uses.
        return ModelMessageSender.send("config", "set_device_identifier", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ConfigDeviceIdentifierResponse.class, ackCallback);
    }

    public int setMessageParams(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ConfigSetMessageParamsRequest request, RequestSentCallback callback, ConfigMessageParamsResponseCallback ackCallback) {
        // The reply type matches getMessageParams, so a read and a write land on the same callback
        // type.
        return ModelMessageSender.send("config", "set_message_params", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ConfigMessageParamsResponse.class, ackCallback);
    }

    public int setParameters(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, ConfigSetParametersRequest request, RequestSentCallback callback, ConfigParametersResponseCallback ackCallback) {
        // Sends the ConfigSetParametersRequest as the body; the reply type matches getParameters.
        return ModelMessageSender.send("config", "set_parameters", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, ConfigParametersResponse.class, ackCallback);
    }

    /** Asks the device to reset; the device sends no reply. */
    public int resetDevice(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, ConfigResetDeviceRequest request, RequestSentCallback callback) {
        // With no reply expected, repeats is fixed to null, the ack flag to false rather than
        // null, the reply type to Object and the ack callback to null. Only the
        // RequestSentCallback hears about this request. The multiple count and the other arguments
        // still pass through, and the request id from send is returned.
        return ModelMessageSender.send("config", "reset_device", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, null, false, request, callback, Object.class, null);
    }
}
