/*
 * Turns an OkHttp response into a JSONObject or a reported failure. The body is read once into a
 * string, kept both for parsing and for the error path; any failure can show a toast and always
 * ends with one call to the failure callback.
 */
package com.oe.platform.android.http;

import com.oe.platform.android.util.UiUtils;

import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** Reads the JSON body of a cloud reply. */
public final class HttpResponses {

    /** Told the HTTP status of a reply that could not be used (-1 when the body was unreadable). */
    public interface FailureCallback {
        void onFailure(int code);
    }

    private HttpResponses() {
    }

    /**
     * The body as a JSON object when the reply is a 200 with a JSON object body, else null after
     * telling failure the status (and, if showError, toasting the reply's "message").
     */
    public static JSONObject parseBody(Response response, boolean showError, FailureCallback failure) {
        String content = null;
        try {
            ResponseBody body = response.body();
            // A body can be read only once, so it is kept in content for the error message below.
            content = body != null ? body.string() : null;
            // Any other status, even with a JSON body, falls through to the failure path.
            if (response.code() == 200 && content != null)
                return new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (showError) {
            String message = null;
            try {
                // Prefers the server's own "message" field, and falls back to the HTTP reason
                // phrase when the body is missing, not JSON or has no such field.
                message = content != null ? new JSONObject(content).optString("message", null) : null;
            } catch (Exception ignored) {
            }
            UiUtils.showToast(message != null ? message : response.message(), false);
        }
        // The failure callback is called without a null check, so callers must always pass one.
        // Example: an unreadable body reports -1, while a 404 with a body reports 404.
        failure.onFailure(content == null ? -1 : response.code());
        return null;
    }
}
