/*
 * Signals, as an unchecked exception that callers need not declare, that a request over the cloud
 * bearer could not be sent.
 */
package com.calterex.csrmesh2;

/**
 * Thrown by the model APIs when a request over the cloud bearer can't be sent.
 */
public class CloudApiException extends RuntimeException {

    public CloudApiException(String message) {
        super(message);
    }
}
