/*
 * Holds the entries that one mesh message returned, as a single list; getMessageParams returns
 * null, not an empty list, until setMessageParams is called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ConfigMessageParams entries.
 */
public class ConfigMessageParamsResponse {
    private List<ConfigMessageParams> messageParams;

    public List<ConfigMessageParams> getMessageParams() {
        return messageParams;
    }

    public void setMessageParams(List<ConfigMessageParams> messageParams) {
        this.messageParams = messageParams;
    }
}
