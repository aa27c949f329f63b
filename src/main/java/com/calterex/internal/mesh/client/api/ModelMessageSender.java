/*
 * Builds one HTTP POST per model message and routes the outcome to two callbacks: the sent
 * callback for acceptance or failure, and the ack callback for the device's parsed reply. send
 * assembles the path, query and headers, then hands them to ApiInvoker together with a callback
 * that classifies the status. When a link is followed, ResponseLinkHandler makes a second request
 * that reuses the same invoker, URL, content type and headers. Both paths end in deliver.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one mesh model message to a device (or group) through the command and control server:
 * POST /tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/{model}/{message}.
 * As in MeshConfigModelApi: a 202 tells the sent callback 0 and the ResponseLink is followed for
 * the device's reply; a 200 is the reply at once; ack=false asks for no reply; any other status
 * goes to the sent callback.
 */
class ModelMessageSender {

    static <R> int send(String model, String message, String tenantId, String siteId, String meshId, String deviceId,
                        String appCode, String meshType, Integer multiple, Integer repeats, Boolean ack, Object body,
                        final RequestSentCallback callback, final Class<R> responseClass, final ResponseCallback<R> ackCallback) {
        // Uses one shared invoker, which the callbacks capture so that the follow-up request uses
        // it too.
        final ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // Read on every call and captured here, so a later Config.setCNCServerUrl affects only new
        // sends, not a link that is already being followed.
        final String apiServeUrl = Config.getCNCServerUrl();
        // The ids are escaped, but model and message are appended as given, so they must already
        // be path-safe, as the API classes' literals are.
        String path = "/tenants/" + apiInvoker.escapeString(tenantId) + "/sites/" + apiInvoker.escapeString(siteId)
                + "/meshes/" + apiInvoker.escapeString(meshId) + "/devices/" + apiInvoker.escapeString(deviceId)
                + "/" + model + "/" + message;
        // Only non-null options are added; for example, multiple=3 with repeats=null sends
        // multiple=3 and no repeats parameter.
        Map<String, String> queryParams = new HashMap<String, String>();
        if (meshType != null) queryParams.put("mesh_type", meshType);
        if (multiple != null) queryParams.put("multiple", multiple.toString());
        if (repeats != null) queryParams.put("repeats", repeats.toString());
        if (ack != null) queryParams.put("ack", ack.toString());
        // The test tolerates null: only an explicit false sets noReply, while null and true both
        // expect a reply.
        final boolean noReply = Boolean.FALSE.equals(ack);
        // The same media type is sent as both Content-Type and Accept, and it is reused for the
        // link follow-up.
        final String contentType = "application/vnd.csrmesh.vd08r16+json";
        final Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("CsrmeshApplicationCode", appCode);
        headerParams.put("Accept", contentType);

        // Returns invokeAPI's result at once; both callbacks run later, from the invoker's
        // response.
        return apiInvoker.invokeAPI(apiServeUrl, path, "POST", queryParams, body, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
            public void onResponse(ApiInvoker.ApiResponse response) {
                // Parsed once so that every branch passes on the same ErrorResponse, which is null
                // when there is no error body.
                final ErrorResponse errResponse = response.errResponse == null ? null
                        : (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                // Any other status, for example 404, goes to the sent callback unchanged, and the
                // ack callback is never called.
                if (response.status != 200 && response.status != 202) {
                    if (callback != null) callback.onRequestSent(response.status, response.requestID, errResponse);
                } else if (noReply || response.status == 202) {
                    if (callback != null) callback.onRequestSent(0, response.requestID, errResponse);
                    if (!noReply) {
                        ResponseLink link = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                        ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, apiServeUrl, contentType, headerParams, false, link, response.requestID, new ApiInvoker.ApiResponseCallback() {
                            public void onResponse(ApiInvoker.ApiResponse reply) {
                                ErrorResponse error = reply.errResponse == null ? null
                                        : (ErrorResponse) ApiInvoker.deserialize(reply.errResponse, "ErrorResponse", ErrorResponse.class);
                                deliver(reply, error, responseClass, ackCallback);
                            }
                        });
                    }
                } else {
                    // A 200 while a reply is expected carries the reply itself; on this path the
                    // sent callback is not called at all.
                    deliver(response, errResponse, responseClass, ackCallback);
                }
            }
        });
    }

    /**
     * Returns quietly when there is no ack callback. A 200 body is parsed into responseClass and
     * reported with status 0; any other status is reported as a null reply with the raw status.
     */
    private static <R> void deliver(ApiInvoker.ApiResponse response, ErrorResponse error, Class<R> responseClass, ResponseCallback<R> ackCallback) {
        if (ackCallback == null) return;
        if (response.status == 200) {
            ackCallback.onAckReceived(responseClass.cast(ApiInvoker.deserialize(response.response, "", responseClass)), 0, response.requestID, error);
        } else {
            ackCallback.onAckReceived(null, response.status, response.requestID, error);
        }
    }
}
