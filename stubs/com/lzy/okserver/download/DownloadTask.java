// Stands in for the OkServer download library (com.lzy.okserver): one download, fetched with OkHttp into Progress.filePath.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

public class DownloadTask implements Runnable {

    public final Progress progress;
    private final Request<File, ? extends Request> request;
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();

    public DownloadTask(Progress progress, Request<File, ? extends Request> request) {
        this.progress = progress;
        this.request = request;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(DownloadListener listener) {
        listeners.remove(listener.tag);
    }

    /** Stores the Progress so DownloadManager.get(tag) finds it. */
    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    /** Queues the download unless it is already queued or running. */
    public synchronized void start() {
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            return;
        }
        progress.status = Progress.WAITING;
        post(Progress.WAITING, null);
        OkDownload.getInstance().getExecutor().execute(this);
    }

    @Override
    public void run() {
        progress.status = Progress.LOADING;
        // Each run restarts at byte 0 and overwrites the file; OkServer instead resumes from the
        // saved currentSize with a Range request.
        progress.currentSize = 0;
        progress.fraction = 0;
        File file = new File(progress.filePath);
        try (Response response = request.newCall().execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            progress.totalSize = response.body().contentLength();
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long lastTime = System.nanoTime();
                long lastSize = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress.currentSize += count;
                    long now = System.nanoTime();
                    if (now - lastTime >= 300_000_000L) {
                        progress.speed = (progress.currentSize - lastSize) * 1_000_000_000L / (now - lastTime);
                        progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                        lastTime = now;
                        lastSize = progress.currentSize;
                        post(Progress.LOADING, null);
                    }
                }
            }
            progress.fraction = 1;
            progress.status = Progress.FINISH;
            post(Progress.LOADING, null);
            post(Progress.FINISH, file);
        } catch (Exception e) {
            progress.status = Progress.ERROR;
            post(Progress.ERROR, null);
        }
    }

    /** Calls every listener on the main thread: WAITING onStart, LOADING onProgress, ERROR onError, FINISH onFinish. */
    private void post(final int what, final File file) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DownloadListener listener : listeners.values()) {
                if (what == Progress.WAITING) {
                    listener.onStart(progress);
                } else if (what == Progress.LOADING) {
                    listener.onProgress(progress);
                } else if (what == Progress.ERROR) {
                    listener.onError(progress);
                } else {
                    listener.onFinish(file, progress);
                }
            }
        });
    }
}
