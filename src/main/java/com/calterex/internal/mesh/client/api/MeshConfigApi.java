/*
 * Builds and sends asynchronous HTTP requests to a configuration service for tenants, their sites,
 * files stored under a tenant, and device blacklisting inside a site's mesh. Every public method
 * follows the same path. It gets the shared ApiInvoker, fills the path placeholders with escaped
 * ids, adds the optional arguments that are not null to a query map, sets the application-code and
 * Accept headers, and passes it all to invokeAPI with an anonymous ApiResponseCallback. That
 * callback parses any error body, reports statuses 200, 201, 202 and 204 as code 0, parses the
 * success body where the callback is typed, and forwards the outcome to the caller's callback. The
 * method returns the id that invokeAPI gives back.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.BlacklistDeviceRequest;
import com.calterex.internal.mesh.client.api.model.CreateFileRequest;
import com.calterex.internal.mesh.client.api.model.CreateFileResponse;
import com.calterex.internal.mesh.client.api.model.CreateFileResponseCallback;
import com.calterex.internal.mesh.client.api.model.CreateSiteRequest;
import com.calterex.internal.mesh.client.api.model.CreateSiteResponse;
import com.calterex.internal.mesh.client.api.model.CreateSiteResponseCallback;
import com.calterex.internal.mesh.client.api.model.CreateTenantRequest;
import com.calterex.internal.mesh.client.api.model.CreateTenantResponse;
import com.calterex.internal.mesh.client.api.model.CreateTenantResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.GetFileResponse;
import com.calterex.internal.mesh.client.api.model.GetFileResponseCallback;
import com.calterex.internal.mesh.client.api.model.GetSitesResponse;
import com.calterex.internal.mesh.client.api.model.GetSitesResponseCallback;
import com.calterex.internal.mesh.client.api.model.GetTenantsResponse;
import com.calterex.internal.mesh.client.api.model.GetTenantsResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestCompleteCallback;
import com.calterex.internal.mesh.client.api.model.SiteInfoResponse;
import com.calterex.internal.mesh.client.api.model.SiteInfoResponseCallback;
import com.calterex.internal.mesh.client.api.model.TenantInfoResponse;
import com.calterex.internal.mesh.client.api.model.TenantInfoResponseCallback;
import com.calterex.internal.mesh.client.api.model.UpdateSiteInfoRequest;
import com.calterex.internal.mesh.client.api.model.UpdateTenantInfoRequest;
import com.calterex.internal.mesh.client.impl.ApiInvoker;

import java.util.HashMap;
import java.util.Map;

/**
 * Declares no fields, so an instance holds no state of its own. The host comes from Config and the
 * invoker from ApiInvoker.getInstance(), and both are read again on every call rather than cached
 * here.
 */
public class MeshConfigApi {

	/**
	 * Posts body to the blacklist endpoint for one device, located by tenant, site and mesh. The
	 * outcome comes back through RequestCompleteCallback as a code and an optional ErrorResponse
	 * only; no success body is parsed. toString() is called on each of the four ids while the path
	 * is built. A null id therefore throws NullPointerException and nothing is sent. action and
	 * validity are optional query values.
	 */
	public int blacklistDevice(final String csrmeshApplicationCode, String tenantId, String siteId, String meshId, String deviceId, String action, Integer validity, BlacklistDeviceRequest body, final RequestCompleteCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        // Each {name} placeholder is replaced by the escaped id. With ids t1, s2, m3 and d4 the
        // template becomes /blacklist/tenants/ followed by escapeString("t1"), then /sites/ with
        // escapeString("s2"), and so on down to the device segment.
        String path = "/blacklist/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()))
            .replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()))
            .replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		// Both maps are new on every call and are handed to invokeAPI. Nothing in this method
		// reads or changes them after that call.
		Map<String, String> headerParams = new HashMap<String, String>();

		// String.valueOf turns a null reference into the text "null". This test therefore leaves
		// out any argument the caller passed as null, so a null action sends no action parameter
		// at all.
		if (!"null".equals(String.valueOf(action)))
			queryParams.put("action", String.valueOf(action));
// The same rule holds for the Integer validity: null adds nothing, while validity = 30 adds
// validity=30 to the query map.
if (!"null".equals(String.valueOf(validity)))
			queryParams.put("validity", String.valueOf(validity));
// The media type is written as a template. Removing "mediaType=" leaves the type wrapped in
// braces, and the brace removal in the Accept header step below leaves only the bare vendor JSON
// type.
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		// The application code goes into the headers exactly as passed. HashMap accepts a null
		// value, so a null code is stored here rather than rejected.
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
// The request body is described with the same vendor JSON type that the Accept header asks for.
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		// Starts at -1 and is overwritten by the value invokeAPI returns. If invokeAPI throws, the
		// exception leaves the method and this value is never returned.
		Integer requestID = -1;

		try {
			// POST with body as the payload. The anonymous callback below runs when ApiInvoker
			// delivers the response, and it is the only place where the caller's callback is
			// invoked.
			requestID = apiInvoker.invokeAPI(host, path, "POST", queryParams, body, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					// Parsed as soon as an error body is present and before the status is checked,
					// so a success callback can still receive a non-null ErrorResponse.
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					// Only these four statuses count as success. For example, 201 reaches the
					// caller as code 0, while 404 or 500 is passed through unchanged as the code.
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						// A null callback is allowed, and the outcome is then simply not reported.
						if (callback != null)
							callback.onRequestCompleted(0, aResponse.requestID, errResponse);
					}
					else {
						// The raw HTTP status becomes the code, so a caller can tell success (0)
						// from any failure (nonzero).
						if (callback != null)
							callback.onRequestCompleted(aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			// An ApiException raised while the request is started reaches the caller unchanged.
			throw ex;
		}
		// This is the id given by invokeAPI. The callback separately receives aResponse.requestID
		// from the response object.
		return requestID;
	}
	/**
	 * Uploads a file under a tenant with PUT to /tenants/{tenant_id}/files/{file_name}. The
	 * request is sent as an octet-stream body and contentLength as the Content-Length header. The
	 * reply arrives as a CreateFileResponse through onAckReceived. tenantId and fileName must be
	 * non-null, because toString() is called on both. overwrite, parentRev and deletionPolicy are
	 * optional query values.
	 */
	public int createFile(final String csrmeshApplicationCode, String contentLength, String tenantId, String fileName, Boolean overwrite, String parentRev, String deletionPolicy, CreateFileRequest request, final CreateFileResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/files/{file_name}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "file_name" + "\\}", apiInvoker.escapeString(fileName.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		// Boolean.FALSE is sent as overwrite=false rather than left out; only null drops the
		// parameter.
		if (!"null".equals(String.valueOf(overwrite)))
			queryParams.put("overwrite", String.valueOf(overwrite));
// The query names use underscores, so parentRev is sent as parent_rev and deletionPolicy as
// deletion_policy.
if (!"null".equals(String.valueOf(parentRev)))
			queryParams.put("parent_rev", String.valueOf(parentRev));
if (!"null".equals(String.valueOf(deletionPolicy)))
			queryParams.put("deletion_policy", String.valueOf(deletionPolicy));
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
// Content-Length is taken from the caller as a string and stored as given. Nothing here measures
// request to derive or compare it.
headerParams.put("Content-Length", contentLength);
		headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
// The upload body is declared as raw bytes, unlike the JSON bodies of the create and update
// methods.
String headerContentType = "{mediaType=application/octet-stream}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// PUT to the same path that deleteFile and getFile use with DELETE and GET.
			requestID = apiInvoker.invokeAPI(host, path, "PUT", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					// Stays null on every failure path, so a failed call always hands the callback
					// a null response together with the nonzero status.
					CreateFileResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// An empty success body, as a 204 normally has, gives a null response
							// without calling deserialize. A non-empty body is parsed as
							// CreateFileResponse before the callback fires.
							response = (aResponse.response.length() > 0) ? (CreateFileResponse) ApiInvoker.deserialize(aResponse.response, "", CreateFileResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							// A parse failure raised as ApiException leaves onResponse, so the
							// caller's callback is not invoked for that response.
							throw ex;
						}
					}
					else {
						// On failure no body is parsed; the callback gets a null response, the
						// HTTP status and any parsed ErrorResponse.
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Creates a site with POST to /tenants/{tenant_id}/sites, where the path carries no site id.
	 * The overload below instead names the site in the path. The new site's details come back as
	 * CreateSiteResponse. A null tenantId throws before anything is sent.
	 */
	public int createSite(final String csrmeshApplicationCode, String tenantId, CreateSiteRequest request, final CreateSiteResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/sites".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		// No optional arguments exist here, so queryParams is passed to invokeAPI empty.
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// request is the JSON body and is passed through unchanged; this class does not
			// validate it.
			requestID = apiInvoker.invokeAPI(host, path, "POST", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					CreateSiteResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// A success with an empty body gives the callback a null
							// CreateSiteResponse alongside code 0. Callers must allow for both
							// being possible.
							response = (aResponse.response.length() > 0) ? (CreateSiteResponse) ApiInvoker.deserialize(aResponse.response, "", CreateSiteResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						// On failure, such as a 409 status, the callback receives null, 409, the
						// request id and any ErrorResponse.
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Overload that POSTs to /tenants/{tenant_id}/sites/{site_id}, so the caller chooses the site
	 * id. deleteSite, getSiteInfo and updateSite use the same path with DELETE, GET and PATCH.
	 * Both ids must be non-null.
	 */
	public int createSite(final String csrmeshApplicationCode, String tenantId, String siteId, CreateSiteRequest request, final CreateSiteResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        // Replacement runs in order, tenant first, then site. Each placeholder appears once, so
        // each id lands in exactly one segment.
        String path = "/tenants/{tenant_id}/sites/{site_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// Apart from the path, this call is identical to the other createSite, including the
			// CreateSiteResponse callback type.
			requestID = apiInvoker.invokeAPI(host, path, "POST", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					CreateSiteResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Parses the body only when it has at least one character, the same
							// rule used by every typed method here.
							response = (aResponse.response.length() > 0) ? (CreateSiteResponse) ApiInvoker.deserialize(aResponse.response, "", CreateSiteResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Creates a tenant with POST to /tenants. The path has no placeholders, so no id is needed or
	 * checked. The result arrives as CreateTenantResponse.
	 */
	public int createTenant(final String csrmeshApplicationCode, CreateTenantRequest request, final CreateTenantResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        // Nothing is substituted into this path, so unlike the other methods this one cannot fail
        // on a null id.
        String path = "/tenants".replaceAll("\\{format\\}","json");

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// request is sent as the JSON body described by the content type above.
			requestID = apiInvoker.invokeAPI(host, path, "POST", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					CreateTenantResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// An empty success body yields a null CreateTenantResponse; otherwise
							// the body is parsed into that type.
							response = (aResponse.response.length() > 0) ? (CreateTenantResponse) ApiInvoker.deserialize(aResponse.response, "", CreateTenantResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						// Any status outside the four success codes is forwarded as is, with a
						// null response.
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Overload that POSTs to /tenants/{tenant_id}, naming the tenant in the path. getTenantInfo,
	 * updateTenant and deleteTenant use the same path with GET, PATCH and DELETE. A null tenantId
	 * throws NullPointerException before the request is built.
	 */
	public int createTenant(final String csrmeshApplicationCode, String tenantId, CreateTenantRequest request, final CreateTenantResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// Same body, headers and callback handling as the unnamed createTenant; only the path
			// differs.
			requestID = apiInvoker.invokeAPI(host, path, "POST", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					CreateTenantResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Uses the same empty-body rule: a length of zero gives null, and
							// anything else is parsed as CreateTenantResponse.
							response = (aResponse.response.length() > 0) ? (CreateTenantResponse) ApiInvoker.deserialize(aResponse.response, "", CreateTenantResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Deletes a tenant's file with DELETE on /tenants/{tenant_id}/files/{file_name} and reports a
	 * code only. tenantId and fileName must be non-null.
	 */
	public int deleteFile(final String csrmeshApplicationCode, String tenantId, String fileName, final RequestCompleteCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/files/{file_name}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "file_name" + "\\}", apiInvoker.escapeString(fileName.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
// No body is sent, so the content-type template is empty and the brace removal leaves it empty.
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// The body argument is null because DELETE carries no payload here.
			requestID = apiInvoker.invokeAPI(host, path, "DELETE", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						// Success statuses collapse to code 0, so a caller cannot tell 200 from
						// 204 through this callback.
						if (callback != null)
							callback.onRequestCompleted(0, aResponse.requestID, errResponse);
					}
					else {
						if (callback != null)
							callback.onRequestCompleted(aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Deletes one site with DELETE on /tenants/{tenant_id}/sites/{site_id}, the path that the
	 * site-naming createSite posts to. The outcome comes back only as a code and an optional
	 * ErrorResponse.
	 */
	public int deleteSite(final String csrmeshApplicationCode, String tenantId, String siteId, final RequestCompleteCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/sites/{site_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// Like deleteFile, this passes a null body and an empty content type.
			requestID = apiInvoker.invokeAPI(host, path, "DELETE", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						// Code 0 means one of 200, 201, 202 or 204. Any other status is passed on
						// unchanged in the branch below.
						if (callback != null)
							callback.onRequestCompleted(0, aResponse.requestID, errResponse);
					}
					else {
						if (callback != null)
							callback.onRequestCompleted(aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Deletes a tenant with DELETE on /tenants/{tenant_id}. A null tenantId throws before any
	 * request is made.
	 */
	public int deleteTenant(final String csrmeshApplicationCode, String tenantId, final RequestCompleteCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// Again no body is sent; the response is handled as in the other delete methods.
			requestID = apiInvoker.invokeAPI(host, path, "DELETE", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						if (callback != null)
							callback.onRequestCompleted(0, aResponse.requestID, errResponse);
					}
					else {
						// A failed delete, for example a 404, reports 404 as the code, with any
						// error body that came back.
						if (callback != null)
							callback.onRequestCompleted(aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Fetches a stored file with GET on /tenants/{tenant_id}/files/{file_name}. A non-empty
	 * success body is parsed into a GetFileResponse. Both ids must be non-null.
	 */
	public int getFile(final String csrmeshApplicationCode, String tenantId, String fileName, final GetFileResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/files/{file_name}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "file_name" + "\\}", apiInvoker.escapeString(fileName.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
// Asks for octet-stream rather than the vendor JSON type used by the other methods. The body that
// comes back is still passed to ApiInvoker.deserialize for GetFileResponse.
String headerAccept = "{mediaType=application/octet-stream}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// GET with a null body and an empty content type, as in the other read methods.
			requestID = apiInvoker.invokeAPI(host, path, "GET", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					GetFileResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// An empty body leaves response null, so a caller can get code 0 with
							// no file object.
							response = (aResponse.response.length() > 0) ? (GetFileResponse) ApiInvoker.deserialize(aResponse.response, "", GetFileResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Reads a file's metadata with GET on /tenants/{tenant_id}/file_metadata/{file_name}. The
	 * reply is parsed into CreateFileResponse and delivered through CreateFileResponseCallback,
	 * the same types createFile uses, so one handler can serve both.
	 */
	public int getFileInfo(final String csrmeshApplicationCode, String tenantId, String fileName, final CreateFileResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        // The metadata path differs from the file path only in the file_metadata segment; the ids
        // are filled the same way.
        String path = "/tenants/{tenant_id}/file_metadata/{file_name}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "file_name" + "\\}", apiInvoker.escapeString(fileName.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			requestID = apiInvoker.invokeAPI(host, path, "GET", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					CreateFileResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Parsed as CreateFileResponse whenever the success body is non-empty.
							response = (aResponse.response.length() > 0) ? (CreateFileResponse) ApiInvoker.deserialize(aResponse.response, "", CreateFileResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Reads one site with GET on /tenants/{tenant_id}/sites/{site_id}. The reply is parsed into
	 * SiteInfoResponse, the same type updateSite reports after a PATCH.
	 */
	public int getSiteInfo(final String csrmeshApplicationCode, String tenantId, String siteId, final SiteInfoResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/sites/{site_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// Sends no body and no query values, only the path and the two headers.
			requestID = apiInvoker.invokeAPI(host, path, "GET", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					SiteInfoResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Empty success body gives null, and otherwise a SiteInfoResponse.
							response = (aResponse.response.length() > 0) ? (SiteInfoResponse) ApiInvoker.deserialize(aResponse.response, "", SiteInfoResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Lists a tenant's sites with GET on /tenants/{tenant_id}/sites. Six optional filters and
	 * paging values map to query parameters, and only tenantId is required. The reply is parsed
	 * into GetSitesResponse.
	 */
	public int getSites(final String csrmeshApplicationCode, String tenantId, String queryType, String pattern, String state, Integer pageSize, Integer page, Integer maximum, final GetSitesResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/sites".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		// Each optional value is added only when not null, under a snake-case name: queryType goes
		// as query_type and pageSize as page_size.
		if (!"null".equals(String.valueOf(queryType)))
			queryParams.put("query_type", String.valueOf(queryType));
if (!"null".equals(String.valueOf(pattern)))
			queryParams.put("pattern", String.valueOf(pattern));
if (!"null".equals(String.valueOf(state)))
			queryParams.put("state", String.valueOf(state));
// For example, pageSize = 20, page = 3 and everything else null yields exactly two entries,
// page_size=20 and page=3. A HashMap gives them no fixed order.
if (!"null".equals(String.valueOf(pageSize)))
			queryParams.put("page_size", String.valueOf(pageSize));
if (!"null".equals(String.valueOf(page)))
			queryParams.put("page", String.valueOf(page));
// maximum follows the same null rule; 0 is not null and is sent as maximum=0.
if (!"null".equals(String.valueOf(maximum)))
			queryParams.put("maximum", String.valueOf(maximum));
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			requestID = apiInvoker.invokeAPI(host, path, "GET", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					GetSitesResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Parsed into GetSitesResponse only when the body is non-empty;
							// otherwise the callback gets null with code 0.
							response = (aResponse.response.length() > 0) ? (GetSitesResponse) ApiInvoker.deserialize(aResponse.response, "", GetSitesResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Reads one tenant with GET on /tenants/{tenant_id}. The reply is parsed into
	 * TenantInfoResponse, the same type updateTenant reports.
	 */
	public int getTenantInfo(final String csrmeshApplicationCode, String tenantId, final TenantInfoResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// GET with no body. The tenant id travels only in the path.
			requestID = apiInvoker.invokeAPI(host, path, "GET", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					TenantInfoResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// A zero-length success body yields null; anything else is parsed as
							// TenantInfoResponse.
							response = (aResponse.response.length() > 0) ? (TenantInfoResponse) ApiInvoker.deserialize(aResponse.response, "", TenantInfoResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Lists tenants with GET on /tenants. It uses the same six optional query values as getSites
	 * but needs no id, so no argument here can throw while the path is built.
	 */
	public int getTenants(final String csrmeshApplicationCode, String queryType, String pattern, String state, Integer pageSize, Integer page, Integer maximum, final GetTenantsResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants".replaceAll("\\{format\\}","json");

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		// Null arguments are left out, so passing null for all six sends a bare /tenants request
		// with an empty query map.
		if (!"null".equals(String.valueOf(queryType)))
			queryParams.put("query_type", String.valueOf(queryType));
if (!"null".equals(String.valueOf(pattern)))
			queryParams.put("pattern", String.valueOf(pattern));
if (!"null".equals(String.valueOf(state)))
			queryParams.put("state", String.valueOf(state));
if (!"null".equals(String.valueOf(pageSize)))
			queryParams.put("page_size", String.valueOf(pageSize));
if (!"null".equals(String.valueOf(page)))
			queryParams.put("page", String.valueOf(page));
// maximum is the last optional value; a non-null Integer is sent in decimal, for example
// maximum=100.
if (!"null".equals(String.valueOf(maximum)))
			queryParams.put("maximum", String.valueOf(maximum));
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "";
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			requestID = apiInvoker.invokeAPI(host, path, "GET", queryParams, null, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					GetTenantsResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Parsed into GetTenantsResponse when the success body is non-empty.
							response = (aResponse.response.length() > 0) ? (GetTenantsResponse) ApiInvoker.deserialize(aResponse.response, "", GetTenantsResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Changes a site with PATCH on /tenants/{tenant_id}/sites/{site_id}, sending request as the
	 * JSON body. The reply is parsed into SiteInfoResponse and delivered through the same callback
	 * type as getSiteInfo.
	 */
	public int updateSite(final String csrmeshApplicationCode, String tenantId, String siteId, UpdateSiteInfoRequest request, final SiteInfoResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}/sites/{site_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()))
            .replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// PATCH carries request as its body, unlike the GET on the same path, which sends
			// none.
			requestID = apiInvoker.invokeAPI(host, path, "PATCH", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					SiteInfoResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// Success with an empty body gives null; otherwise the updated site is
							// parsed as SiteInfoResponse.
							response = (aResponse.response.length() > 0) ? (SiteInfoResponse) ApiInvoker.deserialize(aResponse.response, "", SiteInfoResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		return requestID;
	}
	/**
	 * Changes a tenant with PATCH on /tenants/{tenant_id}, sending request as the JSON body. The
	 * reply is delivered through TenantInfoResponseCallback, like getTenantInfo. A null tenantId
	 * throws before the request is built.
	 */
	public int updateTenant(final String csrmeshApplicationCode, String tenantId, UpdateTenantInfoRequest request, final TenantInfoResponseCallback callback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// create path and map variables
		String host = Config.getCONFIGServerUrl();
        String path = "/tenants/{tenant_id}".replaceAll("\\{format\\}","json")
            .replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		
		
String headerAccept = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
headerParams.put("Accept", headerAccept.replaceAll("\\{", "").replaceAll("\\}", ""));
String headerContentType = "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=", "");
		String contentType = headerContentType.replaceAll("\\{", "").replaceAll("\\}", "");
		Integer requestID = -1;

		try {
			// The body is the UpdateTenantInfoRequest. Headers and response handling match
			// updateSite.
			requestID = apiInvoker.invokeAPI(host, path, "PATCH", queryParams, request, headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
				@Override
				public void onResponse(ApiInvoker.ApiResponse aResponse) {
					TenantInfoResponse response = null;
					ErrorResponse errResponse = null;
					if (aResponse.errResponse != null)
						errResponse = (ErrorResponse) ApiInvoker.deserialize(aResponse.errResponse, "ErrorResponse", ErrorResponse.class);
					if (
						aResponse.status == 200
							||
						aResponse.status == 201
							||
						aResponse.status == 202
							||
						aResponse.status == 204
						) {
						try {
							// A non-empty success body is parsed into TenantInfoResponse, and an
							// empty one gives null.
							response = (aResponse.response.length() > 0) ? (TenantInfoResponse) ApiInvoker.deserialize(aResponse.response, "", TenantInfoResponse.class) : null; 
							if (callback != null)
								callback.onAckReceived(response, 0, aResponse.requestID, errResponse);
						} catch (ApiException ex) {
							throw ex;
						}
					}
					else {
						if (callback != null)
							callback.onAckReceived(response, aResponse.status, aResponse.requestID, errResponse);
					}
				}
			});
		} catch (ApiException ex) {
			throw ex;
		}
		// Returns the id from invokeAPI, as every method here does. If invokeAPI throws, the
		// exception propagates instead.
		return requestID;
	}
}
