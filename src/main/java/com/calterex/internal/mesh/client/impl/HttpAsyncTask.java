/*
 * Runs one API call on an AsyncTask background thread and delivers the outcome to a callback.
 * doInBackground unpacks eight positional parameters and builds a CSRHttpClient with long timeouts
 * and three retries. It then encodes the body according to method and content type, and turns the
 * status and bytes returned by execute into an ApiInvoker.ApiResponse. Network and API failures
 * become responses with synthetic status codes sent to the same callback, while other exceptions
 * are only logged. The client is disconnected in a finally block whenever it was created.
 */
package com.calterex.internal.mesh.client.impl;

import android.os.AsyncTask;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.CreateFileRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * This task is executing HTTPClient request in the background asynchronously at execute() method call.
 * The execution code runs in background Thread, then calls the onResponse() 
 * of the ApiResponseCallback instance given in parameter as argument of execute() method.
 */
public class HttpAsyncTask extends AsyncTask<Object, String, Void> {

    /**
     * Returns null for a null body or when serialization yields null; callers then send a length
     * of 0.
     */
    private byte[] serializeBody(Object body) {
        byte[] byteArrayBody = null;
        if (body != null) {
            // serialize the body to JSON and encode it as UTF-8
            String requestBody = ApiInvoker.serialize(body);
            String charset = "UTF-8";
            if (requestBody != null) {
                byteArrayBody = requestBody.getBytes(Charset.forName(charset));
            }
            CSRLog.v("HttpAsyncTask", "serialized json body length: " + (byteArrayBody != null ? byteArrayBody.length : 0));

        }
        return byteArrayBody;
    }

    /**
     * Execute the request to the API in asynchronous mode as AsyncTask<params.1, params.2, params.3>
     *
     * @param params
     * params.1 = String host
     * params.2 = String url
     * params.3 = String httpMethod
     * params.4 = String contentType
     * params.5 = HashMap headers
     * params.6 = Object body
     * params.7 = ApiResponseCallback responseCallback - will be called if the server gives a response to the request (even asynchronously)
     * params.8 = Integer requestId - the request identifier
     */
    @Override
    protected Void doInBackground(Object... params) {
        // These casts run outside the try, so a wrong type or a short params array throws out of
        // doInBackground before any callback is made.
        String host = (String) params[0];
        String url = (String) params[1];
        String httpMethod = (String) params[2];
        String contentType = (String) params[3];
        HashMap<String, String> headers = (HashMap<String, String>) params[4];
        Object body = params[5];

        final ApiInvoker.ApiResponseCallback responseCallback = (ApiInvoker.ApiResponseCallback) params[6];
        final Integer requestID = (Integer) params[7];

        CSRLog.d("HttpAsyncTask", " === Details of request field ===");
        CSRLog.d("HttpAsyncTask", "Host : " + host);
        CSRLog.d("HttpAsyncTask", "Url : " + url);
        CSRLog.d("HttpAsyncTask", "HttpMethod : " + httpMethod);
        CSRLog.d("HttpAsyncTask", "ContentType : " + contentType);
        CSRLog.d("HttpAsyncTask", "Headers : " + (headers != null ? headers.keySet() : null));

        CSRHttpClient client = null;

        try {
            client = new CSRHttpClient(new URL(url));
            // Replaces the client's 10 s connect and 15 s read defaults with 60 s and 30 s.
            client.setCsrConnTimeout(CSRHttpClient.DEFAULT_CONN_TIMEOUT);
            client.setCsrSOTimeout(CSRHttpClient.DEFAULT_SO_TIMEOUT);
            client.setRecoverConnnectionRetryAttempts(CSRHttpClient.DEFAULT_CONNECTION_RETRY_ATTEMPT);

            Object data[] = null;
            if ("POST".equals(httpMethod) || "PUT".equals(httpMethod) || "PATCH".equals(httpMethod)) {
                // Raw uploads require a CreateFileRequest body and a numeric Content-Length entry
                // in headers; a missing entry makes parseLong throw, which the generic catch only
                // logs.
                if ("application/octet-stream".equals(contentType)) {
                    ByteArrayInputStream inputStream = ((CreateFileRequest) body).getContent();
                    byte[] byteArrayBody = CSRHttpClient.readStream(inputStream);
                    long contentLength = Long.parseLong(headers.get("Content-Length"));
                    CSRLog.d("HttpAsyncTask", "contentType: " + contentType + ", contentLength: " + contentLength + ", byteArrayBody length " + (byteArrayBody != null ? byteArrayBody.length : 0));
                    // Removed because addHeaders would otherwise replace the length computed from
                    // the bytes actually read with this caller-supplied value.
                    headers.remove("Content-Length");
                    
                    data = (Object[]) client.execute(httpMethod, contentType, byteArrayBody!=null?byteArrayBody.length:0, null, headers, byteArrayBody);
                } else {
                    // An absent or empty type defaults to JSON, matching what serializeBody
                    // produces.
                    if (contentType == null || contentType.isEmpty()) {
                        contentType = "application/json";
                    }
                    byte[] byteArrayBody = serializeBody(body);
                    data = (Object[]) client.execute(httpMethod, contentType, byteArrayBody!=null?byteArrayBody.length:0, null, headers, byteArrayBody);
                }
            } else {
                byte[] byteArrayBody = serializeBody(body);
                // Methods other than POST, PUT and PATCH send a Content-Length of 0, and
                // CSRHttpClient does not write a body for them.
                data = (Object[]) client.execute(httpMethod, contentType, 0, null, headers, byteArrayBody);
            }
            CSRLog.v("HttpAsyncTask", "response: status " + data[0]);
            
            ApiInvoker.ApiResponse resp = new ApiInvoker.ApiResponse();
            Integer status = (Integer) data[0];
            if (status == 204) {      // No content
                resp.response = "";
            } else if (status >= 200 && status < 300) {
                // The bytes are decoded with the platform default charset.
                resp.response = new String((byte[]) data[2]);
            } else {
                // Any other status, including 3xx since redirects are not followed, leaves
                // response null; the error body is kept only when the content type mentions json.
                // The connection is still open here because execute keeps it after a success.
                resp.response = null;
                if (client.getContentType() != null) {
                    if (client.getContentType().toLowerCase().contains("json")) {
                        resp.errResponse = new String((byte[]) data[2]);
                    } else {
                        resp.errResponse = null;
                    }
                }
            }
            resp.status = status;
            resp.requestID = requestID;

            CSRLog.d("HttpAsyncTask", " === Details of Response Data ===");
            CSRLog.d("HttpAsyncTask", "RequestId: " + resp.requestID);
            CSRLog.d("HttpAsyncTask", "Status: " + resp.status);
            CSRLog.d("HttpAsyncTask", "Response length: " + (resp.response != null ? resp.response.length() : 0));
            CSRLog.d("HttpAsyncTask", "Response error length: " + (resp.errResponse != null ? resp.errResponse.length() : 0));

            // return results to the request emitter
            responseCallback.onResponse(resp);

        } catch (IOException ex) {
            CSRLog.e("HttpAsyncTask", "IO Exception : " + ex);
            ApiInvoker.ApiResponse resp = new ApiInvoker.ApiResponse();
            // Exceptions reach here only after CSRHttpClient's retries are spent. ConnectException
            // is tested before SocketException, its superclass, so its own mapping applies: a
            // refusal or timeout message gives 400, and any other message gives -1002.
            if (ex instanceof UnknownHostException) {
                resp.status = -1003;
            } else if (ex instanceof MalformedURLException) {
                resp.status = 400;
            } else if ((ex instanceof SSLHandshakeException) || (ex instanceof SSLPeerUnverifiedException)) {
                resp.status = 401;
            } else if (ex instanceof ConnectException) {
                // A ConnectException with a null message is treated as a generic connection
                // failure.
                String message = ex.getMessage();
                if (message != null && (message.contains("Connection refused") || message.contains("The operation timed out"))) {
                    resp.status = 400;
                } else { 
                    resp.status = -1002;
                }
            } else if (ex instanceof SocketException 
                    || ex instanceof ProtocolException 
                    || ex instanceof SocketTimeoutException) {
                resp.status = -1002;
            } else {
                    // Any other IOException maps to 500, such as the FileNotFoundException thrown
                    // for a 404 that carries no error body.
                    resp.status = 500; 
            }
            resp.response = null;
            resp.requestID = requestID;
            // A second ApiException from the callback is ignored so it cannot escape the task.
            try {
                // return ex status code 
                responseCallback.onResponse(resp);
            } catch (ApiException ex2) {
            }
        } catch (ApiException ex) {
            // Also reached when the callback throws ApiException in the success path, so the
            // callback can be called a second time, now with status 500.
            CSRLog.e("HttpAsyncTask", "API Exception : " + ex);
            ApiInvoker.ApiResponse resp = new ApiInvoker.ApiResponse();
            // handle exception status code
            resp.status = 500;
            resp.response = null;
            resp.requestID = requestID;

            try {
                // return ex status code 
                responseCallback.onResponse(resp);
            } catch (ApiException ex2) {
            }
        } catch (Exception ex) {
            // Any other exception, such as a ClassCastException or NumberFormatException inside
            // the try, is logged at debug level and no callback is made.
            CSRLog.d("HttpAsyncTask", "Exception: " + ex);
        } finally {
            if (client != null) {
                // Releases the connection that execute kept open on success.
                client.disconnection();
            }
        }
        return null;
    }
}
