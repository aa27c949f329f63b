/*
 * Each request goes through request(). client() builds or reuses an ApiClient for the current
 * server setting, and a RequestCallback parses the body and hands the code, reason and JSON to a
 * Reply. A missing client or unparsable body becomes FAILED. Replies update Account, call save()
 * and notify account listeners through each, or captcha listeners through captchaEach. login
 * depends on clientAuthed, the one-time client-id step, which is reset on TOKEN_INVALID, on a
 * server change or by resetClientAuth. activate and resetPassword reuse values stored by register
 * and requestReset, so those must run first.
 */
package com.ws.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ws.api.callback.AccountCallback;
import com.ws.utils.CallbackHolder;
import com.ws.utils.PortableOrm;

import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The account helper ({@link Account#getHelper()}): runs login, logout, register, activation,
 * captcha, password reset and user info requests against the cloud account server through
 * {@link ApiClient}, keeps the session in {@link Account}, and tells its listeners.
 * The server's address is the setting {@link #SERVER_PROPERTY} (a system property such as
 * "http://127.0.0.1:18080"); requests fail with {@link #FAILED} while it is unset.
 * Each change of the session is saved where the app restores it from (preferences "acc", key "acc").
 * Listeners are called on the HTTP client's thread.
 */
public class AccountCallbacks {
    private static final String TAG = AccountCallbacks.class.getSimpleName();
    public static final String SERVER_PROPERTY = "ws.account.server";
    /**
     * User id given to the local guest by loginLocal.
     */
    static final String GUEST_ID = "00000000-7F00-0000-0000-000100000000";
    /** Local result code: no answer, or an answer that is not the server's JSON. */
    public static final int FAILED = 1000;
    /**
     * Result code for an invalid token. It clears clientAuthed in login replies and in
     * handleEvent.
     */
    private static final int TOKEN_INVALID = 32001;

    public interface AccountListener extends com.ws.api.callback.AccountListener {
    }

    public interface CaptchaListener extends com.ws.api.callback.CaptchaListener {
    }

    /** One list under the three names the screens use. */
    public final CallbackHolder<AccountCallback> accountListeners = new CallbackHolder<>();
    public final CallbackHolder<AccountCallback> listeners = accountListeners;
    public final CallbackHolder<AccountCallback> listenerRegistry = accountListeners;
    /**
     * Captcha, reset-code and reset-result events go to this separate list.
     */
    public final CallbackHolder<com.ws.api.callback.CaptchaListener> captchaListeners = new CallbackHolder<>();

    private final Account account;
    private ApiClient client;
    private String clientServer;
    /**
     * Volatile because replies set it on the HTTP client's thread while login reads it on the
     * caller's.
     */
    private volatile boolean clientAuthed = false;
    // The registration password goes again with the activation code, the reset's captcha with the reset code
    private String registerPassword;
    private String resetCaptcha;

    /**
     * code is 0 on success. res is the parsed body, or null with FAILED.
     */
    private interface Reply {
        void done(int code, String reason, JSONObject res);
    }

    public AccountCallbacks(Account account) {
        this.account = account;
    }

    private synchronized ApiClient client() {
        // The setting is read on every request, so a change takes effect on the next one.
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset value keeps the client built before. A new value rebuilds the client and clears
        // clientAuthed, so the next login sends the client id to the new server.
        if (server != null && !server.equals(clientServer)) {
            clientServer = server;
            client = null;
            clientAuthed = false;
            try {
                URL url = new URL(server);
                // A port of -1 (none in the address) falls back to the scheme's default, e.g. 80
                // for http.
                client = ApiClient.create(account).setScheme(url.getProtocol()).setHost(url.getHost())
                        .setPort(url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            } catch (Exception e) {
                Log.e(TAG, "Bad account server address: " + server);
            }
        }
        return client;
    }

    private void request(Consumer<ApiClient.RequestCallback> call, Reply reply) {
        ApiClient.RequestCallback callback = new ApiClient.RequestCallback() {
            @Override
            public void onFailure() {
                reply.done(FAILED, "No answer from the account server", null);
            }

            @Override
            public void onSuccess(String responseBody) {
                JSONObject res;
                try {
                    res = new JSONObject(responseBody);
                } catch (Exception e) {
                    // A body that is not JSON is reported the same way as no answer.
                    onFailure();
                    return;
                }
                // The code comes from recode and the reason from reason, which is empty when
                // absent. The whole object is passed on for the fields each reply reads.
                reply.done(res.optInt("recode", res.optInt("", 0)), res.optString("reason", ""), res);
            }
        };
        // Without a client the reply still runs with FAILED, at once and on the caller's thread.
        if (client() == null) callback.onFailure();
        else call.accept(callback);
    }

    private void each(Consumer<com.ws.api.callback.AccountListener> event) {
        accountListeners.forEach(l -> {
            // accountListeners holds AccountCallbacks, and only those that also implement
            // AccountListener get these events.
            if (l instanceof com.ws.api.callback.AccountListener)
                event.accept((com.ws.api.callback.AccountListener) l);
        });
    }

    private void captchaEach(Consumer<com.ws.api.callback.CaptchaListener> event) {
        captchaListeners.forEach(l -> event.accept(l));
    }

    private void captchaError(int code, String reason) {
        captchaEach(l -> {
            // Each error goes to both the specific callback and the general one.
            l.onCaptchaError(code, reason);
            l.onError(code, reason);
        });
    }

    private void accountError(int code, String reason) {
        each(l -> {
            l.onAccountError(code, reason);
            l.onError(code, reason);
        });
    }

    /**
     * Makes the next login send the client id again, and tells account listeners about the reset.
     */
    void resetClientAuth() {
        clientAuthed = false;
        each(l -> l.onAccountReset());
    }

    /** Logs in; the server must know this terminal first, so its client id is sent once before. */
    public void login(String userName, String password, String code, String phone, String clientType, String clientVersion) {
        each(l -> l.onRequestStarted());
        // Shared failure path for both login steps. A TOKEN_INVALID answer clears clientAuthed, so
        // the next login sends the client id again.
        Reply failed = (c, reason, res) -> {
            if (c == TOKEN_INVALID) clientAuthed = false;
            each(l -> l.onLoginFailed(c, reason));
        };
        // Deferred so it can run at once or after the client-id step. On success the user id,
        // tokens and expiry from the reply are stored with the name and password.
        Runnable putSession = () -> request(cb -> client.putSession(account.getFixedId(), userName, code, password, phone, null, null, cb), (c, reason, res) -> {
            if (c != 0) {
                failed.done(c, reason, res);
                return;
            }
            account.setSession(userName, password, res.optString("userID"), res.optString("accessToken"),
                    res.optString("refreshToken"), res.optLong("accessTokenExpiresIn"));
            loggedIn();
        });
        if (clientAuthed) {
            putSession.run();
        } else {
            // clientAuthed takes the result of this reply, so a failed client-id step is retried
            // on the next login.
            request(cb -> client.putClientId(cb), (c, reason, res) -> {
                clientAuthed = c == 0;
                if (clientAuthed) putSession.run();
                else failed.done(c, reason, res);
            });
        }
    }

    /** Logs in as the local guest: no server, the fixed guest user id. */
    public void loginLocal(String name) {
        // No server call is made, so the session has no password or tokens and an expiry of 0.
        account.setSession(name, null, GUEST_ID, null, null, 0);
        loggedIn();
    }

    private void save() {
        // When appContext is null nothing is saved, and the session is kept in memory only.
        Context context = PortableOrm.appContext;
        if (context != null) {
            // The whole account is stored as one JSON string. apply writes it in the background.
            context.getSharedPreferences("acc", Context.MODE_PRIVATE).edit().putString("acc", account.toJsonString()).apply();
        }
    }

    private void loggedIn() {
        save();
        // Three names for the same event, called in this order on each listener.
        each(l -> {
            l.onLogin();
            l.onLoginSuccess();
            l.onLoggedIn();
        });
    }

    public void logout() {
        each(l -> l.onLogoutStart());
        // A guest, or a session without a user id, has nothing to delete on the server, so it is
        // cleared locally at once.
        if (account.isGuest() || account.getUserId() == null) {
            loggedOut();
            return;
        }
        request(cb -> client.deleteSession(account.getUserId(), null, cb), (c, reason, res) -> {
            if (c == 0) {
                loggedOut();
                return;
            }
            // Every callback gets onError, then AccountListeners also get onLogoutError and
            // onFailure. The session is left as it was.
            accountListeners.forEach(l -> l.onError(c, reason));
            each(l -> {
                l.onLogoutError(c, reason);
                l.onFailure(c, reason);
            });
        });
    }

    private void loggedOut() {
        // The account is cleared before save, so the stored session is the empty one.
        account.clear();
        save();
        // onSuccess and onLogout go to every callback, while onLogoutSuccess goes only to
        // AccountListeners.
        accountListeners.forEach(l -> {
            l.onSuccess();
            l.onLogout();
        });
        each(l -> l.onLogoutSuccess());
    }

    /** Registers a new user by email or by phone (the other is null); the server then sends an activation code. */
    public void register(String captcha, String password, String email, String phone) {
        each(l -> {
            l.onRequestStarted();
            l.onRegister();
        });
        // Stored even if the request fails, so activate uses the password of the last register
        // call.
        registerPassword = password;
        request(cb -> client.putNewUser(null, password, captcha, phone, email, cb), (c, reason, res) -> {
            if (c == 0) {
                each(l -> {
                    l.onRegisterSuccess();
                    l.onRegistered();
                    l.onCodeSent();
                });
            } else {
                each(l -> l.onRegisterFailed());
                accountError(c, reason);
            }
        });
    }

    public void activate(String code, String userName) {
        // registerPassword is null if register was never called on this instance.
        request(cb -> client.deleteValidation(code, registerPassword, userName, cb), (c, reason, res) -> {
            if (c == 0) {
                each(l -> {
                    l.onActivateSuccess();
                    l.onVerified();
                });
            } else {
                accountError(c, reason);
            }
        });
    }

    public void requestCaptcha() {
        // The reply carries the image Base64-encoded under "image". A missing field decodes to an
        // empty array.
        request(cb -> client.getRobotAuth("captcha.jpg", cb), (c, reason, res) -> {
            if (c != 0) {
                captchaError(c, reason);
                return;
            }
            byte[] image = Base64.decode(res.optString("image"), Base64.DEFAULT);
            captchaEach(l -> {
                l.onCaptchaImage(image);
                l.onCaptcha(image);
            });
        });
    }

    public void refreshCaptcha() {
        requestCaptcha();
    }

    /** Asks for a password reset code (sent by SMS or email) after the captcha is checked. */
    public void requestReset(String userName, String captcha) {
        resetCaptcha = captcha;
        // The third argument is "true" when the user name contains '@', otherwise "false".
        request(cb -> client.getPassword(userName, captcha, String.valueOf(userName.contains("@")), cb), (c, reason, res) -> {
            if (c != 0) {
                captchaError(c, reason);
                return;
            }
            captchaEach(l -> {
                l.onCaptchaVerified();
                l.onCodeSent();
            });
        });
    }

    public void requestCode(String userName, String captcha) {
        requestReset(userName, captcha);
    }

    public void resetPassword(String userName, String code, String password) {
        // Sends the captcha saved by the last requestReset along with the code. It is null if
        // requestReset was never called.
        request(cb -> client.postPassword(userName, resetCaptcha, code, password, cb), (c, reason, res) -> {
            if (c != 0) {
                // Failures go to captcha listeners only. Success goes to both lists.
                captchaError(c, reason);
                return;
            }
            captchaEach(l -> {
                l.onResetSuccess();
                l.onVerified();
            });
            each(l -> {
                l.onPasswordReset();
                l.onPasswordChanged();
            });
        });
    }

    /** Refreshes the user's base and contact info (nothing to fetch for the guest). */
    public void sync() {
        // Without a logged-in, non-guest user nothing happens, and no events are sent.
        if (!account.isLoggedIn() || account.isGuest()) return;
        each(l -> l.onAccountSync());
        // The three info groups asked for are named in one comma-separated string.
        request(cb -> client.getBaseInfo(account.userName, "baseInfo,contactInfo,extendInfo", cb), (c, reason, res) -> {
            if (c == 0) {
                account.updateUserInfo(res);
                save();
                each(l -> {
                    l.onUpdate();
                    l.onUpdated();
                });
            }
            // Sent after every reply, success or not, so each onAccountSync is matched by one
            // onAccountIdle. Failures are otherwise not reported.
            each(l -> l.onAccountIdle());
        });
    }

    public void syncNow() {
        sync();
    }

    /** An account event from the core: an invalid token ends the session. */
    public void handleEvent(int code, String data, String extra) {
        Log.i(TAG, "Account event " + code + ": " + data + ", " + extra);
        if (code == TOKEN_INVALID) {
            // A token error also forces the client-id step on the next login.
            clientAuthed = false;
            // The local guest has no session to expire and stays logged in.
            if (!account.isGuest()) {
                account.clear();
                save();
            }
            // Listeners are told even for the guest, whose session stays.
            each(l -> {
                l.onSessionExpired();
                l.onTokenExpired();
            });
        }
    }
}
