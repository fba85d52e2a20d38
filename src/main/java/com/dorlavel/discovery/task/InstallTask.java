/*
 * Extracts an archive off the main thread and reports start, percent progress and result to a
 * TaskCallback. doInBackground writes each entry under folder, publishes progress after each
 * entry, and after closing the archive deletes it. The result is true only if extraction finished
 * and the delete succeeded.
 */
package com.dorlavel.discovery.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips folder/zipName into folder and deletes the archive when done. Events reach the callback
 * on the main thread; an archive that cannot be read finishes with false.
 */
public class InstallTask extends AsyncTask<String, Integer, Boolean> {
    private String zipName;
    private String folder;
    private TaskCallback callback;

    public InstallTask(String zipName, String folder, TaskCallback callback) {
        this.zipName = zipName;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Paths resolve relative to folder, so zipName and the entries land beside each other.
        File archive = new File(folder, zipName);
        // try-with-resources closes the ZipFile before the delete at the end.
        try (ZipFile zip = new ZipFile(archive)) {
            // An empty archive never enters the loop, so it publishes no progress and goes
            // straight to the delete.
            int total = zip.size();
            int done = 0;
            byte[] data = new byte[4096];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are joined to folder as given, so the archive's own layout is
                // rebuilt there.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Archives may list a file before its folder, so the parent folders are
                    // created here as well.
                    target.getParentFile().mkdirs();
                    InputStream input = zip.getInputStream(entry);
                    OutputStream output = new FileOutputStream(target);
                    int count;
                    while ((count = input.read(data)) != -1)
                        output.write(data, 0, count);
                    output.close();
                    input.close();
                }
                done++;
                // Progress counts entries, not bytes: after the third of four entries it is 3 *
                // 100 / 4 = 75, and after the last it is 100.
                publishProgress(done * 100 / total);
            }
        } catch (Exception e) {
            Log.d("InstallTask", "" + e);
            // The archive is kept when extraction fails, since the delete below is not reached.
            return false;
        }
        // Returns false when the archive cannot be removed, even though every entry was written.
        return archive.delete();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        callback.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Runs on the main thread; a true result means every entry was written and the archive is
        // gone.
        callback.onFinish(isSuccess);
    }
}
