/*
 * Builds the server REST calls for terminal authorisation, registration, login sessions, profile
 * lookup and password recovery. Each call is turned into a method, a resource path and a string
 * body, then handed to sendRequest or sendQuery, which a subclass provides. create ties the shared
 * OkHttp instance to an account and calls initClient. scheme, host and port have to be set through
 * the fluent setters before any call, because the subclass builds every URL from them. Most paths
 * end with the terminal id from Account.getTermId, so one device keeps one server-side identity.
 */
package com.ws.api;

import com.ws.api.request.body.ContentType;
import com.ws.api.request.body.FileBody;
import com.ws.api.request.body.PasswordBody;
import com.ws.api.request.body.PasswordQueryBody;
import com.ws.api.request.body.QueryParams;
import com.ws.api.request.body.RegisterBody;
import com.ws.api.request.body.SessionBody;
import com.ws.api.request.body.ValidationBody;

public abstract class ApiClient {

    protected String scheme;
    protected String host;
    protected int port;
    protected Account account;

    /**
     * Always returns the same singleton, so a second call rebinds the account and replaces the
     * underlying HTTP client.
     */
    public static ApiClient create(Account account) {
        ApiClient apiClient = OkHttpApiClient.getInstance();
        apiClient.account = account;
        apiClient.initClient();
        return apiClient;
    }

    private String clientAuthPath() {
        return "environment/clientAuth/" + Account.getTermId();
    }

    /**
     * The code is sent as a JSON string; for example 3 becomes {"clientAuth":{"authResult":"3"}}.
     */
    private String authResultBody(int resultCode) {
        return "{\n" +
                "    \"clientAuth\": {\n" +
                "        \"authResult\": \"" + resultCode + "\"\n" +
                "    }\n" +
                "}";
    }

    private String clientIdBody() {
        return "{\n" +
                "    \"clientID\":\"" + account.getFixedId()+ "\"\n" +
                "}";
    }

    /**
     * The string form of a FileBody typed image/jpeg; it travels in the URL query because
     * getRobotAuth uses sendQuery.
     */
    private String imageBody(String imagePath) {
        FileBody f = new FileBody(imagePath, new ContentType("image/jpeg"));
        return f.toString();
    }


    public ApiClient setPort(int port) {
        this.port = port;
        return this;
    }

    public ApiClient setHost(String host) {
        this.host = host;
        return this;
    }

    protected abstract void initClient();

    void deleteAuthResult(int resultCode, RequestCallback callback) {
        sendRequest("DELETE", clientAuthPath(),
                authResultBody(resultCode), callback);
    }

    void putClientId(RequestCallback callback) {
        sendRequest("PUT", clientAuthPath(), clientIdBody(), callback);
    }

    void getRobotAuth(String image, RequestCallback callback) {
        sendQuery("GET", "environment/robotAuth/" + Account.getTermId(), imageBody(image), callback);
    }

    /**
     * The fields string becomes the QueryParams body that sendQuery places in the "body" query
     * parameter.
     */
    void getBaseInfo(String username, String fields, RequestCallback callback) {
        QueryParams params = new QueryParams(fields);
        sendQuery("GET", "user/users/" + username + "/baseInfo", params.toString(), callback);
    }

    void deleteValidation(String code, String password, String username, RequestCallback callback) {
        ValidationBody body = new ValidationBody(code, password);
        sendRequest("DELETE", "user/newUsers/" + username + "/validation", body.toString(), callback);
    }

    void postPassword(String username, String checkString, String code, String newPassword, RequestCallback callback) {
        PasswordBody body = new PasswordBody(checkString, code, newPassword);
        sendRequest("POST", "user/loginUsers/" + username + "/password", body.toString(), callback);
    }

    /**
     * The new-user path is keyed by phone, or by email when phone is null.
     */
    void putNewUser(String nickName, String password, String code, String phone, String email, RequestCallback callback) {
        RegisterBody body = new RegisterBody(nickName, Account.getTermId(), password, code, phone, email);
        sendRequest("PUT", "user/newUsers/" + (phone == null ? email : phone), body.toString(), callback);
    }

    /**
     * userName appears only in the path; the other values go into the SessionBody.
     */
    void putSession(String clientId, String userName, String code, String userPassword, String phone, String errorCount, String lockedTime, RequestCallback callback) {
        SessionBody body = new SessionBody(clientId, code, userPassword, phone, errorCount, lockedTime);
        sendRequest("PUT", "user/loginUsers/" + userName + "/sessions/" + Account.getTermId(), body.toString(), callback);
    }

    public ApiClient setAccount(Account account) {
        this.account = account;
        return this;
    }

    public ApiClient setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    /**
     * Unlike getBaseInfo, the query parameters go through sendRequest, so they are sent as a gzip
     * body on a DELETE.
     */
    void deleteSession(String userId, String fields, RequestCallback callback) {
        QueryParams params = new QueryParams(fields);
        sendRequest("DELETE", "user/users/" + userId + "/sessions/" + Account.getTermId(), params.toString(), callback);
    }

    void getPassword(String username, String checkString, String usingEmail, RequestCallback callback) {
        PasswordQueryBody body = new PasswordQueryBody(checkString, usingEmail, Account.getTermId());
        sendQuery("GET", "user/loginUsers/" + username + "/password", body.toString(), callback);
    }

    /**
     * In the OkHttp implementation exactly one of these runs per call, on OkHttp's background
     * thread.
     */
    public interface RequestCallback {
        void onFailure();
        void onSuccess(String responseBody);
    }

    // Sends the body gzip-compressed as the request entity.
    protected abstract void sendRequest(String method, String resource, String body, RequestCallback callback);
    // Sends the body URL-encoded as the "body" query parameter.
    protected abstract void sendQuery(String method, String resource, String query, RequestCallback callback);
}
