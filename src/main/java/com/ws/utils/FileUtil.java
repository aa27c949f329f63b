/*
 * Reads a whole asset or file into bytes and writes text to a file. Failure is reported as a null
 * or false result, never as a thrown IOException. Asset reads depend on PortableOrm.appContext
 * having been set, and both readers share one copy loop.
 */
package com.ws.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file reads and writes; assets come from {@link PortableOrm#appContext}.
 */
public class FileUtil {

    public static byte[] readAsset(String path) {
        // Until the app context is set, every asset read gives null.
        if (PortableOrm.appContext == null)
            return null;
        try (InputStream in = PortableOrm.appContext.getAssets().open(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * writes the text as UTF-8, replacing the file when overwrite is true, else appending
     */
    public static boolean writeFile(String path, String content, boolean overwrite) {
        File parent = new File(path).getParentFile();
        // Missing parent folders are made first so the stream can open. A failed mkdirs shows up
        // as an IOException from the open below.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        // The second argument means append, so overwrite=false adds to the end of an existing
        // file.
        try (FileOutputStream out = new FileOutputStream(path, !overwrite)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop; the buffer is then copied out
        // whole.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
