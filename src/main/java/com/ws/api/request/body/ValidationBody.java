/*
 * Body pairing a code with a password.
 */
package com.ws.api.request.body;

public class ValidationBody extends JsonBody {
    public ValidationBody(String code, String password) {
        put("code", code).put("password", password);
    }
}
