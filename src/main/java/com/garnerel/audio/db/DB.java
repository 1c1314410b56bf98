/*
 * Stateless singleton that reads and writes persisted app settings through SharedPreferencesTool:
 * sync times for audio, products and devices, the selected audio file and a first-login flag, plus
 * key and test-result constants. Each accessor builds a fresh SharedPreferencesTool from the given
 * Context, so no state lives in this class and the calls need no particular order.
 */
package com.garnerel.audio.db;

import android.content.Context;

import com.garnerel.audio.util.SharedPreferencesTool;

public class DB {
    // 生产检测相关状态定义
    public final static int RESULT_IDLE = 0;
    public final static int RESULT_PASS = 1;
    public final static int RESULT_FAIL = -1;

    // 检测结果记录键值定义
    public final static String AUDIOCHANNEL_TEST_RESULT = "audiochannel_test_result";
    public final static String MEDIAKEY_TEST_RESULT = "mediakey_test_result";
    public final static String MIC_TEST_RESULT = "mic_test_result";

    // 是否总是使用默认的音频键值定义
    public final static String USE_DEFAULT_AUDIO = "use_default_audio";

    private DB() {
    }

    public static DB getInstance() {
        return Singleton.instance;
    }

    /**
     * The holder class delays creating the instance until getInstance first loads Singleton, and
     * JVM class initialization makes that creation happen only once.
     */
    private static class Singleton {
        private static DB instance = new DB();
    }

    /**
     * These strings are the stored keys exactly as written; renaming one orphans values saved
     * under the old name.
     */
    public final static String AUDIO_SYNCTIME = "audo_synctime";
    public final static String AUDIO_SELECTED_FILE = "audo_selected_file";

    /**
     * The stored value comes back as Object and is cast to long, so this key must only ever be
     * written as a long; the 0L default makes a client that has never synced report 0.
     */
    public long getAudioSyncTime(Context context) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        return (long) sp.get(AUDIO_SYNCTIME, 0L);
    }

    public void setAudioSyncTime(Context context, long synctime) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        sp.put(AUDIO_SYNCTIME, synctime);
    }

    public void setSelectedAudio(Context context, String audiofilepath) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        sp.put(AUDIO_SELECTED_FILE, audiofilepath);
    }

    public String getSelectedAudio (Context context) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        // Returns the literal "default" until setSelectedAudio has stored a path.
        return (String) sp.get(AUDIO_SELECTED_FILE, "default");
    }

    public final static String CUSTOM_AUDIO = "custom_audio";
    public final static String PRODUCT_SYNCTIME = "product_synctime";
    public final static String DEVICE_SYNCTIME = "device_synctime";
    public final static String APP_FIRST_LOGIN = "app_first_login";

    public long getProductSyncTime(Context context) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        return (long) sp.get(PRODUCT_SYNCTIME, 0L);
    }
    public void setProductSyncTime (Context context, long synctime) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        sp.put(PRODUCT_SYNCTIME, synctime);
    }

    public long getDeviceSyncTime(Context context) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        return (long) sp.get(DEVICE_SYNCTIME, 0L);
    }
    public void setDeviceSyncTime (Context context, long synctime) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        sp.put(DEVICE_SYNCTIME, synctime);
    }

    public void setAppFirstLogin(Context context, boolean isFirstLogin) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        sp.put(APP_FIRST_LOGIN, isFirstLogin);
    }
    public boolean isAppFirstLogin (Context context) {
        SharedPreferencesTool sp = new SharedPreferencesTool(context);
        // Reports true until setAppFirstLogin(false) is stored, so a fresh install counts as a
        // first login.
        return (boolean)sp.get(APP_FIRST_LOGIN, true);
    }
}
