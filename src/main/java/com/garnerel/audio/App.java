/*
 * Sets up the application process. It keeps a static handle to this Application, turns on logging
 * at every level and initializes the LitePal database, OkGo networking and the OkDownload folder.
 * It then starts local loading and server sync of audio, product and device data. Activities add
 * themselves to a list and remove themselves from it.
 */
package com.garnerel.audio;

import android.app.Activity;
import android.app.Application;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.garnerel.audio.config.Config;
import com.garnerel.audio.service.AudioCheckService;
import com.garnerel.audio.service.DeviceService;
import com.garnerel.audio.service.ProductService;
import com.lzy.okgo.OkGo;
import com.lzy.okserver.OkDownload;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * Application: 初始化日志、数据库、网络与下载, 并与服务器同步音频、产品和设备数据
 */
public class App extends Application {

    private static App sInstance;

    /**
     * Kept in the order added; remove drops the first equal entry, and adding the same activity
     * twice keeps two entries.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    public static App instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so instance() returns this application to any code that runs after
        // onCreate begins; before that it returns null.
        sInstance = this;
        XLog.init(LogLevel.ALL);
        LitePal.initialize(this);
        OkGo.getInstance().init(this);
        OkDownload.getInstance().setFolder(Config.getDownloadFileFolder(this));

        // Each load and sync below is only started in turn; onCreate waits on no result from any
        // of them.
        AudioCheckService.getInstance().loadAudioDataAsync();
        AudioCheckService.getInstance().syncAudioDataWithServer(this);
        ProductService.getInstance().loadProductImageDataAsync();
        ProductService.getInstance().syncProductDataWithServer(this);
        DeviceService.getInstance().syncDeviceDataWithServer(this);
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }
}
