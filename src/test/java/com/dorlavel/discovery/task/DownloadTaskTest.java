/*
 * Runs DownloadTask and InstallTask against the content server. One test fetches magazine 1601,
 * unpacks it, and checks which files remain. The other checks that a magazine the server lacks and
 * a file that is not a zip each report failure. A Recorder collects each task's callbacks and
 * waits on the main looper for onFinish.
 */
package com.dorlavel.discovery.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlavel.discovery.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final String files = RuntimeEnvironment.getApplication().getFilesDir().toString();

    private static class Recorder implements TaskCallback {
        boolean started;
        int progress;
        /**
         * A null value means onFinish has not been called yet, which is what finish() waits on.
         */
        Boolean success;

        public void onProgress(int progress) { this.progress = progress; }
        public void onStarted() { started = true; }
        public void onFinish(boolean isSuccess) { success = isSuccess; }

        boolean finish() throws InterruptedException {
            // This is checked before any waiting, so onStarted must already have run by the time
            // execute returns.
            assertTrue(started);
            TestSupport.idleUntil(() -> success != null);
            return success;
        }
    }

    @Test
    public void magazineIsFetchedAndUnpackedIntoItsFolder() throws Exception {
        TestSupport.startServer();
        Recorder download = new Recorder(), install = new Recorder();
        new DownloadTask("1601", "Free", download, files, "mag_1601").execute("1601");
        assertTrue(download.finish());
        assertEquals(100, download.progress);
        File mag = new File(files, "mag1601");
        // The install.zip file is the archive the download left in files/mag1601.
        new InstallTask("install.zip", mag.toString(), install).execute();
        assertTrue(install.finish());
        assertEquals(100, install.progress);
        assertTrue(new File(mag, "section.js").isFile());
        assertTrue(new File(mag, "S1/page1.jpg").isFile());
        assertTrue(new File(mag, "Cover/S4.jpg").isFile());
        assertFalse(new File(mag, "S4").exists());
        assertFalse(new File(mag, "install.zip").exists());
    }

    @Test
    public void missingOrBrokenArchiveReportsFailure() throws Exception {
        TestSupport.startServer();
        Recorder download = new Recorder(), install = new Recorder();
        // The server has no content for 9912 and answers 404, so the download must fail.
        new DownloadTask("9912", "Free", download, files, "mag_9912").execute("9912");
        assertFalse(download.finish());
        File broken = new File(files, "mag9913");
        broken.mkdirs();
        // This folder is written by hand instead of downloaded, so InstallTask is given bytes that
        // are not a valid zip.
        Files.write(new File(broken, "install.zip").toPath(), "not a zip".getBytes());
        new InstallTask("install.zip", broken.toString(), install).execute();
        assertFalse(install.finish());
    }
}
