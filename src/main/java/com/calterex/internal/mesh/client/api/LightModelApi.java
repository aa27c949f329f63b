/*
 * Maps the light model's messages onto ModelMessageSender.send with the model name "light". The
 * two getters send no body, and setColorTemp passes a request but no ack flag. The other four
 * setters let the caller choose ack; an explicit false makes the sender report success on the sent
 * callback alone and never call the ack callback. Every reply is parsed as LightStateResponse
 * except the white ones, which use LightWhiteResponse.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.LightSetColorTempRequest;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetPowerLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetRgbRequest;
import com.calterex.internal.mesh.client.api.model.LightSetWhiteRequest;
import com.calterex.internal.mesh.client.api.model.LightStateResponse;
import com.calterex.internal.mesh.client.api.model.LightStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.LightWhiteResponse;
import com.calterex.internal.mesh.client.api.model.LightWhiteResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

/**
 * The light model's messages over the cloud bearer (see ModelMessageSender). Each call returns its
 * request id; the device's reply comes to the ack callback.
 */
public class LightModelApi {

    /**
     * Sends get_state with a null body because the message takes no parameters; the reply is
     * parsed as LightStateResponse.
     */
    public int getState(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, LightStateResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "get_state", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, LightStateResponse.class, ackCallback);
    }

    /**
     * Sends get_white with no body; unlike get_state, its answer is parsed as LightWhiteResponse.
     */
    public int getWhite(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, RequestSentCallback callback, LightWhiteResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "get_white", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, null, callback, LightWhiteResponse.class, ackCallback);
    }

    /**
     * Has no ack parameter, so the reply is always awaited: on a 202 the sender follows the
     * returned link to it.
     */
    public int setColorTemp(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, LightSetColorTempRequest request, RequestSentCallback callback, LightStateResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "set_color_temp", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, null, request, callback, LightStateResponse.class, ackCallback);
    }

    /**
     * With ack=null the query parameter is left out; ack=true adds ack=true and waits for the
     * reply; ack=false adds ack=false, and a 200 or 202 then only gives the sent callback 0.
     */
    public int setLevel(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, LightSetLevelRequest request, RequestSentCallback callback, LightStateResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "set_level", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, ack, request, callback, LightStateResponse.class, ackCallback);
    }

    /**
     * Handles ack the same way as setLevel; the request object is the JSON body of
     * set_power_level.
     */
    public int setPowerLevel(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, LightSetPowerLevelRequest request, RequestSentCallback callback, LightStateResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "set_power_level", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, ack, request, callback, LightStateResponse.class, ackCallback);
    }

    /**
     * Handles ack the same way as setLevel; with ack=false the LightStateResponseCallback is never
     * invoked, even when the server accepts the request.
     */
    public int setRgb(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, LightSetRgbRequest request, RequestSentCallback callback, LightStateResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "set_rgb", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, ack, request, callback, LightStateResponse.class, ackCallback);
    }

    /**
     * Replies with LightWhiteResponse, not LightStateResponse, so like getWhite it needs a
     * LightWhiteResponseCallback.
     */
    public int setWhite(String tenantId, String siteId, String meshId, String deviceId, String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, LightSetWhiteRequest request, RequestSentCallback callback, LightWhiteResponseCallback ackCallback) {
        return ModelMessageSender.send("light", "set_white", tenantId, siteId, meshId, deviceId, appCode, meshType, multiple, repeats, ack, request, callback, LightWhiteResponse.class, ackCallback);
    }
}
