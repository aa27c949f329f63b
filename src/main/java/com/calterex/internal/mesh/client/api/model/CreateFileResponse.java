/*
 * Describes a stored file after upload: its fileName, a size and a rev string.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class CreateFileResponse {
    private String fileName;
    /**
     * A long, so values beyond Integer.MAX_VALUE fit; ObjectTransferedResponse keeps its size as
     * an int instead.
     */
    private long size;
    private String rev;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }
}
