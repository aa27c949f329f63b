/*
 * Checks that saveCrashLog writes the exception message to a file named err_rep.log under the
 * app's data directory, and that flushLogs then removes that file.
 */
package com.ws.up.base.services;

import static org.junit.Assert.assertTrue;

import com.ws.up.frame.CoreData;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    @Test public void crashLogIsWrittenAndFlushed() throws Exception {
        CoreData.application = RuntimeEnvironment.getApplication();
        CoreData.saveCrashLog(new IllegalStateException("read loop broke"));
        File log = null;
        // Walks the whole tree under the parent of the files directory, so the log is found
        // wherever it is written below it.
        for (File f : Files.walk(CoreData.application.getFilesDir().getParentFile().toPath())
                .map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            if (f.getName().equals("err_rep.log")) log = f;
        }
        assertTrue(log != null && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("read loop broke"));
        CoreData.flushLogs();
        // After flushLogs the file no longer exists.
        assertTrue(!log.exists());
    }
}
