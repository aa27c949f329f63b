/*
 * Lists the TenantInfoResponse entries from one reply; tenants is null, not an empty list, until
 * setTenants is called.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class GetTenantsResponse {
    private List<TenantInfoResponse> tenants;

    public List<TenantInfoResponse> getTenants() {
        return tenants;
    }

    public void setTenants(List<TenantInfoResponse> tenants) {
        this.tenants = tenants;
    }
}
