/*
 * Checks a server for a newer app build, downloads the APK and hands it to the system installer.
 * Both network paths report only through EventBus, so callers subscribe to events rather than get
 * return values: checkNewVersion posts AppUpgradeCheckEvent and downloadApp posts
 * AppDownloadEvent. downloadApp keys its stored download record by url. Calling it again for the
 * same url therefore resumes, joins or reuses the earlier download instead of starting over.
 * installApk is static and takes the File that the success event delivers.
 */
package com.garnerel.audio.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.garnerel.audio.App;
import com.garnerel.audio.bean.AppVersionNew;
import com.garnerel.audio.util.AppUtil;

import java.io.File;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppUpgradeService {

    /**
     * One Gson instance, shared by every check made through the singleton.
     */
    Gson gson = new Gson();

    private AppUpgradeService() {}

    public static AppUpgradeService getInstance() {
        return AppUpgradeService.SingletonBuilder.service;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that creation thread-safe.
     */
    private static class SingletonBuilder {
        private static AppUpgradeService service = new AppUpgradeService();
    }

    /**
     * Null headers or params are skipped. CHECK_STARTED is posted from onStart, then a result
     * event is posted from onSuccess or onError.
     */
    public void checkNewVersion(final String url, Map<String, String> headers, Map<String, String> params) {
        GetRequest request = OkGo.get(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.headers(entry.getKey(), entry.getValue());
            }
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.params(entry.getKey(), entry.getValue());
            }
        }
        // Tags the request with its url, so OkGo can cancel it by that tag.
        request.tag(url);
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                AppUpgradeCheckEvent event = new AppUpgradeCheckEvent(AppUpgradeCheckEvent.EVENT_CHECK_STARTED, null);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onSuccess(Response<String> resp) {
                // A null body posts EVENT_ERROR instead of being parsed.
                if (resp.body() == null) {
                    AppUpgradeCheckEvent event = new AppUpgradeCheckEvent(AppUpgradeCheckEvent.EVENT_ERROR, null);
                    EventBus.getDefault().post(event);
                    return;
                }
                AppVersionNew avn = gson.fromJson(resp.body(), new TypeToken<AppVersionNew>(){}.getType());
                // A parse that yields nothing, or a result without data, is reported as an error,
                // not as "no new version".
                if (avn == null || avn.data == null) {
                    AppUpgradeCheckEvent event = new AppUpgradeCheckEvent(AppUpgradeCheckEvent.EVENT_ERROR, null);
                    EventBus.getDefault().post(event);
                    return;
                }
                int vcode = AppUtil.getInstance().getVersionCode(App.instance());
                // The server code must be strictly greater. Server 12 against installed 11 posts
                // the new-version event carrying avn; 11 against 11 posts no-new-version.
                if (avn.data.code > vcode) {
                    AppUpgradeCheckEvent event = new AppUpgradeCheckEvent(AppUpgradeCheckEvent.EVENT_HASE_NEW_VERSION, avn);
                    EventBus.getDefault().post(event);
                } else {
                    AppUpgradeCheckEvent event = new AppUpgradeCheckEvent(AppUpgradeCheckEvent.EVENT_HASE_NO_NEW_VERSION, null);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                AppUpgradeCheckEvent event = new AppUpgradeCheckEvent(AppUpgradeCheckEvent.EVENT_ERROR, null);
                EventBus.getDefault().post(event);
            }
        });
    }

    // url: 下载地址
    public void downloadApp(String url, boolean force) {
        // Each callback turns OkGo's Progress into an AppDownloadEvent. Started and progress
        // events copy sizes and speed, failure carries nothing, and success carries only the
        // downloaded file.
        DownloadListener downloadListener = new DownloadListener(url) {
            @Override
            public void onStart(Progress progress) {
                XLog.d("app download status onstart");
                AppDownloadEvent event = new AppDownloadEvent(AppDownloadEvent.EVENT_DOWNLOAD_STARTED);
                event.totalSize = progress.totalSize;
                event.currentSize = progress.currentSize;
                event.speed = progress.speed;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onProgress(Progress progress) {
                XLog.d("app download status onprogress " + progress.fraction);
                AppDownloadEvent event = new AppDownloadEvent(AppDownloadEvent.EVENT_DOWNLOAD_PROGRESS);
                event.totalSize = progress.totalSize;
                event.currentSize = progress.currentSize;
                event.speed = progress.speed;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Progress progress) {
                XLog.d("app download status onerror");
                XLog.d("onError " + progress.toString());
                AppDownloadEvent event = new AppDownloadEvent(AppDownloadEvent.EVENT_DOWNLOAD_FAILED);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onFinish(File file, Progress progress) {
                XLog.d("app download status onfinish");
                AppDownloadEvent event = new AppDownloadEvent(AppDownloadEvent.EVENT_DOWNLOAD_SUCCESS);
                event.file = file;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onRemove(Progress progress) {
            }
        };

        // Looks up a stored download record keyed by url; one exists if an earlier call saved it.
        Progress up = DownloadManager.getInstance().get(url);
        if (up != null) {
            // Rebuilds the task from the stored record and attaches this call's listener before
            // deciding whether to start it.
            DownloadTask task = OkDownload.restore(up);
            task.register(downloadListener);
            // None, paused, error and waiting restart the task. Loading only attaches the listener
            // to the task already running. Finish posts success at once with the stored file path
            // and downloads nothing.
            switch (up.status) {
                case Progress.NONE:
                    XLog.d("last app download status none");
                    task.start();
                    break;
                case Progress.PAUSE:
                    XLog.d("last app download status pause");
                    task.start();
                    break;
                case Progress.ERROR:
                    XLog.d("last app download status error");
                    task.start();
                    break;
                case Progress.WAITING:
                    XLog.d("last app download status waiting");
                    task.start();
                    break;
                case Progress.LOADING:
                    XLog.d("last app download status loading");
                    break;
                case Progress.FINISH:
                    XLog.d("last app download status finish");
                    AppDownloadEvent event = new AppDownloadEvent(AppDownloadEvent.EVENT_DOWNLOAD_SUCCESS);
                    event.file = new File(up.filePath);
                    EventBus.getDefault().post(event);
                    break;
            }
        }
        else {
            // First download for this url; the url also serves as the task tag.
            DownloadTask task = OkDownload.request(url, OkGo.<File>get(url))
                    .register(downloadListener);
            // save persists the record, so later calls find it through DownloadManager and take
            // the restore branch above.
            task.save();
            task.start();
        }
    }

    /**
     * Opens the system package installer for the given APK file from the given activity.
     */
    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            uri = Uri.fromFile(file);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

}
