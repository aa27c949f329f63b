/*
 * Callback for the outcome of one account request: success, an error with a code and message, or
 * logout, each reported through its own method.
 */
package com.ws.api.callback;

/**
 * Result of an account request (logout). Every method has an empty default, so a caller
 * overrides only what it handles.
 */
public interface AccountCallback {
    default void onSuccess() {
    }

    default void onError(int code, String message) {
    }

    default void onLogout() {
    }
}
