/*
 * Wraps a pooled response handler as a plain Runnable, so the timer can call its cancelRequest
 * once a request's timeout delay has passed.
 */
package com.ws.utils;

final class AbortRunnable implements Runnable {
    private final HttpApiPool.PooledResponseHandler handler;

    private AbortRunnable(HttpApiPool.PooledResponseHandler handler) {
        this.handler = handler;
    }

    static Runnable of(HttpApiPool.PooledResponseHandler handler) {
        return new AbortRunnable(handler);
    }

    @Override
    public void run() {
        handler.cancelRequest();
    }
}
