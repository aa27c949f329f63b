/*
 * Reports an objectId and its size; as an int, size tops out at Integer.MAX_VALUE, while
 * CreateFileResponse keeps its size as a long.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class ObjectTransferedResponse {
    private String objectId;
    private int size;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
