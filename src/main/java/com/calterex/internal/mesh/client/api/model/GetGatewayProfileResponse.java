/*
 * Holds two String ids, gatewayId and meshId, read from one reply; both are null until set, and
 * nothing in the class checks that they fit together.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class GetGatewayProfileResponse {
    private String gatewayId;
    private String meshId;

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }
}
