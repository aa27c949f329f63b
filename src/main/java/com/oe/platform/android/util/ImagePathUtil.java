/*
 * Resolves a picture URI to a file path: file URIs give their path directly, and other URIs are
 * looked up in the media store's data column.
 */
package com.oe.platform.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path of a picture the gallery handed back (a content:// or file:// URI), or null.
 */
public final class ImagePathUtil {

    private ImagePathUtil() {
    }

    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        String[] column = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, column, null, null, null)) {
            // Only the first row is read; a missing cursor, an empty result or a RuntimeException
            // from the query all end in null.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
