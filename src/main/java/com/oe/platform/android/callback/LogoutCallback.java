/*
 * Redeclares both AccountCallback methods as abstract, so every logout handler must implement both
 * the success path and the error path.
 */
package com.oe.platform.android.callback;

import com.ws.api.callback.AccountCallback;

/** Told how a logout ended: onSuccess(), or onError(code, message). */
public abstract class LogoutCallback implements AccountCallback {
    @Override
    public abstract void onSuccess();

    @Override
    public abstract void onError(int code, String message);
}
