/*
 * Sends the requests through OkHttp on one shared instance, always as asynchronous enqueued calls.
 * sendRequest gzips the UTF-8 body and sends it as the JSON entity. sendQuery puts the body into a
 * "body" query parameter instead. Both split the resource on '/' into path segments. Only HTTP 200
 * counts as success, and its body is decoded and passed on; every other status and every I/O error
 * go to onFailure. Callbacks run on OkHttp's dispatcher thread, not the caller's thread.
 */
package com.ws.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpApiClient extends ApiClient {

    private static final String TAG = OkHttpApiClient.class.getSimpleName();
    private static final OkHttpApiClient instance = new OkHttpApiClient();
    /**
     * Null until initClient runs, so create (or initClient) must be called before any request is
     * sent.
     */
    private OkHttpClient client;

    private OkHttpApiClient() {

    }

    public static OkHttpApiClient getInstance() {
        return instance;
    }

    /**
     * Any exception during construction is rethrown unchecked, so initClient never leaves a
     * half-made client behind silently.
     */
    private static OkHttpClient createClient() {
        try {
            return new OkHttpClient();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initClient() {
        OkHttpApiClient.this.client = createClient();
    }


    @Override
    protected void sendRequest(String method, String resource, String body, final RequestCallback callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(scheme).host(host).port(port);
        // "user/users/abc/baseInfo" becomes four segments, and each is percent-encoded separately,
        // so a '/' inside an id turns into an extra segment.
        String[] pathSegments = resource.split("/");
        for (String p : pathSegments) {
            urlBuilder.addPathSegment(p);
        }
        ByteArrayOutputStream bos = null;
        try {
            byte[] temp = body.getBytes("UTF-8");
            bos = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(temp);
            // Closing writes the gzip trailer into bos; reading the bytes before close would give
            // a truncated stream.
            gzip.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bos.toByteArray());
        // Content-Encoding tells the server the JSON is compressed; Accept-Language uses Locale's
        // toString form, such as "en_US".
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .method(method, requestBody)
                .addHeader("Content-Encoding", "gzip")
                .header("Content-Type", "application/json")
                .header("Accept-Language", Locale.getDefault().toString())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any other 2xx status, such as 201 or 204, is still reported as a failure.
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    // A response without a body is passed to onSuccess as null, so callers must
                    // expect a null string.
                    String content = responseBody != null ?
                            new String(responseBody.bytes(), Charset.forName("UTF-8")) : null;
                    callback.onSuccess(content);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    protected void sendQuery(String method, String resource, String queryBody, final RequestCallback callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(scheme);
        urlBuilder.host(host);
        urlBuilder.port(port);
        String[] pathSegments = resource.split("/");
        for (String p : pathSegments) {
            urlBuilder.addPathSegment(p);
        }
        // The value is already encoded, so addEncodedQueryParameter keeps it as it is instead of
        // encoding it twice; for example {"a":1} is sent as %7B%22a%22%3A1%7D.
        urlBuilder.addEncodedQueryParameter("body", URLEncoder.encode(queryBody));
        Request.Builder commonRequestBodyInUrl = new Request.Builder()
                .url(urlBuilder.build())
                .header("Accept-Language", Locale.getDefault().toString())
                .header("content-type", "application/json");
        Request request = null;
        // Method names are matched without regard to case; "GET" and "DEL" pick a bodiless GET or
        // DELETE.
        if (method.equalsIgnoreCase("GET")) {
            request = commonRequestBodyInUrl.get().build();
        } else if (method.equalsIgnoreCase("DEL")) {
            request = commonRequestBodyInUrl.delete().build();
        }
        if (request != null) {
            Log.d(TAG, "commonRequestBodyInUrl, resource: " + resource + "\n"
                    + ", headers: " + request.headers());
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    String content = responseBody != null ?
                            new String(responseBody.bytes(), Charset.forName("UTF-8")) : null;
                    callback.onSuccess(content);
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
