/*
 * Reads the attached USB devices through the system UsbManager and builds a readable report for
 * one of them. getHeadsetDevice takes the first entry of the device map. hasHeadsetDevice and
 * getHeadsetDetailInfo each call it afresh, so every call reflects the devices attached at that
 * moment. UsbTool helpers turn the numeric class, id and endpoint fields into text.
 */
package com.garnerel.audio.service;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.elvishew.xlog.XLog;
import com.garnerel.audio.util.UsbTool;

import java.util.Iterator;
import java.util.Map;

public class UsbDeviceService {
    /**
     * Fetched once from the activity in the constructor. It may be null, which getDeviceList
     * checks.
     */
    private UsbManager mUsbManager;

    public UsbDeviceService(Activity activity) {
        mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns null, not an empty map, when no manager was obtained, so callers must check for both
     * cases.
     */
    public Map<String, UsbDevice> getDeviceList() {
        if (null != mUsbManager) {
            return mUsbManager.getDeviceList();
        }
        return null;
    }

    /**
     * Applies no class or vendor filter: it logs and returns the first entry in the map's
     * iteration order. With no devices or a null map the result is null. With two devices
     * attached, whichever the map yields first is chosen.
     */
    public UsbDevice getHeadsetDevice() {
        UsbDevice headsetDevice = null;

        Map<String, UsbDevice> deviceMap = getDeviceList();
        if (null != deviceMap && !deviceMap.isEmpty()) {
            Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceMap.entrySet().iterator();
            while (deviceIterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = deviceIterator.next();
                XLog.d("found usb device " + entry.getKey() + ", " + entry.getValue().toString());
                headsetDevice = entry.getValue();
                break;
            }
        }

        return headsetDevice;
    }

    public boolean hasHeadsetDevice() {
        return getHeadsetDevice() != null;
    }

    /**
     * Returns null when no device is attached. Otherwise it returns newline-separated text with
     * the device fields, then each interface of the first configuration and that interface's
     * endpoints.
     */
    public String getHeadsetDetailInfo() {
        UsbDevice headsetDevice = getHeadsetDevice();
        StringBuilder stringBuilder = new StringBuilder();
        if(null==headsetDevice) {
            return null;
        } else {
            stringBuilder.append("Device Name: " + headsetDevice.getDeviceName());
            stringBuilder.append("\nDevice Class: " + UsbTool.resolveUsbClass(headsetDevice.getDeviceClass()));
            stringBuilder.append("\nVendor ID: "
                            + UsbTool.resolveUsbVendorID(headsetDevice.getVendorId()));
            stringBuilder.append("\nManufacturer Name: "
                    + headsetDevice.getManufacturerName());
            stringBuilder.append("\nProduct Name: "
                    + headsetDevice.getProductName());
            stringBuilder.append("\nProduct ID: "
                            + UsbTool.resolveUsbProductID(headsetDevice
                            .getProductId()));
            stringBuilder.append("\nSerial Number: "
                    + headsetDevice.getSerialNumber());
            stringBuilder.append("\nDevice Protocol: "
                    + headsetDevice.getDeviceProtocol());
            // UsbDevice.getVersion exists only from API 23, so older systems print n/a.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stringBuilder.append("\nDevice Version: "
                        + headsetDevice.getVersion());
            } else {
                stringBuilder.append("\nDevice Version: n/a");
            }

            // Only configuration 0 is described. A device with no configurations ends the report
            // after the device fields.
            if (headsetDevice.getConfigurationCount() > 0) {
                UsbConfiguration configuration = headsetDevice
                        .getConfiguration(0);
                int ifNum = configuration.getInterfaceCount();
                for (int i = 0; i < ifNum; i++) {
                    UsbInterface usbInterface = configuration.getInterface(i);
                    stringBuilder.append("\nInterface #" + i);
                    stringBuilder.append("\nClass: "
                            + UsbTool.resolveUsbClass(usbInterface.getInterfaceClass()));
                    int endpointCount = usbInterface.getEndpointCount();
                    if (endpointCount > 0) {
                        for (int j = 0; j < endpointCount; j++) {
                            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                            // The "%-20s" format pads each label to 20 characters, left-aligned,
                            // so the values line up in one column.
                            stringBuilder.append(String.format("\nEndpoint #%d", j));
                            stringBuilder.append(String.format("\n%-20s",
                                    "Address:")
                                    + UsbTool
                                    .resolveUsbEndpointAddress(endpoint
                                            .getAddress()));
                            stringBuilder.append(String.format("\n%-20s",
                                    "Number:") + endpoint.getEndpointNumber());
                            stringBuilder.append(String.format("\n%-20s",
                                    "Direction:")
                                    + UsbTool.resolveUsbEndpointDirection(
                                    endpoint.getDirection()));
                            stringBuilder.append(String.format("\n%-20s",
                                    "Type:")
                                    + UsbTool.resolveUsbEndpointType(
                                    endpoint.getType()));
                            stringBuilder.append(String.format("\n%-20s",
                                    "Poll Interval:") + endpoint.getInterval());
                            stringBuilder.append(String.format("\n%-20s",
                                    "Max Packet Size:")
                                    + endpoint.getMaxPacketSize());
                            stringBuilder.append(String.format("\n%-20s",
                                    "Attributes:")
                                    + UsbTool.resolveUsbEndpointAttribute(endpoint
                                    .getAttributes()));
                        }
                    } else {
                        // An interface without endpoints gets an n/a line under its Class line.
                        stringBuilder.append("\nn/a");
                    }
                }
            }

            return stringBuilder.toString();
        }
    }
}
