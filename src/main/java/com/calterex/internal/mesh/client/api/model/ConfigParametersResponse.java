/*
 * Wraps the per-device ConfigParameters entries of one reply; parameters stays null until set, so
 * check it before iterating.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of ConfigParameters entries.
 */
public class ConfigParametersResponse {
    private List<ConfigParameters> parameters;

    public List<ConfigParameters> getParameters() {
        return parameters;
    }

    public void setParameters(List<ConfigParameters> parameters) {
        this.parameters = parameters;
    }
}
