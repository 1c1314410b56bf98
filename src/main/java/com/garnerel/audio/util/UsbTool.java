/*
 * Turns numbers from USB descriptors into display text. Class codes become names, ids and endpoint
 * addresses become zero-padded hex, and endpoint direction, transfer type and bmAttributes become
 * words. It also asks the AudioManager whether a USB input device is present.
 */
package com.garnerel.audio.util;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * USB 描述符的数值转成可读文字, 以及判断 USB 耳机是否带麦克风
 */
public class UsbTool {

    /**
     * Maps a device or interface class code to its name; a code outside the listed constants
     * prints as e.g. "Unknown (0x42)".
     */
    public static String resolveUsbClass(int usbClass) {
        switch (usbClass) {
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                return "Per Interface";
            case UsbConstants.USB_CLASS_AUDIO:
                return "Audio";
            case UsbConstants.USB_CLASS_COMM:
                return "Communication";
            case UsbConstants.USB_CLASS_HID:
                return "HID";
            case UsbConstants.USB_CLASS_PHYSICA:
                return "Physical";
            case UsbConstants.USB_CLASS_STILL_IMAGE:
                return "Still Image";
            case UsbConstants.USB_CLASS_PRINTER:
                return "Printer";
            case UsbConstants.USB_CLASS_MASS_STORAGE:
                return "Mass Storage";
            case UsbConstants.USB_CLASS_HUB:
                return "Hub";
            case UsbConstants.USB_CLASS_CDC_DATA:
                return "CDC Data";
            case UsbConstants.USB_CLASS_CSCID:
                return "Smart Card";
            case UsbConstants.USB_CLASS_CONTENT_SEC:
                return "Content Security";
            case UsbConstants.USB_CLASS_VIDEO:
                return "Video";
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                return "Wireless Controller";
            case UsbConstants.USB_CLASS_MISC:
                return "Miscellaneous";
            case UsbConstants.USB_CLASS_APP_SPEC:
                return "Application Specific";
            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                return "Vendor Specific";
            default:
                return String.format("Unknown (0x%02X)", usbClass);
        }
    }

    public static String resolveUsbVendorID(int vendorId) {
        // Four upper-case hex digits, e.g. 0x5 gives "0x0005".
        return String.format("0x%04X", vendorId);
    }

    public static String resolveUsbProductID(int productId) {
        return String.format("0x%04X", productId);
    }

    public static String resolveUsbEndpointAddress(int address) {
        // The address includes the direction bit, e.g. IN endpoint 1 prints "0x81".
        return String.format("0x%02X", address);
    }

    public static String resolveUsbEndpointDirection(int direction) {
        // Any value other than USB_DIR_IN is shown as OUT.
        return direction == UsbConstants.USB_DIR_IN ? "IN" : "OUT";
    }

    public static String resolveUsbEndpointType(int type) {
        switch (type) {
            case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                return "Control";
            case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                return "Isochronous";
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                return "Bulk";
            default:
                // Any value that is not control, isochronous or bulk prints as Interrupt,
                // including values outside the four transfer types.
                return "Interrupt";
        }
    }

    // bmAttributes: 位0-1 传输类型, 等时端点另有位2-3 同步类型, 位4-5 用途
    public static String resolveUsbEndpointAttribute(int attributes) {
        int type = attributes & UsbConstants.USB_ENDPOINT_XFERTYPE_MASK;
        // The low two bits pick the type, e.g. 0x05 masks to 1 and prints "0x05 Isochronous".
        String text = String.format("0x%02X %s", attributes, resolveUsbEndpointType(type));
        if (type == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
            // Two bits each index the tables: for 0x05, (0x05>>2)&3 = 1 gives Asynchronous and
            // (0x05>>4)&3 = 0 gives Data, so the text is "0x05 Isochronous, Asynchronous, Data".
            text += ", " + new String[]{"No Sync", "Asynchronous", "Adaptive", "Synchronous"}[(attributes >> 2) & 0x03]
                    + ", " + new String[]{"Data", "Feedback", "Implicit Feedback", "Reserved"}[(attributes >> 4) & 0x03];
        }
        return text;
    }

    // USB 耳机是否有输入设备(麦克风)
    public static boolean hasMicrophone(Context context) {
        // Scans the current input devices and returns true on the first of type USB headset or USB
        // device, so any USB input counts, not only a headset.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (info.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || info.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                return true;
            }
        }
        return false;
    }
}
