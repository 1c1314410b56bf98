/*
 * Carries one app-update check result over EventBus; the upgrade service sets appVersion only with
 * EVENT_HASE_NEW_VERSION and leaves it null otherwise.
 */
package com.garnerel.audio.service;

import com.garnerel.audio.bean.AppVersionNew;

public class AppUpgradeCheckEvent {

    public static final int EVENT_CHECK_STARTED = 0;
    public static final int EVENT_HASE_NEW_VERSION = 1;
    public static final int EVENT_HASE_NO_NEW_VERSION = 2;
    public static final int EVENT_ERROR = 3;

    public int what;
    public AppVersionNew appVersion;

    public AppUpgradeCheckEvent() {

    }

    public AppUpgradeCheckEvent(int what, AppVersionNew appVersion) {
        this.what = what;
        this.appVersion = appVersion;
    }

}
