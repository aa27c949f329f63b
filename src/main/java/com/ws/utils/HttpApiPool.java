/*
 * Sends JSON API requests through one shared AsyncHttpClient to the current entry of a list of
 * server base URLs, with a per-request timeout and server failover. send builds the request on the
 * worker thread and hands it to a dedicated looper thread, which starts the async call and
 * schedules an abort task on the timer. Success and failure act only if they can still remove that
 * abort task, so a request reports once unless the timeout runs first. Failures and timeouts count
 * toward moving to the next server after ten. ApiRequest and ApiResponse carry body text, and
 * ApiResponse parses the reply's code, reason and data.
 */
package com.ws.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.ws.up.frame.CoreData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApiPool {

    private static final String TAG = HttpApiPool.class.getSimpleName();

    /**
     * Counts failures and timeouts across all requests since the last server change.
     */
    private int failCount = 0;
    private String[] servers = null;
    /**
     * Index into servers of the base URL that every new request uses.
     */
    private int serverIndex = 0;
    private AsyncHttpClient client = null;
    /**
     * Set by the looper thread; send waits until it is non-null before posting.
     */
    private Handler handler;

    public HttpApiPool(String[] serverUris) {
        // cleared before the handler thread starts, which sets it (cleared after, it could stay null for good)
        handler = null;
        getClient();
        if (serverUris == null)
            throw new IllegalArgumentException("HttpApiPool must init with valid server uris: " + serverUris);
        // The array is cloned, so later changes to the caller's array do not affect which server
        // is used.
        servers = serverUris.clone();
        serverIndex = 0;
    }

    /**
     * Creates the client and its looper thread on the first call only; later calls return the same
     * client.
     */
    private AsyncHttpClient getClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    client = new AsyncHttpClient() {
                        // the client holds one context for all its requests, and requests in flight at once
                        // overwrote each other's connection in it ("Connection has been shut down"): each
                        // request gets its own, whose parent is the client's (its cookie store and the like)
                        @Override
                        protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                            return super.sendRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
                        }
                    };
                    // The looper thread creates the Handler that send posts to, then loops
                    // forever; a throwable escaping a message is logged and the loop is entered
                    // again, so the thread never ends.
                    new Thread(() -> {
                        Looper.prepare();
                        handler = new Handler();
                        while (true) {
                            try {
                                Looper.loop();
                            } catch (Throwable e) {
                                CoreData.saveCrashLog(e);
                            }
                        }
                    }, "HttpApiPool's handler: " + Arrays.toString(servers)).start();
                }
            }
        }
        return client;
    }

    /**
     * The returned value says whether the job was posted to the worker, not whether the request
     * succeeded; the outcome arrives only through cb.
     */
    public boolean send(ApiRequest apiReq, Callback cb) {
        return TaskScheduler.worker().post(() -> {
            String url;
            try {
                url = apiReq.getUrl();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                if (cb != null)
                    cb.onResult(apiReq, null, 1000);
                return;
            }

            // The server base and the relative URL are joined with a slash; e.g. base "A" and uri
            // "v1/x" give "A/v1/x".
            url = servers[serverIndex] + '/' + url;
            // The HttpPost only holds the URL, entity and headers; the method actually sent is
            // chosen from info.method below.
            HttpPost request = new HttpPost(url);

            HttpEntity jsonEntity;
            try {
                // The entity is built from the body for every method, but only POST and PUT pass
                // it on.
                jsonEntity = new StringEntity(apiReq.getParams(), "UTF-8");
            } catch (RuntimeException e) {
                CoreData.saveCrashLog(e);
                e.printStackTrace();
                if (cb != null)
                    cb.onResult(apiReq, null, 1000);
                return;
            }

            request.setEntity(jsonEntity);

            request.setHeader("Content-Type", "application/json; charset=UTF-8");
            // Sends the default locale as text, e.g. "en_US".
            request.setHeader("Accept-Language", Locale.getDefault().toString());

            // wait until the handler thread has created its Handler
            while (handler == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The response handler is created and the call started on the looper thread.
            handler.post(() -> {
                PooledResponseHandler responseHandler = new PooledResponseHandler(request, apiReq, cb);
                // The abort task exists before the call starts, so the timeout and the callbacks
                // refer to the same Runnable.
                responseHandler.abortTask = AbortRunnable.of(responseHandler);

                // HEAD, OPTIONS and any other value fall to default, which reports 1000 and
                // schedules no timeout.
                switch (apiReq.info.method) {
                    case ApiMessage.RequestInfo.METHOD_GET:
                        // GET and DELETE send no entity, because getUrl already put the body in
                        // the query.
                        responseHandler.handle = getClient().get(null, request.getURI().toString(), request.getAllHeaders(), null, responseHandler);
                        break;
                    case ApiMessage.RequestInfo.METHOD_POST:
                        responseHandler.handle = getClient().post(null, request.getURI().toString(), request.getAllHeaders(), jsonEntity, request.getFirstHeader("Content-Type").getValue(), responseHandler);
                        break;
                    case ApiMessage.RequestInfo.METHOD_PUT:
                        responseHandler.handle = getClient().put(null, request.getURI().toString(), request.getAllHeaders(), jsonEntity, request.getFirstHeader("Content-Type").getValue(), responseHandler);
                        break;
                    case ApiMessage.RequestInfo.METHOD_DELETE:
                        responseHandler.handle = getClient().delete(null, request.getURI().toString(), request.getAllHeaders(), null, responseHandler);
                        break;
                    default:
                        if (cb != null)
                            cb.onResult(apiReq, null, 1000);
                        return;
                }

                // The timeout starts only after the call has been issued.
                TaskScheduler.timer().postDelayed(responseHandler.abortTask, apiReq.timeout);
            });
        });
    }

    /**
     * Same as send.
     */
    public boolean push(ApiRequest apiReq, Callback cb) {
        return send(apiReq, cb);
    }

    /**
     * Inner class, so its callbacks can update the pool's shared failCount and serverIndex.
     */
    class PooledResponseHandler extends AsyncHttpResponseHandler {
        private HttpUriRequest request = null;
        private ApiRequest apiRequest = null;
        Runnable abortTask = null;
        RequestHandle handle = null;
        Callback callback = null;

        public PooledResponseHandler(HttpUriRequest req, ApiRequest apiReq, Callback cb) {
            request = req;
            this.apiRequest = apiReq;
            this.callback = cb;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Reports only if the abort task can still be removed from the timer, so the timeout
            // and a response do not both report.
            if (TaskScheduler.timer().remove(abortTask)) {
                String contentType = "";
                String contentLength = "";
                ApiResponse responseObj = null;
                int code = 0;
                // Any status other than 200 reports a null response with the HTTP status as the
                // code, e.g. 404.
                if (statusCode == 200) {
                    for (Header header : headers) {
                        if (header.getName().equals("Content-Type")) {
                            contentType = header.getValue();
                        } else if (header.getName().equals("Content-Length")) {
                            contentLength = header.getValue();
                        }
                    }
                    String replyStr = null;
                    try {
                        replyStr = new String(responseBody, "UTF-8");
                        // ApiResponse parses at once; a parse error does not throw but leaves its
                        // code at -1.
                        responseObj = new ApiResponse(replyStr);
                    } catch (IOException e) {
                        CoreData.saveCrashLog(e);
                        if (callback != null)
                            TaskScheduler.worker().post(() -> callback.onResult(apiRequest, null, 1004));
                    }
                } else {
                    //如果状态不对，返回空，状态码传给上层
                    code = statusCode;
                }
                if (callback != null) {
                    ApiResponse finalResponseObj = responseObj;
                    int finalCode = code;
                    // Delivered on the worker thread with code 0 on success.
                    TaskScheduler.worker().post(() -> callback.onResult(apiRequest, finalResponseObj, finalCode));
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failure counts toward rotation and reports 1000 directly on the calling thread,
            // not through the worker.
            if (TaskScheduler.timer().remove(abortTask)) {
                rotateServer();
                if (callback != null)
                    callback.onResult(apiRequest, null, 1000);
            }
        }

        /**
         * Called by the abort task when the timeout elapses: stops a call that is still running,
         * counts a failure and reports 1001.
         */
        public void cancelRequest() {
            if (handle != null && !handle.isFinished() && !handle.isCancelled()) {
                handle.cancel(true);
            }
            rotateServer();
            if (callback != null)
                callback.onResult(apiRequest, null, 1001);
        }

        /**
         * Every tenth counted failure moves to the next server and wraps around; e.g. with three
         * servers, index 2 becomes 0.
         */
        public void rotateServer() {
            failCount++;
            if (failCount >= 10) {
                failCount = 0;
                int oldIddx = serverIndex;
                serverIndex++;
                serverIndex = serverIndex % servers.length;
            }
        }
    }

    /**
     * Holds the raw reply in body; code stays -1 and the messages keep their placeholders until
     * parse succeeds.
     */
    public static class ApiResponse extends ApiMessage {

        public ApiResponse(String body) {
            this(body, true);
        }

        /**
         * Passing false lets the caller parse later.
         */
        public ApiResponse(String body, boolean atOnce) {
            super();
            this.body = body;
            if (atOnce) {
                this.parse(body);
            }
        }

        public int code = -1;
        public String errorMsg = "Not initialized Object", reason = "Not initialized Object";
        public Map<String, Object> data = new HashMap<String, Object>();

        public boolean parse(String body) {
            try {
                Map<String, Object> jsonObj = Util.jsonToMap(body, "UTF-8");
                // The code comes from key "" if present, else from "recode"; a missing code or one
                // that is not an Integer throws, and the catch turns that into false.
                code = (Integer) (jsonObj.containsKey("") ? jsonObj.get("") : jsonObj.get("recode"));
                jsonObj.remove("");
                // On a nonzero code, reason and errorDispMsg are copied (null if absent) and
                // reason is removed from the data; errorDispMsg stays in it.
                if (code != 0) {
                    reason = jsonObj.get("reason") != null ? jsonObj.get("reason").toString() : null;
                    errorMsg = jsonObj.get("errorDispMsg") != null ? jsonObj.get("errorDispMsg").toString() : null;
                    jsonObj.remove("");
                    jsonObj.remove("reason");
                } else {
                    reason = "success";
                    errorMsg = "no error";
                }
                // setData always returns true, so parse returns true once a code has been read.
                return setData(jsonObj);
            } catch (Throwable e) {
            }
            return false;
        }

        protected boolean setData(Map<String, Object> data) {
            if (data != null)
                this.data = data;
            return true;
        }

        public String describe() {
            return "" + code + ", reason:" + reason + ", errorDispMsg:" + errorMsg +
                    ", body:" + body + "}";
        }

        @Override
        public String toString() {
            return describe();
        }

        /**
         * Parses the raw body again into a JSONObject; invalid JSON gives an empty object.
         */
        public JSONObject getBody() {
            return toJson();
        }
    }

    public static class ApiRequest extends ApiMessage {

        /**
         * Shared by all requests, so each request in the process gets a distinct id, starting at
         * 0.
         */
        private static AtomicLong idCounter = new AtomicLong(0);

        public ApiRequest(RequestInfo info, String body) {
            super();
            this.info = info;
            this.body = body;
        }

        public RequestInfo info = null;
        /**
         * Delay given to the timer before the abort task runs.
         */
        public long timeout = 9000;
        public final long id = idCounter.getAndIncrement();

        public String getMethod() {
            return methodName(info.method);
        }

        /**
         * GET and DELETE append the URL-encoded body as "?body=", which BodyParser reverses; e.g.
         * body "{}" gives uri + "?body=%7B%7D", while an empty body leaves the uri unchanged.
         */
        public String getUrl() throws UnsupportedEncodingException {
            String realUri = null;
            if (info.method == RequestInfo.METHOD_GET ||
                    info.method == RequestInfo.METHOD_DELETE) {
                String body = URLEncoder.encode(getParams(), "UTF-8");
                realUri = info.uri + ((body == null || body.length() <= 0) ? "" : "?body=" + body);
            } else {
                realUri = info.uri;
            }

            return realUri;
        }

        public String getParams() {
            return body;
        }

        public String describe() {
            return "{version:" + info.version + ",uri:" + info.uri +
                    ",method:" + getMethod() + ", params:" + body + "}";
        }

        @Override
        public String toString() {
            return "" + id + ", timeout:" + timeout +", api:" + describe()+"}";
        }
    }

    public abstract static class ApiMessage {
        /**
         * Defaults to an empty JSON object.
         */
        public String body = "{}";

        public static class RequestInfo {
            public int version = 0;
            public String uri = "";
            public int method = METHOD_INVALID;

            /**
             * These values index METHODS, so the two must stay in the same order.
             */
            public static final int METHOD_GET = 0;
            public static final int METHOD_HEAD = 1;
            public static final int METHOD_PUT = 2;
            public static final int METHOD_DELETE = 3;
            public static final int METHOD_POST = 4;
            public static final int METHOD_OPTIONS = 5;
            public static final int METHOD_INVALID = 6;

            public RequestInfo() {
            }

            public RequestInfo(int version, String uri, int method) {
                super();
                this.version = version;
                this.uri = uri;
                this.method = method;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == null || !(obj instanceof RequestInfo))
                    return false;
                RequestInfo right = (RequestInfo) obj;
                return ((right.version == this.version) && (right.method == this.method) &&
                        this.uri.equals(right.uri));
            }

            @Override
            public int hashCode() {
                // Uses the same three fields as equals, so equal infos hash alike.
                return this.version + this.method + uri.hashCode();
            }

            @Override
            public String toString() {
                return "{version:" + version + ",uri:" + uri + ",method:" + methodName(method) + "}";
            }
        }

        protected boolean flagged = false;

        public static final String[] METHODS = {"GET", "HEAD", "PUT", "DELETE", "POST", "OPTIONS", "INVALID"};
        /**
         * Clamps out-of-range values; e.g. -3 gives "GET" and 9 gives "INVALID".
         */
        public static String methodName(int method) {
            method = method < 0 ? 0 : method;
            method = method > RequestInfo.METHOD_INVALID ? RequestInfo.METHOD_INVALID : method;
            return METHODS[method];
        }

        public JSONObject toJson() {
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            return json;
        }
    }

    /**
     * Status is 0 with a parsed response on success, the HTTP status for any reply other than 200,
     * 1000 for local errors, failures and unsupported methods, 1001 for a timeout and 1004 for an
     * undecodable body.
     */
    public interface Callback {
        void onResult(ApiRequest request, ApiResponse response, int status);
    }
}
