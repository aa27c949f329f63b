/*
 * Pairs an objectId with a data list of Integer values; ObjectTransferedResponse returns an
 * objectId with an int size.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class ObjectTransferRequest {
    private String objectId;
    /**
     * Null until set; nothing here keeps the elements within any range.
     */
    private List<Integer> data;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public List<Integer> getData() {
        return data;
    }

    public void setData(List<Integer> data) {
        this.data = data;
    }
}
