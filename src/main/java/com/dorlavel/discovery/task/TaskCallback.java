package com.dorlavel.discovery.task;

/**
 * Events of a DownloadTask or InstallTask, on the main thread.
 */
public interface TaskCallback {
    void onProgress(int progress);

    void onStarted();

    void onFinish(boolean isSuccess);
}
