/*
 * Downloads a magazine archive off the main thread. onPreExecute reports the start, doInBackground
 * streams the HTTP body into install.zip under filesPath while it publishes percent progress, and
 * onPostExecute passes the Boolean result to the TaskCallback. Any failure, whether a status other
 * than 200 or an exception, ends in onFinish(false) rather than an error thrown to the caller.
 */
package com.dorlavel.discovery.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches <server>/mag<magId>/install.zip into filesPath/mag<magId>/install.zip. A section is
 * fetched with magId "<magId>/S<id>". Events reach the callback on the main thread.
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

    // the content server stand-in on this machine (stubs/)
    static private String server = "http://localhost:8089";

    private String magId;
    private String token;
    private TaskCallback callback;
    private String filesPath;
    private String productId;

    /**
     * The task keeps these values until doInBackground builds the request; productId and token go
     * into its query string.
     */
    public DownloadTask(String magId, String token, TaskCallback callback, String filesPath, String productId) {
        this.magId = magId;
        this.token = token;
        this.callback = callback;
        this.filesPath = filesPath;
        this.productId = productId;
    }

    @Override
    protected void onPreExecute() {
        callback.onStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Both values are URL-encoded; String.valueOf turns a null into the text "null" rather
            // than throwing.
            URL url = new URL(server + "/mag" + magId + "/install.zip?productId="
                    + URLEncoder.encode(String.valueOf(productId), "UTF-8")
                    + "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting is given 15 s and each read 10 s; a timeout throws and ends in the catch
            // below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            // A status other than 200 returns before any folder or file is made.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            // With magId "1601/S2", the folder is filesPath/mag1601/S2; mkdirs creates any missing
            // parents.
            File folder = new File(filesPath + "/mag" + magId);
            folder.mkdirs();
            // getContentLength is -1 when the server sends no length, and then no progress is
            // published.
            int total = conn.getContentLength();
            InputStream input = conn.getInputStream();
            OutputStream output = new FileOutputStream(new File(folder, "install.zip"));
            byte[] data = new byte[4096];
            // A long keeps done * 100 from overflowing for large files; 2048 of 8192 bytes
            // publishes 25.
            long done = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                done += count;
                if (total > 0)
                    publishProgress((int) (done * 100 / total));
            }
            output.close();
            input.close();
            conn.disconnect();
            return true;
        } catch (Exception e) {
            // Any exception is logged under "DownloadTask" and reported as failure.
            Log.d("DownloadTask", "" + e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the main thread with the value doInBackground published.
        callback.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onFinish(isSuccess);
    }
}
