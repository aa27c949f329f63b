/*
 * Wraps four config-server endpoints for gateways and mesh networks as asynchronous requests sent
 * through the shared ApiInvoker singleton. Each method builds a path on the config server URL and
 * puts the access code and a vendor JSON media type in the headers. It sends an empty body and
 * returns whatever request id invokeAPI hands back. Later an anonymous ApiResponseCallback
 * deserializes any error body and maps statuses 200, 201, 202 and 204 to code 0; any other status
 * is passed through as the code to the caller's callback, which may be null. The class has no
 * fields, so calls share no state here.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.AssociationStatusLink;
import com.calterex.internal.mesh.client.api.model.AssociationStatusLinkCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.GetGatewayProfileResponse;
import com.calterex.internal.mesh.client.api.model.GetGatewayProfileResponseCallback;
import com.calterex.internal.mesh.client.api.model.NewDeviceBroadCastStatusResponse;
import com.calterex.internal.mesh.client.api.model.NewDeviceBroadCastStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestCompleteCallback;
import com.calterex.internal.mesh.client.impl.ApiInvoker;

import java.util.HashMap;
import java.util.Map;

public class MeshConfigGatewayApi {

	/**
	 * Get Gateway Profile. 
	 * HTTP GET /gateways/profile
	 * @param authString  Gateway/Mesh network access code 
	 * @return request id of the queued request
	 */
	public int gatewayProfile(String authString, GetGatewayProfileResponseCallback actionCallback){
      // create path and map variables
	  ApiInvoker invoker = ApiInvoker.getInstance();
	  String apiURL = Config.getCONFIGServerUrl();
      // The literal has no {format} placeholder, so this replace leaves the path unchanged.
      String path = "/gateways/profile".replaceAll("\\{format\\}","json");
      
      // query params
      Map<String, String> queryParams = new HashMap<String, String>();
      Map<String, String> headerParams = new HashMap<String, String>();

		// The access code travels only as this header; no query parameters are added, so
		// queryParams stays empty.
		headerParams.put("CsrmeshApplicationCode",authString);

      // Stripping "mediaType=" and both braces turns the literal into
      // application/vnd.csrmesh.config.v1+json.
      String acceptType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", acceptType);
      
      String contentData = "";
	  // Stays -1 only if invokeAPI returns -1, since an ApiException thrown while queuing leaves
	  // the method without a return value.
	  int reqId = -1;
	  try {
	      reqId = invoker.invokeAPI(apiURL, path, "GET", queryParams, null, headerParams, contentData, 
				new ApiInvoker.ApiResponseCallback() {
					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						ErrorResponse eResponse = null;
						// The error body is parsed whatever the status, so a success callback can
						// still receive a non-null ErrorResponse.
						if(response.errResponse != null ) {
							eResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
						}
						// Only these four codes count as success; for example 204 with an empty
						// body reaches the callback as a null profile with code 0.
						if(response.status == 200 || response.status == 201 || response.status == 202 || response.status == 204) {
						try {
							// An empty body yields null instead of calling deserialize, so callers
							// must handle a null profile on success.
							GetGatewayProfileResponse gatewayProfileResponse = (response.response.length() > 0) ? 
								 (GetGatewayProfileResponse) ApiInvoker.deserialize(response.response, "", GetGatewayProfileResponse.class) : 
								 null;
							if(actionCallback!=null){
								actionCallback.onAckReceived(gatewayProfileResponse, 0, response.requestID, eResponse);
							}
						} catch (ApiException ex) {
							// A parse failure is rethrown out of onResponse, so the caller's
							// callback is not invoked for that response.
							throw ex;
						}
						} else {
							if(actionCallback != null) {
								// On failure the raw HTTP status becomes the code, e.g. a 404
								// arrives as onAckReceived(null, 404, requestID, error).
								actionCallback.onAckReceived(null, response.status, response.requestID, eResponse);
							}
						}
					}
				});
	  } catch (ApiException ex) {
         // Errors raised while queuing reach the caller directly rather than through the callback.
         throw ex;
      } 
	  return reqId;
	}
	
	/**
	 * Starts a new device broadcast on the gateways. 
	 * HTTP POST /gateways/masp/new_device_broadcast
	 * @param authString  Gateway/Mesh network access code 
	 * @return request id of the queued request
	 */
	public int newDeviceBroadcast(String authString, AssociationStatusLinkCallback actionCallback){
	      // create path and map variables
		  ApiInvoker invoker = ApiInvoker.getInstance();
		  String apiURL = Config.getCONFIGServerUrl();
	      // Same request building as gatewayProfile, but sent as a POST that starts the broadcast
	      // on the gateways.
	      String path = "/gateways/masp/new_device_broadcast".replaceAll("\\{format\\}","json");
	      
	      // query params
	      Map<String, String> queryParams = new HashMap<String, String>();
	      Map<String, String> headerParams = new HashMap<String, String>();

			headerParams.put("CsrmeshApplicationCode",authString);

	      String acceptType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
			headerParams.put("Accept", acceptType);
	      
	      // The POST carries no body; the server is told only by the path and headers.
	      String contentData = "".toString();
		  int reqId = -1;
		  try {
		      reqId = invoker.invokeAPI(apiURL, path, "POST", queryParams, null, headerParams, contentData, 
					new ApiInvoker.ApiResponseCallback() {
						@Override
						public void onResponse(ApiInvoker.ApiResponse response) {
							ErrorResponse eResponse = null;
							if(response.errResponse != null ) {
								eResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							}
							// On success the body, when present, is read as an
							// AssociationStatusLink for the caller.
							if(response.status == 200 || response.status == 201 || response.status == 202 || response.status == 204) {
								try {
									AssociationStatusLink associationStatusLink = (response.response.length() > 0) ? 
											 (AssociationStatusLink) ApiInvoker.deserialize(response.response, "", AssociationStatusLink.class) : 
											 null;
									if(actionCallback!=null){
										actionCallback.onAckReceived(associationStatusLink, 0, response.requestID, eResponse);
									}
								} catch (ApiException ex) {
									throw ex;
								}
							} else {
								if(actionCallback != null) {
									// A non-success status is reported with a null link and the
									// status as the code.
									actionCallback.onAckReceived(null, response.status, response.requestID, eResponse);
								}
							}
						}
					});
		  } catch (ApiException ex) {
	         throw ex;
	      } 
		  return reqId;
		}

		/**
		 * Remove Network 
		 * HTTP DELETE /meshes/{mesh_id}
		 * @param authString Gateway/Mesh network access code 
		 * @param meshId id of the mesh network 
		 * @return request id of the queued request
		 */
		public int removeNetwork(String authString, String meshId, RequestCompleteCallback actionCallback){
	      // create path and map variables
		  ApiInvoker invoker = ApiInvoker.getInstance();
		  String apiURL = Config.getCONFIGServerUrl();
	      // meshId must not be null because toString is called on it; its value goes through the
	      // invoker's escapeString before it fills the {mesh_id} slot.
	      String path = "/meshes/{mesh_id}".replaceAll("\\{format\\}","json").replaceAll("\\{mesh_id\\}", invoker.escapeString(meshId.toString()));
	      
	      // query params
	      Map<String, String> queryParams = new HashMap<String, String>();
	      Map<String, String> headerParams = new HashMap<String, String>();

		  headerParams.put("CsrmeshApplicationCode",authString);

	      String acceptType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		  headerParams.put("Accept", acceptType);
	      
	      String contentData = "".toString();
		  int reqId = -1;
		  try {
		      // The DELETE removes the mesh with the given id; the callback only reports
		      // completion, with no body to read.
		      reqId = invoker.invokeAPI(apiURL, path, "DELETE", queryParams, null, headerParams, contentData, 
					new ApiInvoker.ApiResponseCallback() {
						@Override
						public void onResponse(ApiInvoker.ApiResponse response) {
							ErrorResponse eResponse = null;
							if(response.errResponse != null ) {
								eResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							}
							// Unlike the other methods, nothing but the status and any error body
							// is used, so a success body is ignored.
							if(response.status == 200 || response.status == 201 || response.status == 202 || response.status == 204) {
								if(actionCallback!=null){
									actionCallback.onRequestCompleted(0, response.requestID, eResponse);
								}
							} else {
								if(actionCallback != null) {
									// Failure passes the HTTP status to onRequestCompleted, while
									// success passes 0.
									actionCallback.onRequestCompleted(response.status, response.requestID, eResponse);
								}
							}
						}
					});
		  } catch (ApiException ex) {
	         throw ex;
	      } 
		  return reqId;
		}

		/**
		 * Check status of New Device Broadcast 
		 * HTTP GET /gateways/masp/new_device_broadcast/status
		 * @param authString  Gateway/Mesh network access code 
		 * @return request id of the queued request
		 */
		public int statusNewDeviceBroadcast(String authString, NewDeviceBroadCastStatusResponseCallback actionCallback){
		      // create path and map variables
			  ApiInvoker invoker = ApiInvoker.getInstance();
			  String apiURL = Config.getCONFIGServerUrl();
		      // Polls the state of the broadcast started by newDeviceBroadcast, using the same
		      // headers and access code.
		      String path = "/gateways/masp/new_device_broadcast/status".replaceAll("\\{format\\}","json");
		      
		      // query params
		      Map<String, String> queryParams = new HashMap<String, String>();
		      Map<String, String> headerParams = new HashMap<String, String>();

				headerParams.put("CsrmeshApplicationCode",authString);

		      String acceptType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
				headerParams.put("Accept", acceptType);
		      
		      String contentData = "".toString();
			  int reqId = -1;
			  try {
			      // GET with an empty body; the id returned here matches response.requestID in the
			      // later callback, if invokeAPI keeps them in step.
			      reqId = invoker.invokeAPI(apiURL, path, "GET", queryParams, null, headerParams, contentData, 
						new ApiInvoker.ApiResponseCallback() {
							@Override
							public void onResponse(ApiInvoker.ApiResponse response) {
								ErrorResponse eResponse = null;
								if(response.errResponse != null ) {
									eResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
								}
								if(response.status == 200 || response.status == 201 || response.status == 202 || response.status == 204) {
									try {
										// An empty success body gives a null status object rather
										// than a parse attempt.
										NewDeviceBroadCastStatusResponse broadCastStatusResponse = (response.response.length() > 0) ? 
												 (NewDeviceBroadCastStatusResponse) ApiInvoker.deserialize(response.response, "", NewDeviceBroadCastStatusResponse.class) : 
												 null;
										if(actionCallback!=null){
											actionCallback.onAckReceived(broadCastStatusResponse, 0, response.requestID, eResponse);
										}
									} catch (ApiException ex) {
										throw ex;
									}
								} else {
									if(actionCallback != null) {
										// Failures reach the caller with a null status object, the
										// HTTP status as the code and any parsed error.
										actionCallback.onAckReceived(null, response.status, response.requestID, eResponse);
									}
								}
							}
						});
			  } catch (ApiException ex) {
		         throw ex;
		      } 
			  return reqId;
			}
}
