/*
 * Wraps the LightWhite entries of one reply; white is null, not an empty list, until setWhite is
 * called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * A mesh device's reply to one model message: the list of LightWhite entries.
 */
public class LightWhiteResponse {
    private List<LightWhite> white;

    public List<LightWhite> getWhite() {
        return white;
    }

    public void setWhite(List<LightWhite> white) {
        this.white = white;
    }
}
