/*
 * Request body carrying a file path and its mime type; a null content type is left out.
 */
package com.ws.api.request.body;

public class FileBody extends JsonBody {
    public FileBody(String path, ContentType contentType) {
        put("path", path).put("contentType", contentType == null ? null : contentType.toString());
    }
}
