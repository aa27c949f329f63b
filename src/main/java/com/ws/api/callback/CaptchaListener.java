/*
 * Receives captcha events: the image arrives as raw bytes through onCaptcha or onCaptchaImage,
 * then verification, an error with a code and reason, a sent code, or a reset success.
 */
package com.ws.api.callback;

/**
 * Captcha and verification-code events sent by {@link com.ws.api.AccountCallbacks} to its
 * captcha listeners. Every method has an empty default.
 */
public interface CaptchaListener {
    default void onCaptcha(byte[] image) {
    }

    default void onCaptchaImage(byte[] image) {
    }

    default void onCaptchaVerified() {
    }

    default void onCaptchaError(int code, String reason) {
    }

    default void onCodeSent() {
    }

    default void onVerified() {
    }

    default void onError(int code, String reason) {
    }

    default void onResetSuccess() {
    }
}
