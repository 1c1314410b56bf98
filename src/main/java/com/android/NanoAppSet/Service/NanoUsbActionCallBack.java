/*
 * Declares the callbacks a listener receives for USB attach, detach and permission results.
 */
package com.android.NanoAppSet.Service;

/**
 * Description: Usb Callback api
 */
public interface NanoUsbActionCallBack {
    void onUsbAttaced();

    void onUsbDetaced();

    void onUsbPermission(boolean hasPermission);
}
