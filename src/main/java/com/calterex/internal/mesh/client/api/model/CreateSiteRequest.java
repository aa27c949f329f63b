/*
 * Carries only a siteName string, null until set; the class has no id field.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class CreateSiteRequest {
    private String siteName;

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
}
