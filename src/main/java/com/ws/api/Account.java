/*
 * Holds the one process-wide account record: a random terminal id, the login session tokens,
 * profile fields and contact details. State comes in three ways: setSession after a login,
 * updateUserInfo from a server profile response, or restoreFrom with a JSON string written earlier
 * by toJsonString. clear drops only the session fields and keeps the terminal id and the profile.
 * ApiClient reads getTermId and getFixedId to build its paths and bodies. A single
 * AccountCallbacks helper is created lazily and kept in a static field, so all callers share it.
 */
package com.ws.api;

import android.util.Log;

import com.ws.utils.BufferPool;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account
 * All informations about us, such as username, email, phone ...
 */

public class Account {
    /**
     * Created eagerly, and the constructor is private, so getInstance, getInst and getTermId all
     * reach this same object.
     */
    private static Account instance = new Account();
    /**
     * Static even though it is built from an instance, so every caller of getHelper gets the one
     * helper made for the singleton.
     */
    private static AccountCallbacks helper;

    /**
     * A fresh random UUID is made for each process unless restoreFrom loads a saved one. Many
     * request paths end with it.
     */
    private String termId;
    private String userId;
    private String authToken;
    private String accessToken;
    private String refreshToken;
    /**
     * Zero means no expiry is known. clear resets the access expiry but leaves the refresh expiry
     * alone.
     */
    private long accessTokenExpiresIn = 0;
    private long refreshTokenExpiresIn = 0;
    /**
     * isLoggedIn needs this to equal "normal", as well as isLogin being true.
     */
    private String status = "normal";

    /**
     * "U" is the placeholder until updateUserInfo or restoreFrom supplies server values.
     */
    private String nickName = "U";
    private String gender = "U";
    private String avatarUrl = "";
    /**
     * Milliseconds from parseDate, or 0 when the date was missing or could not be parsed.
     */
    private long birthday = 0;

    public String userName;
    public String password;
    public String email;
    public String qq;
    public String weixin;
    public String phone;

    /**
     * Reset to null whenever updateUserInfo sees a new avatar URL.
     */
    private byte[] avatarData = null;
    public boolean isLogin = false;

    private Account() {
        termId = UUID.randomUUID().toString();
    }

    public static Account getInstance() {
        return instance;
    }

    public static Account getInst() {
        return instance;
    }

    /**
     * The string must split on '/' or '-' into exactly three numeric parts, year first; for
     * example "1990-05-17" gives year 1990, month index 4 and day 17, which becomes local midnight
     * in epoch milliseconds. Any other count of parts returns 0 without logging. A non-numeric
     * part is logged and also returns 0.
     */
    private long parseDate(String date) {
        long timeInMilliseconds = 0;
        if (date != null) {
            try {
                String[] split = date.split("(/|-)");
                if (split.length == 3) {
                    int year = Integer.parseInt(split[0]);
                    // Calendar months are zero-based
                    int month = Integer.parseInt(split[1]) - 1;
                    int day = Integer.parseInt(split[2]);
                    Calendar c = new GregorianCalendar(year, month, day);
                    timeInMilliseconds = c.getTimeInMillis();
                }
            } catch (Throwable t) {
                Log.w(BufferPool.TAG, "Parse date failed(not: YYYY/MM/DD or YYYY-MM-DD): " + date);
            }
        }
        return timeInMilliseconds;
    }

    public static String getTermId() {
        return getInstance().termId;
    }

    /**
     * Every key is optional, and a missing key keeps the field's current value. If the string is
     * not valid JSON, the JSONObject constructor throws before any field is touched, so the
     * account stays as it was and only a log entry is written.
     */
    public void restoreFrom(String s) {
        try {
            JSONObject json = new JSONObject(s);
            termId = json.optString("termId", termId);
            userName = json.optString("userName", userName);
            password = json.optString("password", password);
            phone = json.optString("phone", phone);
            email = json.optString("email", email);
            qq = json.optString("qq", qq);
            weixin = json.optString("weixin", weixin);
            userId = json.optString("userID", userId);
            accessToken = json.optString("accessToken", accessToken);
            accessTokenExpiresIn = json.optLong("accessTokenExpiresIn",
                    accessTokenExpiresIn);
            refreshToken = json.optString("refreshToken", refreshToken);
            refreshTokenExpiresIn = json.optLong("refreshTokenExpiresIn",
                    refreshTokenExpiresIn);
            authToken = json.optString("authToken", authToken);
            isLogin = json.optBoolean("isLogin", isLogin);
            status = json.optString("status", status);
            nickName = json.optString("nickName", nickName);
            gender = json.optString("gender", gender);
            avatarUrl = json.optString("avatarUrl", avatarUrl);
            birthday = json.optLong("birthday", birthday);
        } catch (Throwable t) {
            Log.e(BufferPool.TAG, "restoreFrom() account failed, error: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Sets isLogin but leaves status, authToken and the refresh expiry unchanged, so isLoggedIn
     * still depends on the last status the server gave.
     */
    void setSession(String username, String password, String userId, String accessToken, String refreshToken, long accessTokenExpiresIn) {
        this.userName = username;
        this.password = password;
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessTokenExpiresIn = accessTokenExpiresIn;

        this.isLogin = true;
    }

    /**
     * baseInfo is required: getJSONObject throws when it is missing, and then nothing is updated.
     * Unlike the other fields, birthday is always parsed again, so a missing birthday becomes 0.
     * status also falls back to "normal" instead of keeping its old value.
     */
    void updateUserInfo(JSONObject res) {
        JSONObject baseInfo = null;
        try {
            baseInfo = res.getJSONObject("baseInfo");
            JSONObject contactInfo = res.optJSONObject("contactInfo");
            JSONObject extInfo = res.optJSONObject("extendInfo");

            String oldUrl = avatarUrl;
            //base
            nickName = baseInfo.optString("nickName", nickName );
            gender = baseInfo.optString("gender", gender);
            // The server's "avatarUri" key is stored in avatarUrl, which is the key toJsonString
            // saves under.
            avatarUrl = baseInfo.optString("avatarUri", avatarUrl);
            String birthdayStr = baseInfo.optString("birthday", "");
            birthday = parseDate(birthdayStr);
            status = baseInfo.optString("status", "normal");

            // Comparing with the old URL means the cached bytes are dropped only when the avatar
            // really changed.
            if (oldUrl == null || !oldUrl.equals(avatarUrl)) {
                avatarData = null;
                getAvatarData();
            }

            // Contact details are optional; without them the current phone, email, qq and weixin
            // are kept.
            if (contactInfo != null) {
                phone = contactInfo.optString("phone", phone);
                email = contactInfo.optString("email", email);
                qq = contactInfo.optString("qq", qq);
                weixin = contactInfo.optString("weixin", weixin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(BufferPool.TAG, "Update user info failed: " + res);
        }
    }

    // Guest accounts use a fixed user id
    public boolean isGuest() {
        return "00000000-7F00-0000-0000-000100000000".equals(userId);
    }

    /**
     * Prefers email even when phone is also set; returns null only when both are null.
     */
    public String getContact() {
        return email != null ? email : phone;
    }

    public String getUserId() {
        return userId;
    }

    public String userId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * A constant that ApiClient sends as the "clientID" value when it registers the terminal.
     */
    public String getFixedId() {
        return "12345678-0000-0000-0000-000000000000";
    }

    // Returns the cached avatar bytes; nothing is loaded here
    public byte[] getAvatarData() {
        if (avatarData == null) {
        }
        return avatarData;
    }

    public boolean isLoggedIn() {
        return isLogin && "normal".equals(status);
    }

    /**
     * Double-checked creation, so only one AccountCallbacks is ever built even if threads race on
     * the first call.
     */
    public AccountCallbacks getHelper() {
        if (helper == null) {
            synchronized (this) {
                if (helper == null) {
                    helper = new AccountCallbacks(this);
                }
            }
        }
        return helper;
    }

    public AccountCallbacks getSession() {
        return getHelper();
    }

    // Drops the session and the terminal's client authorisation, so the next login starts afresh
    public void resetConnection() {
        clear();
        getHelper().resetClientAuth();
    }

    /**
     * termId, profile and contact fields, authToken, status and refresh expiry survive, so a
     * restored or re-fetched profile is still there after logout.
     */
    public void clear() {
        this.userName = null;
        this.password = null;
        this.userId = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.accessTokenExpiresIn = 0;

        this.isLogin = false;
    }

    /**
     * The keys match those restoreFrom reads, including "userID". org.json's put removes a key
     * whose value is null, so null fields are left out and a later restore keeps whatever those
     * fields then hold. The "{}" fallback restores as no change.
     */
    public String toJsonString() {
        try {
            JSONObject j = new JSONObject();
            j.put("termId", termId);
            j.put("userName", userName);
            j.put("password", password);
            j.put("phone", phone);
            j.put("email", email);
            j.put("qq", qq);
            j.put("weixin", weixin);
            j.put("userID", userId);
            j.put("accessToken", accessToken);
            j.put("refreshToken", refreshToken);
            j.put("accessTokenExpiresIn", accessTokenExpiresIn);
            j.put("refreshTokenExpiresIn", refreshTokenExpiresIn);
            j.put("authToken", authToken);
            j.put("isLogin", isLogin);
            j.put("status", status);
            j.put("nickName", nickName);
            j.put("gender", gender);
            j.put("avatarUrl", avatarUrl);
            j.put("birthday", birthday);

            return j.toString();
        } catch (Throwable t) {
            Log.e(BufferPool.TAG, "toSave() account failed, error: " + t);
            t.printStackTrace();
            return "{}";
        }
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
