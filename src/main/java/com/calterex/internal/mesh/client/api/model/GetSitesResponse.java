/*
 * Lists the SiteInfoResponse entries from one reply; sites is null, not empty, until setSites is
 * called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class GetSitesResponse {
    private List<SiteInfoResponse> sites;

    public List<SiteInfoResponse> getSites() {
        return sites;
    }

    public void setSites(List<SiteInfoResponse> sites) {
        this.sites = sites;
    }
}
