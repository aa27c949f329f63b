/*
 * Builds request URLs, converts bodies to and from JSON with JsonUtil's mapper, and starts each
 * request asynchronously. invokeAPI returns a fresh id at once, and the HttpAsyncTask later
 * reports the answer through the callback, so callers use the id to match answers to requests. One
 * shared instance holds the id counter.
 */
package com.calterex.internal.mesh.client.impl;

import android.os.AsyncTask;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.GetFileResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the REST requests of the mesh client: each call gets a request id and runs in an
 * HttpAsyncTask, which hands the answer to the caller's ApiResponseCallback.
 */
public class ApiInvoker {

    private static final ApiInvoker INSTANCE = new ApiInvoker();
    /**
     * Atomic and starting at 1, so concurrent callers get distinct ids: 1, then 2, and so on.
     */
    private final AtomicInteger nextRequestId = new AtomicInteger(1);

    /** One answer: the HTTP status (or a negative transport code), its body or error body. */
    public static class ApiResponse {
        public int status;
        public String response;
        public String errResponse;
        public int requestID;
    }

    public interface ApiResponseCallback {
        void onResponse(ApiResponse response);
    }

    public static ApiInvoker getInstance() {
        return INSTANCE;
    }

    public String escapeString(String str) {
        try {
            // URLEncoder writes a space as '+', which is then replaced with %20, so "a b&c"
            // becomes "a%20b%26c". If UTF-8 is refused, the raw string is returned.
            return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static String serialize(Object obj) {
        try {
            return JsonUtil.getJsonMapper().writeValueAsString(obj);
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e);
        }
    }

    public static Object deserialize(String json, String containerType, Class<?> cls) {
        if (cls == GetFileResponse.class) {
            // a file is not JSON: its bytes are handed on as they came
            return new GetFileResponse(json.getBytes());
        }
        try {
            return JsonUtil.getJsonMapper().readValue(json, cls);
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e);
        }
    }

    public int invokeAPI(String host, String path, String method, Map<String, String> queryParams, Object body,
                         Map<String, String> headerParams, String contentType, ApiResponseCallback callback) {
        StringBuilder url = new StringBuilder(host).append(path);
        if (queryParams != null) {
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                // The first parameter opens the query with '?' and later ones join with '&'. A
                // path that already holds '?' gets '&' from the start. Example: path "/s" with {q:
                // "x y"} gives "/s?q=x%20y".
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(escapeString(param.getKey()))
                        .append('=').append(escapeString(param.getValue()));
            }
        }
        int requestId = nextRequestId.getAndIncrement();
        // Uses the thread pool executor, so requests run side by side. The header map is copied,
        // so it must be non-null, and later changes by the caller do not reach the request.
        new HttpAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, host, url.toString(), method, contentType,
                new HashMap<String, String>(headerParams), body, callback, requestId);
        return requestId;
    }
}
