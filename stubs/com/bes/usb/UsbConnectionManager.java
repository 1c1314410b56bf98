// Stands in for the BES USB/OTA SDK (com.bes.usb): opens the attached USB device and reports attach/detach.
package com.bes.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class UsbConnectionManager {

    public interface OnConnectionChangerCallBack {
        void onAttachedCallBack(UsbDevice device);

        void onDetachedCallBack();

        void onConnected(UsbDevice device, UsbDeviceConnection connection);

        void onDisConnected(boolean isClose);

        void onConnectionFailed(int id);
    }

    /** onConnectionFailed ids. */
    private static final int ERROR_NO_DEVICE = 1;
    private static final int ERROR_NO_PERMISSION = 2;
    private static final int ERROR_OPEN_FAILED = 3;

    private static final String ACTION_USB_PERMISSION = "com.bes.usb.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private OnConnectionChangerCallBack mCallBack;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mUsbDevice = device;
                if (mCallBack != null) {
                    mCallBack.onAttachedCallBack(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                boolean wasOpen = mConnection != null;
                close();
                mUsbDevice = null;
                if (mCallBack != null) {
                    mCallBack.onDetachedCallBack();
                    mCallBack.onDisConnected(wasOpen);
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else if (mCallBack != null) {
                    mCallBack.onConnectionFailed(ERROR_NO_PERMISSION);
                }
            }
        }
    };

    public UsbConnectionManager(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            mUsbDevice = device;
            break;
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(mReceiver, filter);
    }

    public void setOnConnectionChangerCallBack(OnConnectionChangerCallBack callBack) {
        mCallBack = callBack;
    }

    /** The attached device (the first one found, or the last attached). */
    public UsbDevice getmUsbDevice() {
        return mUsbDevice;
    }

    /** Opens the device when permission is held, otherwise asks for it and opens once granted. */
    public void connect(UsbDevice device) {
        if (device == null) {
            if (mCallBack != null) {
                mCallBack.onConnectionFailed(ERROR_NO_DEVICE);
            }
            return;
        }
        if (!mUsbManager.hasPermission(device)) {
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
            return;
        }
        close();
        mUsbDevice = device;
        mConnection = mUsbManager.openDevice(device);
        if (mCallBack == null) {
            return;
        }
        if (mConnection != null) {
            mCallBack.onConnected(device, mConnection);
        } else {
            mCallBack.onConnectionFailed(ERROR_OPEN_FAILED);
        }
    }

    /** Closes the connection and stops listening. */
    public void release() {
        close();
        mContext.unregisterReceiver(mReceiver);
    }

    private void close() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }
}
