package com.example.aar.aar_lib_sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtsVendorReqTest {

    /** The stand-in chip: memory, status answers, a status register and a 64 KB SPI flash. */
    final byte[] xmem = new byte[0x10000], flash = new byte[0x10000], sr = new byte[1];
    final Map<Integer, byte[]> status = new HashMap<>();
    UsbDeviceConnection conn = mock(UsbDeviceConnection.class);

    @Before
    public void setUp() {
        when(conn.controlTransfer(anyInt(), anyInt(), anyInt(), anyInt(), any(), anyInt(), anyInt()))
                .thenAnswer(this::answer);
    }

    private int answer(InvocationOnMock call) {
        int value = call.getArgument(2), address = (value & 0xF) << 16 | (int) call.getArgument(3);
        byte[] data = call.getArgument(4);
        int length = call.getArgument(5);
        switch ((int) call.getArgument(1)) {
            case 0x07: System.arraycopy(status.get(value), 0, data, 0, length); return length;
            case 0x24: System.arraycopy(data, 0, xmem, address, length); return length;
            case 0x25: System.arraycopy(xmem, address, data, 0, length); return length;
            case 0x2E: System.arraycopy(flash, address, data, 0, length); return length;
            case 0x2F: for (int i = 0; i < length; i++) flash[address + i] &= data[i]; return length; // clears bits only
            case 0x30: data[0] = sr[0]; return 1;
            case 0x31: sr[0] = data[0]; return 1;
            case 0x32: Arrays.fill(flash, (byte) 0xFF); return 0;
            default: return 0; // the resets
        }
    }

    @Test
    public void readsTheFirmwareVersionInBothModes() {
        xmem[0xC2A8] = 0x20; // running firmware: the status bytes come in order
        status.put(0x81, new byte[] {0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78});
        status.put(0x82, new byte[] {(byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0, 0, 0, 0, 0});
        assertEquals("1.234.5678-9abc.def0", RtsVendorReq.RsAudio_GetDevFwVer(conn));

        xmem[0xC2A8] = 0; // ROM mode: other status pages, bytes reversed
        status.put(0x09, new byte[] {0, 0, 0, 0, 0x78, 0x56, 0x34, 0x12});
        status.put(0x0A, new byte[] {(byte) 0xF0, (byte) 0xDE, (byte) 0xBC, (byte) 0x9A, 0, 0, 0, 0});
        assertEquals("1.234.5678-9abc.def0", RtsVendorReq.RsAudio_GetDevFwVer(conn));
    }

    @Test
    public void writesAFlashImageAndItsChecksum() {
        xmem[0xC2A8] = 0x20;
        Arrays.fill(flash, (byte) 0x5A); // old firmware
        byte[] image = new byte[0x10000];
        new Random(1).nextBytes(image);
        Arrays.fill(image, 0xE000, 0xF000, (byte) 0xFF); // blank up to the checksum
        int sum = 0;
        for (int i = 0; i < 0xE000; i++) sum += image[i] & 0xFF;

        assertEquals(0, RtsVendorReq.RsAudio_SPIDl(conn, image, null, null));
        byte[] expected = image.clone();
        expected[0xEFFE] = (byte) sum;
        expected[0xEFFF] = (byte) (sum >> 8);
        assertArrayEquals(expected, flash);
        assertEquals((byte) 0x8C, sr[0]); // write protection back on
    }
}
