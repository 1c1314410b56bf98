package com.android.NanoAppSet.Service;

/**
 * Description: Usb version callback
 */
public interface NanoUsbVersionCallBack {
    /**
     * state 13: the raw reply in hex, 11: the version text, 12: the version as 4 hex digits.
     */
    void onUsbVersion(int deviceFlag, int state, String info);
}
