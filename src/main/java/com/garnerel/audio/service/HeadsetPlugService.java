/*
 * Broadcast receiver that turns wired-headset plug broadcasts and USB attach and detach broadcasts
 * into plugged, unplugged or unknown-state callbacks, and remembers the last state for isPlugged.
 * The owner registers it with an activity and must later unregister the same instance from that
 * activity.
 */
package com.garnerel.audio.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

public class HeadsetPlugService extends BroadcastReceiver {

    private HeadsetPlugListener mHeadsetPlugListener;
    private boolean mPlugged = false;

    public interface HeadsetPlugListener {
        void onHeadsetPlugged();
        void onHeadsetUnplugged();
        void onHeadsetUnknownState(int state);
    }

    public HeadsetPlugService(HeadsetPlugListener listener) {
        mHeadsetPlugListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The extra is 0 for unplugged or 1 for plugged; when it is missing, -1 routes to the
            // unknown-state callback.
            int state = intent.getIntExtra("state", -1);
            notifyHeadsetStateChanged(state, intent);
        }
        else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // Any USB device attach is treated as plugged, and any detach as unplugged.
            notifyHeadsetStateChanged(1, intent);
        }
        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            notifyHeadsetStateChanged(0, intent);
        }
    }

    private void notifyHeadsetStateChanged(int state, Intent intent) {
        // State is recorded only when a listener exists, so without one isPlugged keeps its last
        // value.
        if (mHeadsetPlugListener != null) {
            if (state == 0) {
                mPlugged = false;
                mHeadsetPlugListener.onHeadsetUnplugged();
            }
            else if (state == 1) {
                mPlugged = true;
                mHeadsetPlugListener.onHeadsetPlugged();
            }
            else {
                // Unknown states count as not plugged.
                mPlugged = false;
                mHeadsetPlugListener.onHeadsetUnknownState(state);
            }
        }
    }

    public void registerHeadsetPlugReceiver(Activity activity) {
        if (activity != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            activity.registerReceiver(this, intentFilter);
        }
    }

    public void unregisterHeadsetPlugReceiver(Activity activity) {
        if (activity != null) {
            // Android throws IllegalArgumentException if this receiver is not registered with that
            // activity.
            activity.unregisterReceiver(this);
        }
    }

    public boolean isPlugged() {
        return mPlugged;
    }

}
