/*
 * Holds the upload body as a ByteArrayInputStream; reading moves the stream's position, so a
 * second read gets no bytes unless the stream is reset.
 */
package com.calterex.internal.mesh.client.api.model;

import java.io.ByteArrayInputStream;

/**
 * A file to upload; its bytes are sent as they are (application/octet-stream).
 */
public class CreateFileRequest {
    private ByteArrayInputStream content;

    public ByteArrayInputStream getContent() {
        return content;
    }

    public void setContent(ByteArrayInputStream content) {
        this.content = content;
    }
}
