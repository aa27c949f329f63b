/*
 * Body for setting a new password, carrying the check string, the verification code and the new
 * password.
 */
package com.ws.api.request.body;

public class PasswordBody extends JsonBody {
    public PasswordBody(String checkString, String code, String newPassword) {
        put("checkString", checkString).put("code", code).put("newPassword", newPassword);
    }
}
