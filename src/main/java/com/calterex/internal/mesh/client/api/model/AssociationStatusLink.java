/*
 * Holds a single href string, which stays null when the body lacks that key.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class AssociationStatusLink {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
