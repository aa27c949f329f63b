/*
 * Body carrying checkString, usingEmail and termId; a null field is left out of the JSON.
 */
package com.ws.api.request.body;

public class PasswordQueryBody extends JsonBody {
    public PasswordQueryBody(String checkString, String usingEmail, String termId) {
        put("checkString", checkString).put("usingEmail", usingEmail).put("termId", termId);
    }
}
