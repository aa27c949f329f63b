/*
 * Maps the sensor model's five messages onto ModelMessageSender.send with the model name "sensor".
 * Each sends its request object as the JSON body. Only writeValue exposes ack, so the others
 * always wait for the device's reply. State messages reply with SensorStateResponse, value
 * messages with SensorValueResponse, and get_types with SensorTypesResponse.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.SensorGetStateRequest;
import com.calterex.internal.mesh.client.api.model.SensorGetTypesRequest;
import com.calterex.internal.mesh.client.api.model.SensorReadValueRequest;
import com.calterex.internal.mesh.client.api.model.SensorSetStateRequest;
import com.calterex.internal.mesh.client.api.model.SensorStateResponse;
import com.calterex.internal.mesh.client.api.model.SensorStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.SensorTypesResponse;
import com.calterex.internal.mesh.client.api.model.SensorTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.SensorValueResponse;
import com.calterex.internal.mesh.client.api.model.SensorValueResponseCallback;
import com.calterex.internal.mesh.client.api.model.SensorWriteValueRequest;

/**
 * The sensor model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class SensorModelApi {

    /**
     * Passes a null ack, so on a 202 the sender follows the link and the SensorStateResponse
     * reaches the ack callback.
     */
    public int getState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, SensorGetStateRequest request, RequestSentCallback callback, SensorStateResponseCallback ackCallback) {
        return ModelMessageSender.send("sensor", "get_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, SensorStateResponse.class, ackCallback);
    }

    /**
     * Sends get_types; its reply is the only sensor reply parsed as SensorTypesResponse.
     */
    public int getTypes(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, SensorGetTypesRequest request, RequestSentCallback callback, SensorTypesResponseCallback ackCallback) {
        return ModelMessageSender.send("sensor", "get_types", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, SensorTypesResponse.class, ackCallback);
    }

    /**
     * Sends read_value and shares SensorValueResponse with writeValue, so one callback type can
     * serve both.
     */
    public int readValue(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, SensorReadValueRequest request, RequestSentCallback callback, SensorValueResponseCallback ackCallback) {
        return ModelMessageSender.send("sensor", "read_value", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, SensorValueResponse.class, ackCallback);
    }

    /**
     * Shares SensorStateResponse with getState and offers no ack choice, so the reply is always
     * awaited.
     */
    public int setState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, SensorSetStateRequest request, RequestSentCallback callback, SensorStateResponseCallback ackCallback) {
        return ModelMessageSender.send("sensor", "set_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, SensorStateResponse.class, ackCallback);
    }

    /**
     * The only sensor call with ack: false makes a 200 or 202 end at the sent callback with 0 and
     * skips the value reply, while null leaves the query parameter out.
     */
    public int writeValue(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, SensorWriteValueRequest request, RequestSentCallback callback, SensorValueResponseCallback ackCallback) {
        return ModelMessageSender.send("sensor", "write_value", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, ack, request, callback, SensorValueResponse.class, ackCallback);
    }
}
