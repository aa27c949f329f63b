/*
 * Resolves a deferred answer by polling the link it names until the server stops answering 202.
 * Each round issues a GET through ApiInvoker. On another 202 the method calls itself with
 * isPolling set, so every round after the first waits POLL_INTERVAL_MS before asking.
 */
package com.calterex.internal.mesh.client.impl;

import com.calterex.internal.mesh.client.api.model.ResponseLink;

import java.util.Map;

/**
 * Follows the link of a deferred (202) answer: asks for it again while it answers 202, then hands
 * the final answer on under the first request's id.
 */
public class ResponseLinkHandler {

    private static final ResponseLinkHandler INSTANCE = new ResponseLinkHandler();
    static final long POLL_INTERVAL_MS = 500;

    public static ResponseLinkHandler getInstance() {
        return INSTANCE;
    }

    public void responseWithApiClient(final ApiInvoker apiInvoker, final String serverUrl, final String contentType,
                                      final Map<String, String> headers, final boolean isPolling, final ResponseLink link,
                                      final int requestId, final ApiInvoker.ApiResponseCallback callback) {
        if (isPolling) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        apiInvoker.invokeAPI(serverUrl, link.getHref(), "GET", null, null, headers, contentType, new ApiInvoker.ApiResponseCallback() {
            public void onResponse(ApiInvoker.ApiResponse response) {
                if (response.status == 202) {
                    responseWithApiClient(apiInvoker, serverUrl, contentType, headers, true, link, requestId, callback);
                    return;
                }
                // Each poll gets a fresh id from invokeAPI, and restoring the first id lets the
                // caller match the answer. Example: the answers 202, 202, 200 give three GETs, two
                // 500 ms waits and one callback carrying the 200.
                response.requestID = requestId;
                callback.onResponse(response);
            }
        });
    }
}
