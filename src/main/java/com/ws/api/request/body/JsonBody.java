/*
 * Base of the request bodies: each subclass fills one shared JSONObject through put, chaining the
 * calls in its constructor.
 */
package com.ws.api.request.body;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body: its toString() is the JSON text sent to the account server, either as the
 * request entity or as the "body" query parameter. Null values are left out.
 */
abstract class JsonBody {
    private final JSONObject json = new JSONObject();

    /**
     * Returns this so puts can be chained; a JSONException, such as one for a non-finite number,
     * is printed and that key is skipped.
     */
    JsonBody put(String key, Object value) {
        try {
            json.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
