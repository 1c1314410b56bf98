// Stands in for the OkServer download library (com.lzy.okserver): keeps one DownloadTask per tag.
package com.lzy.okserver;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OkDownload {

    private static final OkDownload INSTANCE = new OkDownload();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Map<String, DownloadTask> tasks = new HashMap<>();
    private String folder;

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** The task for tag; a new one saves into the folder under the url's last path segment (query cut). */
    public static synchronized DownloadTask request(String tag, Request<File, ? extends Request> request) {
        DownloadTask task = INSTANCE.tasks.get(tag);
        if (task == null) {
            String url = request.getUrl();
            String path = url.split("\\?")[0];
            Progress progress = new Progress();
            progress.tag = tag;
            progress.url = url;
            progress.folder = INSTANCE.folder;
            progress.fileName = path.substring(path.lastIndexOf('/') + 1);
            progress.filePath = new File(progress.folder, progress.fileName).getAbsolutePath();
            task = new DownloadTask(progress, request);
            INSTANCE.tasks.put(tag, task);
        }
        return task;
    }

    /** The task a saved Progress belongs to. */
    public static synchronized DownloadTask restore(Progress progress) {
        DownloadTask task = INSTANCE.tasks.get(progress.tag);
        if (task == null) {
            task = new DownloadTask(progress, OkGo.<File>get(progress.url));
            INSTANCE.tasks.put(progress.tag, task);
        }
        return task;
    }
}
