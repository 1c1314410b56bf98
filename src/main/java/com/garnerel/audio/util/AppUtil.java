/*
 * Singleton that reads this app's package name and its version code from the package manager.
 */
package com.garnerel.audio.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息: 包名与版本号
 */
public class AppUtil {

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final AppUtil sInstance = new AppUtil();

    public static AppUtil getInstance() {
        return sInstance;
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup yields 0 instead of an exception.
            return 0;
        }
    }
}
