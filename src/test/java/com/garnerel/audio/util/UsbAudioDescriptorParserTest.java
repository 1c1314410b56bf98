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

    /** A headset with playback, microphone and HID buttons; %1$s is the audio interface protocol,
     *  %2$s and %3$s the playback and record format descriptors. */
    private static final String HEADSET = "12 01 00 02 EF 02 01 40 6B 1D 01 01 00 01 01 02 03 01" // device
            + " 09 02 B0 00 04 01 00 80 32  08 0B 00 03 01 00 %1$s 00" // configuration, association
            + " 09 04 00 00 00 01 01 %1$s 00  09 24 01 00 02 08 40 00 00" // audio control, header
            // clock source; byte 8 counts the rates that follow it (the layout the parser reads)
            + " 15 24 0A 28 03 07 00 00 03 80 BB 00 00 44 AC 00 00 80 BB 00 00"
            // terminals: 1 feeds playback, microphone 4 goes out through 2; 4's bytes 5-13 are no rate list
            + " 11 24 02 01 01 01 00 28 02 03 00 00 00 00 00 00 00  11 24 02 04 01 02 00 28 01 00 00 00 00 00 00 00 00"
            + " 0C 24 03 02 01 01 00 04 28 00 00 00"
            // streams link terminals 1 and 2 and carry 2 and 1 channels
            + " 09 04 01 01 01 01 02 %1$s 00  10 24 01 01 00 01 01 00 00 00 02 03 00 00 00 00  %2$s"
            + " 07 05 01 09 C0 00 01  08 25 01 00 00 00 00 00"
            + " 09 04 02 01 01 01 02 %1$s 00  10 24 01 02 00 01 01 00 00 00 01 04 00 00 00 00  %3$s"
            + " 07 05 82 05 C0 00 01  08 25 01 00 00 00 00 00"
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

        String uac2Format = "06 24 02 01 02 10"; // 16 bits in 2-byte slots
        when(connection.getRawDescriptors()).thenReturn(bytes(String.format(HEADSET, "20", uac2Format, uac2Format)));
        assertEquals("Device Class=音频+HID, USB Protocol=UAC2.0, Record=1×16bit, Playback=2×16bit,"
                + " Record SR=44.1k 48k, Playback SR=44.1k 48k", rows(parser.parseUsbAudioDevice(device, context)));

        // UAC1 formats: channels, subframe, bits, rate count, 3-byte rates (32k 44.1k; 48k)
        when(connection.getRawDescriptors()).thenReturn(bytes(String.format(HEADSET, "00",
                "0E 24 02 01 02 02 10 02 00 7D 00 44 AC 00", "0B 24 02 01 01 02 10 01 80 BB 00")));
        assertEquals("Device Class=音频+HID, USB Protocol=UAC1.0, Record=1×16bit, Playback=2×16bit,"
                + " Record SR=48k, Playback SR=32k 44.1k", rows(parser.parseUsbAudioDevice(device, context)));

        // A standard 8-byte clock source: its attributes (bit 0, the 44.1k family) give the rates
        when(connection.getRawDescriptors()).thenReturn(bytes(String.format(HEADSET, "20", uac2Format, uac2Format)
                .replace("15 24 0A 28 03 07 00 00 03 80 BB 00 00 44 AC 00 00 80 BB 00 00", "08 24 0A 28 01 07 00 00")));
        assertEquals("Device Class=音频+HID, USB Protocol=UAC2.0, Record=1×16bit, Playback=2×16bit,"
                + " Record SR=44.1k 88.2k 176.4k 352.8k, Playback SR=44.1k 88.2k 176.4k 352.8k", rows(parser.parseUsbAudioDevice(device, context)));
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
