/*
 * Wraps a mime string and gives it back unchanged from toString, where FileBody reads it.
 */
package com.ws.api.request.body;

/**
 * Mime type of a file named in a request body, e.g. "image/jpeg".
 */
public class ContentType {
    private final String mime;

    public ContentType(String mime) {
        this.mime = mime;
    }

    @Override
    public String toString() {
        return mime;
    }
}
