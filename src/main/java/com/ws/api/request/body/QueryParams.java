/*
 * Body holding only a fields string; a null fields gives an empty JSON object.
 */
package com.ws.api.request.body;

public class QueryParams extends JsonBody {
    public QueryParams(String fields) {
        put("fields", fields);
    }
}
