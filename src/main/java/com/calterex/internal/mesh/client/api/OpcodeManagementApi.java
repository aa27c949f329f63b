/*
 * Sends opcode traffic to the server URL from Config.getCNCServerUrl. issueOpcode POSTs an opcode
 * message to one device, with optional mesh_type, multiple and repeats query values, and reports
 * the outcome through a RequestCompleteCallback. opcodeMessage GETs the entry for one opcode id,
 * optionally with reply_after, and hands any parsed OpcodeMessageResponse to an ack callback. Both
 * methods build the path from escaped ids, send authticket as CsrmeshApplicationCode with the
 * vd08r16 media type as Accept, and report 200, 201, 202 and 204 alike as code 0.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.IssueExtendedOpcodeMessageRequest;
import com.calterex.internal.mesh.client.api.model.OpcodeMessageResponse;
import com.calterex.internal.mesh.client.api.model.OpcodeMessageResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestCompleteCallback;
import com.calterex.internal.mesh.client.impl.ApiInvoker;

import java.util.HashMap;
import java.util.Map;

public class OpcodeManagementApi {

    public OpcodeManagementApi() {
    }

    /**
     * A null tenantId, siteId, meshId or deviceId throws NullPointerException at its toString call
     * before sending. The result comes back only through callback; the int returned is the
     * invokeAPI value.
     */
    public int issueOpcode (String tenantId, String siteId, String meshId, String deviceId, String meshType, String authticket, Integer multipleFlag, Integer repeat, IssueExtendedOpcodeMessageRequest opcodetosend, RequestCompleteCallback callback) {


        Object postBody = null;

        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}".replaceAll("\\{format\\}", "json");

        String apiServeUrl = Config.getCNCServerUrl();
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));


        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();

        // The body stays null when no opcode is supplied. Each optional query value, meshType
        // included, is added only when it is non-null and its text is not "null".
        if (opcodetosend != null)
            postBody = opcodetosend;

        // query params
        if (meshType != null && !"null".equals(meshType.toString()))
            queryParams.put("mesh_type", meshType.toString());

        // For example, multipleFlag 1 and repeat 3 add multiple=1 and repeats=3, while a null
        // repeat leaves repeats out of the query.
        if (multipleFlag != null && !"null".equals(multipleFlag.toString()))
            queryParams.put("multiple", multipleFlag.toString());

        if (repeat != null && !"null".equals(repeat.toString()))
            queryParams.put("repeats", repeat.toString());

        headerParams.put("CsrmeshApplicationCode", authticket);

        // Both strings strip to "application/vnd.csrmesh.vd08r16+json", which is sent as the
        // content type and as the Accept header.
        String contentType = ("{mediaType=" + "application/vnd.csrmesh.vd08r16+json" + "}").replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
        String acceptHeader = "{mediaType=" + "application/vnd.csrmesh.vd08r16+json" + "}";
        headerParams.put("Accept", acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));

        Integer httpStatus = -1;
        try {

            httpStatus = (Integer)apiInvoker.invokeAPI(apiServeUrl, path, "POST", queryParams, postBody, headerParams, contentType,
                    new ApiInvoker.ApiResponseCallback() {

                        public void onResponse(ApiInvoker.ApiResponse response) {

                            ErrorResponse errResponse = null;
                            if (response.errResponse != null)
                                errResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);

                            // Any of 200, 201, 202 or 204 is reported as 0, and other statuses
                            // pass through unchanged, so callers test for 0 rather than for 200.
                            if (response.status == 200 || response.status == 201 || response.status == 202 || response.status == 204) {

                            if ( callback != null) {
                                callback.onRequestCompleted(0, response.requestID, errResponse);
                            }
                            } else {

                                 if (callback != null) {
                                     // For example, a 400 reply calls onRequestCompleted(400,
                                     // requestID, errResponse).
                                     callback.onRequestCompleted(response.status, response.requestID, errResponse);
                                }

                            }
                        }
                    });
        } catch (ApiException ex) {
            throw ex;
        }
        return httpStatus;
    }


    /**
     * GETs the entry for opcodeId under the mesh. ackCallback gets the parsed
     * OpcodeMessageResponse, or null, with code 0 on success, or null with the reply status on
     * failure. A null id throws NullPointerException before sending.
     */
    public int opcodeMessage(String tenantId, String siteId, String meshId, String opcodeId, String authticket, Long reply_after, final OpcodeMessageResponseCallback ackCallback) {

        Object postBody = null;

        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/opcode/{opcode_id}".replaceAll("\\{format\\}", "json");
        String apiServeUrl = Config.getCNCServerUrl();
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
        path = path.replaceAll("\\{" + "opcode_id" + "\\}", apiInvoker.escapeString(opcodeId.toString()));

        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();

        // reply_after is sent only when it is present; for example, 500 becomes reply_after=500.
        if (reply_after != null && !"null".equals(reply_after.toString()))
            queryParams.put("reply_after", reply_after.toString());

        headerParams.put("CsrmeshApplicationCode", authticket);

        // The GET carries no body, so an empty string fills the content-type argument of
        // invokeAPI.
        String bodyContent = "";

        String acceptHeader = "{mediaType=" + "application/vnd.csrmesh.vd08r16+json" + "}";
        headerParams.put("Accept", acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));

        Integer httpStatus = -1;
        try {

            httpStatus = (Integer)apiInvoker.invokeAPI(apiServeUrl, path, "GET", queryParams, postBody, headerParams, bodyContent, new ApiInvoker.ApiResponseCallback() {

                        public void onResponse(ApiInvoker.ApiResponse response) {
                            ErrorResponse errResponse = null;
                            if (response.errResponse != null)
                                errResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);

                            if (response.status == 200 || response.status == 201 || response.status == 202 || response.status == 204) {
                                try {
                                    // An empty body gives a null value with code 0 instead of a
                                    // parse attempt; for example, a 204 with no content reaches
                                    // the ack as (null, 0).
                                    OpcodeMessageResponse responseValue = (response.response.length() > 0)? (OpcodeMessageResponse) ApiInvoker.deserialize(response.response, "", OpcodeMessageResponse.class): null;
                                    if (ackCallback != null)
                                        ackCallback.onAckReceived(responseValue, 0, response.requestID, errResponse);
                                } catch (ApiException exception) {
                                    throw exception;
                                }

                            } else {

                                  // On a failing status the ack carries no value, only that status
                                  // and any parsed error body.
                                  if (ackCallback != null)
                                    ackCallback.onAckReceived(null, response.status, response.requestID, errResponse);

                            }
                        }
                    });
        } catch (ApiException ex) {
            // ApiException reaches the caller unchanged, and no int is returned in that case.
            throw ex;
        }
        return httpStatus;
    }

}
