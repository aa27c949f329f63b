/*
 * A callback base whose onResult does nothing, so a subclass overrides only what it needs.
 * fromCode turns 0 into 10 and passes every other code through unchanged; for example, 1 stays 1.
 */
package com.ws.up.frame.devices.control.callback;

/**
 * Result of a command sent to a device. Codes follow ResultCodes: 0 done, 1 timeout, 2 bad
 * argument, 3 not sent, 5 not supported, 6 no route, 7 throttled, 8 partly done, 10 refused.
 */
public class ProtocolCallback {
    public void onResult(int code) {
    }

    /**
     * Status of a reply that did not pass the acknowledgement check: a reply that came back
     * (code 0) was refused by the device (10); timeouts and send failures keep their code.
     */
    public static int fromCode(int r) {
        return r == 0 ? 10 : r;
    }
}
