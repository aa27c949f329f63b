/*
 * Sends three POST requests to the server URL from Config.getCONFIGServerUrl for one tenant, site
 * and mesh: a device blacklist-state request, an object transfer and a response-opcode
 * registration. Each public method fills its path template with escaped ids, sets the
 * CsrmeshApplicationCode and Accept headers, and passes everything to the shared ApiInvoker
 * instance with an anonymous response callback. The method returns whatever invokeAPI returns.
 * Inside the callback, callback hears whether the request went out and ackCallback gets the typed
 * result. A 202 reply carries a ResponseLink that is handed to the shared ResponseLinkHandler,
 * whose own callback later delivers the ack.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.BlacklistDeviceStateResponse;
import com.calterex.internal.mesh.client.api.model.BlacklistDeviceStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ObjectTransferRequest;
import com.calterex.internal.mesh.client.api.model.ObjectTransferedResponse;
import com.calterex.internal.mesh.client.api.model.ObjectTransferedResponseCallback;
import com.calterex.internal.mesh.client.api.model.RegisterRespOpcodesResponse;
import com.calterex.internal.mesh.client.api.model.RegisterRespOpcodesResponseCallback;
import com.calterex.internal.mesh.client.api.model.RegisterResponseOpcodesRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields; every call builds its own path, maps and callbacks, so nothing carries over from
 * one request to the next.
 */
public class MeshConfigModelApi {

    public MeshConfigModelApi() {
    }

    /**
     * POSTs with no body to one device's blacklist state path. callback gets 0 when the request
     * was accepted, or the failing status otherwise. ackCallback gets a
     * BlacklistDeviceStateResponse, either straight from a 200 or, after a 202, from the link that
     * ResponseLinkHandler follows. A null tenantId, siteId, meshId or deviceId throws
     * NullPointerException at its toString call before anything is sent.
     */
    public int blacklistDeviceStateRequest(String authticket, String tenantId, String siteId, String meshId, String deviceId, RequestSentCallback callback, final BlacklistDeviceStateResponseCallback ackCallback) {


        Object postBody = null;

        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // The template has no {format} token, so this replace leaves it unchanged. Each following
        // line swaps one {name} token for escapeString of the matching id; for example,
        // {tenant_id} becomes the escaped tenantId.
        String path = "/blacklist/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/state".replaceAll("\\{format\\}", "json");
        String apiServeUrl = Config.getCONFIGServerUrl();
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

        // query params
        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
        // The same headerParams map, with this ticket in it, is later passed to
        // ResponseLinkHandler when a 202 is followed up.
        headerParams.put("CsrmeshApplicationCode", authticket);


        // Stripping "mediaType=", "{" and "}" from
        // "{mediaType=application/vnd.csrmesh.config.v1+json}" leaves
        // "application/vnd.csrmesh.config.v1+json". That one string becomes both the Accept header
        // and the content type.
        String acceptHeader = "{mediaType=" + "application/vnd.csrmesh.config.v1+json" + "}";
        headerParams.put("Accept", acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
        String contentType = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

        // The branch that reports only the send is taken when an "ack" query value is present and
        // is not exactly "true". Both flags are fixed here, at call time, and read later inside
        // the callback.
        boolean hasAckParam = queryParams!= null && queryParams.get("ack") != null && queryParams.get("ack").equals("true");
        boolean hasAckValueParam = queryParams.get("ack") != null;
        Integer httpStatus = -1;
        try {

            // The status handling below lives in onResponse and returns nothing, so the int this
            // method returns is the invokeAPI result, not the status seen by the callbacks.
            httpStatus = (Integer)apiInvoker.invokeAPI(apiServeUrl, path, "POST", queryParams, postBody, headerParams, contentType , new ApiInvoker.ApiResponseCallback() {

                public void onResponse(ApiInvoker.ApiResponse response) {

                    // errResponse is parsed only when the reply has an error body. It is handed,
                    // possibly null, to whichever callback fires.
                    ErrorResponse errResponse = null;
                    if(response.errResponse != null){
                        errResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                    }

                    // Only 200 and 202 count as accepted. Any other status falls to the final
                    // else: callback gets that status, and ackCallback is never called.
                    if(response.status == 200 || response.status == 202) {

                        // With an "ack" value other than "true", only the send is reported as 0,
                        // and no ack follows.
                        if(hasAckValueParam && !hasAckParam) {

                            if(callback != null) {callback.onRequestSent((0), response.requestID, errResponse);}
                        }
                        else
                        {
                            // For a 202 the send is reported as 0 first. The body is then read as
                            // a ResponseLink and given to ResponseLinkHandler with the same server
                            // URL, content type and headers as the original request.
                            if(response.status == 202) {
                                if(callback != null) {callback.onRequestSent((0), response.requestID, errResponse);}
                                try
                                {
                                    ResponseLink responseLink = (ResponseLink)ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    // errResponse is assigned twice, so it is not effectively
                                    // final and the inner anonymous callback cannot capture it.
                                    // This final copy carries it in, so the ack reports the error
                                    // body of the first reply, not of the followed-up one.
                                    final ErrorResponse outerError = errResponse;
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, apiServeUrl, contentType, headerParams, false, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        public void onResponse(ApiInvoker.ApiResponse response) {

                                            // The followed-up reply decides the ack. A 200 yields
                                            // the parsed result with code 0.
                                            if(response.status == 200 ) {

                                                try
                                                {
                                                    BlacklistDeviceStateResponse responseValue = (BlacklistDeviceStateResponse)ApiInvoker.deserialize(response.response, "", BlacklistDeviceStateResponse.class);
                                                    if(ackCallback != null) {ackCallback.onAckReceived(responseValue , 0 , response.requestID, outerError );}
                                                }
                                                catch (ApiException exception)
                                                {
                                                    throw exception;
                                                }
                                            }
                                            else
                                            {
                                                // Any other follow-up status gives an ack with a
                                                // null value and that status as its code; for
                                                // example, a 500 calls onAckReceived(null, 500,
                                                // requestID, outerError).
                                                if(ackCallback != null) {ackCallback.onAckReceived(null , response.status , response.requestID, outerError);}
                                            }
                                        }
                                    });
                                }
                                catch (ApiException exception )
                                {
                                    throw exception;
                                }
                            }
                            else if(response.status == 200)
                            {
                                try
                                {
                                    // For a direct 200 the result is already in this reply, so
                                    // ackCallback receives it with code 0 and callback is not
                                    // called at all.
                                    BlacklistDeviceStateResponse responseValue = (BlacklistDeviceStateResponse)ApiInvoker.deserialize(response.response, "", BlacklistDeviceStateResponse.class);
                                    if(ackCallback != null) {ackCallback.onAckReceived(responseValue , 0 , response.requestID, errResponse);}
                                }
                                catch (ApiException exception)
                                {
                                    throw exception;
                                }
                            }
                        }

                    }
                    else
                    {
                        // A failing status is passed through as is; for example, a 404 reply calls
                        // onRequestSent(404, requestID, errResponse).
                        if(callback != null) {callback.onRequestSent(response.status, response.requestID, errResponse);}
                    }
                }
            });

        } catch (ApiException ex) {

            // ApiException is rethrown unchanged, so the caller sees it directly and no int is
            // returned.
            throw ex;
        }

        return httpStatus;
    }


    /**
     * Follows the same flow as blacklistDeviceStateRequest, but posts objectTransferReq to the
     * mesh-level objecttransfer path, and the ack carries an ObjectTransferedResponse. A null
     * tenantId, siteId or meshId throws NullPointerException before sending.
     */
    public int objectTransfer(String authticket, String tenantId, String siteId, String meshId, ObjectTransferRequest objectTransferReq, RequestSentCallback callback, final ObjectTransferedResponseCallback ackCallback) {


        // objectTransferReq becomes the body exactly as passed, with no null check.
        Object postBody = objectTransferReq;

        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // This template has three tokens, so no device id is involved.
        String path = "/objecttransfer/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}".replaceAll("\\{format\\}", "json");
        String apiServeUrl = Config.getCONFIGServerUrl();
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));

        // query params
        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("CsrmeshApplicationCode", authticket);


        String acceptHeader = "{mediaType=" + "application/vnd.csrmesh.config.v1+json" + "}";
        // Strips to "application/vnd.csrmesh.config.v1+json", the same media type the blacklist
        // request uses for both Accept and content type.
        headerParams.put("Accept", acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
        String contentType = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

        // These flags mean the same as in blacklistDeviceStateRequest: a present "ack" value other
        // than "true" means only the send is reported.
        boolean hasAckParam = queryParams!= null && queryParams.get("ack") != null && queryParams.get("ack").equals("true");
        boolean hasAckValueParam = queryParams.get("ack") != null;
        Integer httpStatus = -1;
        try {

            // The transfer outcome reaches the caller only through the two callbacks; the returned
            // int is whatever invokeAPI gives back.
            httpStatus = (Integer)apiInvoker.invokeAPI(apiServeUrl, path, "POST", queryParams, postBody, headerParams, contentType , new ApiInvoker.ApiResponseCallback() {

                public void onResponse(ApiInvoker.ApiResponse response) {

                    ErrorResponse errResponse = null;
                    if(response.errResponse != null){
                        errResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                    }

                    // A 200 or 202 is treated as accepted; every other status goes only to
                    // callback.
                    if(response.status == 200 || response.status == 202) {

                        if(hasAckValueParam && !hasAckParam) {

                            if(callback != null) {callback.onRequestSent((0), response.requestID, errResponse);}
                        }
                        else
                        {
                            // A 202 reports the send as 0, then follows the ResponseLink from the
                            // body through ResponseLinkHandler.
                            if(response.status == 202) {
                                if(callback != null) {callback.onRequestSent((0), response.requestID, errResponse);}
                                try
                                {
                                    ResponseLink responseLink = (ResponseLink)ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    // This final copy lets the inner callback pass on the first
                                    // reply's error body, since errResponse itself is reassigned
                                    // and cannot be captured.
                                    final ErrorResponse outerError = errResponse;
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, apiServeUrl, contentType, headerParams, false, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        public void onResponse(ApiInvoker.ApiResponse response) {

                                            if(response.status == 200 ) {

                                                try
                                                {
                                                    ObjectTransferedResponse responseValue = (ObjectTransferedResponse)ApiInvoker.deserialize(response.response, "", ObjectTransferedResponse.class);
                                                    if(ackCallback != null) {ackCallback.onAckReceived(responseValue , 0 , response.requestID, outerError );}
                                                }
                                                catch (ApiException exception)
                                                {
                                                    throw exception;
                                                }
                                            }
                                            else
                                            {
                                                // A non-200 follow-up gives the ack a null
                                                // ObjectTransferedResponse and the follow-up status.
                                                if(ackCallback != null) {ackCallback.onAckReceived(null , response.status , response.requestID, outerError);}
                                            }
                                        }
                                    });
                                }
                                catch (ApiException exception )
                                {
                                    throw exception;
                                }
                            }
                            else if(response.status == 200)
                            {
                                try
                                {
                                    // A direct 200 delivers the parsed result with code 0;
                                    // callback is not told of the send in this case.
                                    ObjectTransferedResponse responseValue = (ObjectTransferedResponse)ApiInvoker.deserialize(response.response, "", ObjectTransferedResponse.class);
                                    if(ackCallback != null) {ackCallback.onAckReceived(responseValue , 0 , response.requestID, errResponse);}
                                }
                                catch (ApiException exception)
                                {
                                    throw exception;
                                }
                            }
                        }

                    }
                    else
                    {
                        // Failing statuses reach callback unchanged, together with any parsed
                        // error body.
                        if(callback != null) {callback.onRequestSent(response.status, response.requestID, errResponse);}
                    }
                }
            });

        } catch (ApiException ex) {

            // Rethrown as is, so no value is returned when invokeAPI throws.
            throw ex;
        }

        return httpStatus;
    }


    /**
     * POSTs opcodeRegister to the mesh's /opcode path on the configuration server. The callbacks
     * work as in the other two methods, with RegisterRespOpcodesResponse as the ack type. A null
     * id throws NullPointerException at its toString call before sending.
     */
    public int registerForReponseOpcode(String authticket, String tenantId, String siteId, String meshId, RegisterResponseOpcodesRequest opcodeRegister, RequestSentCallback callback, final RegisterRespOpcodesResponseCallback ackCallback) {


        // The registration request is sent as the body exactly as given.
        Object postBody = opcodeRegister;

        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/opcode".replaceAll("\\{format\\}", "json");
        String apiServeUrl = Config.getCONFIGServerUrl();
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
        // After the three replacements the path has the form
        // /tenants/<tenant>/sites/<site>/meshes/<mesh>/opcode, with each id escaped.
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));

        // query params
        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("CsrmeshApplicationCode", authticket);


        String acceptHeader = "{mediaType=" + "application/vnd.csrmesh.config.v1+json" + "}";
        // Accept and content type are both "application/vnd.csrmesh.config.v1+json" once the
        // braces and "mediaType=" are stripped.
        headerParams.put("Accept", acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
        String contentType = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

        // As in the other methods, a present "ack" query value other than "true" makes the
        // callback skip the ack.
        boolean hasAckParam = queryParams!= null && queryParams.get("ack") != null && queryParams.get("ack").equals("true");
        boolean hasAckValueParam = queryParams.get("ack") != null;
        Integer httpStatus = -1;
        try {

            // The registration result arrives only through ackCallback; the returned int is the
            // invokeAPI result.
            httpStatus = (Integer)apiInvoker.invokeAPI(apiServeUrl, path, "POST", queryParams, postBody, headerParams, contentType , new ApiInvoker.ApiResponseCallback() {

                public void onResponse(ApiInvoker.ApiResponse response) {

                    ErrorResponse errResponse = null;
                    if(response.errResponse != null){
                        errResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                    }

                    if(response.status == 200 || response.status == 202) {

                        if(hasAckValueParam && !hasAckParam) {

                            if(callback != null) {callback.onRequestSent((0), response.requestID, errResponse);}
                        }
                        else
                        {
                            // A 202 is reported to callback as 0 before its ResponseLink is
                            // followed, so callback always fires before ackCallback on this path.
                            if(response.status == 202) {
                                if(callback != null) {callback.onRequestSent((0), response.requestID, errResponse);}
                                try
                                {
                                    ResponseLink responseLink = (ResponseLink)ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    // A final copy is needed because errResponse is assigned twice
                                    // and the inner callback can only capture effectively final
                                    // locals.
                                    final ErrorResponse outerError = errResponse;
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, apiServeUrl, contentType, headerParams, false, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        public void onResponse(ApiInvoker.ApiResponse response) {

                                            if(response.status == 200 ) {

                                                try
                                                {
                                                    RegisterRespOpcodesResponse responseValue = (RegisterRespOpcodesResponse)ApiInvoker.deserialize(response.response, "", RegisterRespOpcodesResponse.class);
                                                    if(ackCallback != null) {ackCallback.onAckReceived(responseValue , 0 , response.requestID, outerError );}
                                                }
                                                catch (ApiException exception)
                                                {
                                                    throw exception;
                                                }
                                            }
                                            else
                                            {
                                                // When the follow-up is not 200, the ack gets a null
                                                // value and the follow-up status.
                                                if(ackCallback != null) {ackCallback.onAckReceived(null , response.status , response.requestID, outerError);}
                                            }
                                        }
                                    });
                                }
                                catch (ApiException exception )
                                {
                                    throw exception;
                                }
                            }
                            else if(response.status == 200)
                            {
                                try
                                {
                                    // A direct 200 goes straight to ackCallback with code 0,
                                    // skipping callback.
                                    RegisterRespOpcodesResponse responseValue = (RegisterRespOpcodesResponse)ApiInvoker.deserialize(response.response, "", RegisterRespOpcodesResponse.class);
                                    if(ackCallback != null) {ackCallback.onAckReceived(responseValue , 0 , response.requestID, errResponse);}
                                }
                                catch (ApiException exception)
                                {
                                    throw exception;
                                }
                            }
                        }

                    }
                    else
                    {
                        // Any status other than 200 or 202 reaches callback with that status.
                        if(callback != null) {callback.onRequestSent(response.status, response.requestID, errResponse);}
                    }
                }
            });

        } catch (ApiException ex) {

            // ApiException passes to the caller unchanged.
            throw ex;
        }

        return httpStatus;
    }


}
