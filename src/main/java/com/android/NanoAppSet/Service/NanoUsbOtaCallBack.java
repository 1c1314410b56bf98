package com.android.NanoAppSet.Service;

/**
 * Description: Usb OTA callback
 */
public interface NanoUsbOtaCallBack {
    /**
     * state 11: preparing, 12..17: the command just sent, 10: upgrade done.
     */
    void onUsbOtaStateChange(int deviceFlag, int state);

    void onUsbOtaErrorInfo(int deviceFlag, int state, int errorCode, String errorInfo);

    /**
     * progress in percent (0..100).
     */
    void onUsbOtaProgress(int deviceFlag, float progress);
}
