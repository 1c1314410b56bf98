package com.garnerel.audio.util;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.garnerel.audio.bean.NameValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbAudioDescriptorParserTest {

    /** A headset with playback, microphone and HID buttons; %1$s is the audio interface protocol. */
    private static final String HEADSET = "12 01 00 02 EF 02 01 40 6B 1D 01 01 00 01 01 02 03 01" // device
            + " 09 02 B0 00 04 01 00 80 32  08 0B 00 03 01 00 %1$s 00" // configuration, association
            + " 09 04 00 00 00 01 01 %1$s 00  09 24 01 00 02 08 40 00 00" // audio control, header
            // clock source; byte 8 counts the rates that follow it (the layout the parser reads)
            + " 15 24 0A 28 03 07 00 00 03 80 BB 00 00 44 AC 00 00 80 BB 00 00"
            + " 09 04 01 01 01 01 02 %1$s 00  06 24 02 01 02 10  07 05 01 09 C0 00 01  08 25 01 00 00 00 00 00"
            + " 09 04 02 01 01 01 02 %1$s 00  06 24 02 01 02 10  07 05 82 05 C0 00 01  08 25 01 00 00 00 00 00"
            + " 09 04 03 00 01 03 00 00 00  09 21 11 01 00 01 22 40 00  07 05 83 03 08 00 04"; // HID

    @Test
    public void listsClassProtocolAndRatesOfAHeadset() {
        UsbDevice device = mock(UsbDevice.class);
        UsbManager usbManager = mock(UsbManager.class);
        UsbDeviceConnection connection = mock(UsbDeviceConnection.class);
        Context context = mock(Context.class);
        when(context.getSystemService(Context.USB_SERVICE)).thenReturn(usbManager);
        when(usbManager.openDevice(device)).thenReturn(connection);
        UsbAudioDescriptorParser parser = new UsbAudioDescriptorParser();

        when(connection.getRawDescriptors()).thenReturn(bytes(String.format(HEADSET, "20")));
        assertEquals("Device Class=音频+HID, USB Protocol=UAC2.0, Record SR=44.1k 48k, Playback SR=44.1k 48k",
                rows(parser.parseUsbAudioDevice(device, context)));

        when(connection.getRawDescriptors()).thenReturn(bytes(String.format(HEADSET, "00")));
        assertEquals("Device Class=音频+HID, USB Protocol=UAC1.0",
                rows(parser.parseUsbAudioDevice(device, context).subList(0, 2)));
    }

    private static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) data[i] = (byte) Integer.parseInt(parts[i], 16);
        return data;
    }

    private static String rows(List<NameValue> list) {
        StringBuilder sb = new StringBuilder();
        for (NameValue row : list) sb.append(sb.length() > 0 ? ", " : "").append(row.name).append('=').append(row.value);
        return sb.toString();
    }
}
