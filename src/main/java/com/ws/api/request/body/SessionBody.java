/*
 * Session body with clientId, code, userPassword, phone, errorCount and lockedTime, all passed as
 * strings and left out when null.
 */
package com.ws.api.request.body;

public class SessionBody extends JsonBody {
    public SessionBody(String clientId, String code, String userPassword, String phone, String errorCount, String lockedTime) {
        put("clientId", clientId).put("code", code).put("userPassword", userPassword)
                .put("phone", phone).put("errorCount", errorCount).put("lockedTime", lockedTime);
    }
}
