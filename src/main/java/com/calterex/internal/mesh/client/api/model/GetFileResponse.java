/*
 * Built once from the bytes and has no setter; getContent returns the very array it was given, not
 * a copy.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * A downloaded file: the body of the answer as it came, not JSON.
 */
public class GetFileResponse {
    private byte[] content;

    public GetFileResponse(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
