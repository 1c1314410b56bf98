// Stands in for the BES USB/OTA SDK (com.bes.ui): the OTA screen, here naming the attached USB device.
package com.bes.ui;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class USBOtaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        UsbDevice device = null;
        for (UsbDevice attached : usbManager.getDeviceList().values()) {
            device = attached;
            break;
        }
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(device == null ? "USB升级\n未检测到USB设备" : "USB升级\n当前设备：" + device.getProductName());
        setContentView(textView);
    }
}
