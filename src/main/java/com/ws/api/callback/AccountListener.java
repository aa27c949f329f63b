/*
 * Lists the account lifecycle events a listener can receive: login and relogin, lock, session and
 * token expiry, logout, registration and activation, password reset and change, verification
 * codes, updates and account sync. It also inherits onSuccess, onError and onLogout from
 * AccountCallback, so one object can serve both as a callback for a single request and as a
 * standing listener.
 */
package com.ws.api.callback;

/**
 * Account events sent by {@link com.ws.api.AccountCallbacks} to its account listeners. Every
 * method has an empty default; error methods get the server's result code and reason.
 */
public interface AccountListener extends AccountCallback {
    default void onLogin() {
    }

    default void onLoginSuccess() {
    }

    default void onLoginFailed(int code, String reason) {
    }

    default void onLoggedIn() {
    }

    default void onReloginFailed() {
    }

    default void onLockExpired() {
    }

    default void onDisconnected() {
    }

    default void onSessionExpired() {
    }

    default void onTokenExpired() {
    }

    default void onTokenRefreshed() {
    }

    default void onLogoutStart() {
    }

    default void onLogoutSuccess() {
    }

    default void onLogoutError(int code, String reason) {
    }

    default void onRegister() {
    }

    default void onRegistered() {
    }

    default void onRegisterSuccess() {
    }

    default void onRegisterFailed() {
    }

    default void onActivateSuccess() {
    }

    default void onPasswordReset() {
    }

    default void onPasswordChanged() {
    }

    default void onRequestStarted() {
    }

    default void onAccountError(int code, String reason) {
    }

    default void onFailure(int code, String reason) {
    }

    /**
     * onCodeSent, onVerified and the inherited onError(int, String) have the same signatures as
     * CaptchaListener's, so a class implementing both interfaces must override those three itself,
     * because Java rejects two unrelated defaults for one method.
     */
    default void onCodeSent() {
    }

    default void onVerified() {
    }

    default void onUpdate() {
    }

    default void onUpdated() {
    }

    default void onAccountSync() {
    }

    default void onAccountReset() {
    }

    default void onAccountIdle() {
    }
}
