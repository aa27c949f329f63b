/*
 * Registration body with nickName, termId, password, code, phone and email; any null value is left
 * out of the JSON.
 */
package com.ws.api.request.body;

public class RegisterBody extends JsonBody {
    public RegisterBody(String nickName, String termId, String password, String code, String phone, String email) {
        put("nickName", nickName).put("termId", termId).put("password", password)
                .put("code", code).put("phone", phone).put("email", email);
    }
}
