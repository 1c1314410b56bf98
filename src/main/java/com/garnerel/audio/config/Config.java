/*
 * Central endpoint addresses, each built by appending a path to BaseUrl so that changing BaseUrl
 * moves all four, plus the app's external downloads folder.
 */
package com.garnerel.audio.config;

import android.content.Context;
import android.os.Environment;

public class Config {
    public final static String BaseUrl = "https://m.example/";
    public final static String AudioCheckUrl = BaseUrl + "api/audio/list";
    public final static String ProductCheckUrl = BaseUrl + "api/product/list";
    public final static String DeviceCheckUrl = BaseUrl + "api/device/list";
    public final static String AppUpgradeCheckUrl = BaseUrl + "api/app/version/check";

    /**
     * Resolves to the app-specific Downloads directory under external storage.
     */
    public static String getDownloadFileFolder (Context context) {
        return context.
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
}
