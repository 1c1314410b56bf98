/*
 * Carries one APK download state change over EventBus, where what holds one of the four EVENT_
 * codes and only the fields that state needs are filled.
 */
package com.garnerel.audio.service;

import java.io.File;

public class AppDownloadEvent {

    public static final int EVENT_DOWNLOAD_STARTED = 0;
    public static final int EVENT_DOWNLOAD_PROGRESS = 1;
    public static final int EVENT_DOWNLOAD_SUCCESS = 2;
    public static final int EVENT_DOWNLOAD_FAILED = 3;

    public int what;
    public File file;

    /**
     * Byte counts and speed copied from download progress; the upgrade service sets them only for
     * started and progress events.
     */
    public long totalSize;
    public long currentSize;
    public long speed;

    public AppDownloadEvent() {

    }

    public AppDownloadEvent(int what) {
        this.what = what;
    }

}
