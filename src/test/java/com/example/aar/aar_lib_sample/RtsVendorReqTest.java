/*
 * Checks RtsVendorReq's vendor-request helpers against a mocked UsbDeviceConnection whose every
 * controlTransfer is answered by answer() from in-memory arrays: xmem for memory, status for
 * status pages, flash and sr for the SPI flash and its status register, and uacByte for UAC reads.
 * A test seeds these arrays, calls one RtsVendorReq entry point, then checks its return value and
 * what the arrays hold afterwards. The last test instead fakes the UAC OTP helpers through a
 * static mock, keeping its OTP in local arrays.
 */
package com.example.aar.aar_lib_sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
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
    /**
     * Keyed by the full wValue of a 0x07 request; answer() copies from the page unchecked, so a
     * page the code asks for but the test never put fails with a NullPointerException.
     */
    final Map<Integer, byte[]> status = new HashMap<>();
    /** What each 8-byte UAC data packet reads as. */
    byte uacByte;
    UsbDeviceConnection conn = mock(UsbDeviceConnection.class);

    @Before
    public void setUp() {
        when(conn.controlTransfer(anyInt(), anyInt(), anyInt(), anyInt(), any(), anyInt(), anyInt()))
                .thenAnswer(this::answer);
    }

    private int answer(InvocationOnMock call) {
        // The low nibble of wValue gives address bits 16 to 19 and wIndex the low 16 bits: value
        // 0x0002 with index 0x1234 gives 0x21234, past the 64 KB arrays, so memory requests must
        // carry a zero nibble or arraycopy throws.
        int value = call.getArgument(2), address = (value & 0xF) << 16 | (int) call.getArgument(3);
        byte[] data = call.getArgument(4);
        int length = call.getArgument(5);
        // A null buffer counts as length zero, so null passes only with a length of 0.
        if (length > (data == null ? 0 : data.length)) // as the framework checks
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        switch ((int) call.getArgument(1)) {
            case 0x07: System.arraycopy(status.get(value), 0, data, 0, length); return length;
            case 0x24: System.arraycopy(data, 0, xmem, address, length); return length;
            case 0x25: System.arraycopy(xmem, address, data, 0, length); return length;
            case 0x2E: System.arraycopy(flash, address, data, 0, length); return length;
            // Programming only clears bits, so the image test's byte-for-byte flash check holds
            // only if the erase (0x32) ran first; over the old 0x5A fill each byte would read
            // image & 0x5A.
            case 0x2F: for (int i = 0; i < length; i++) flash[address + i] &= data[i]; return length; // clears bits only
            case 0x30: data[0] = sr[0]; return 1;
            case 0x31: sr[0] = data[0]; return 1;
            // Erase ignores the address and sets all 64 KB to 0xFF.
            case 0x32: Arrays.fill(flash, (byte) 0xFF); return 0;
            case 0x01: return length; // UAC SET_CUR
            // With uacByte at 0xFF, every UAC read reports all bits set.
            case 0x81: Arrays.fill(data, 0, length, uacByte); return length; // UAC GET_CUR
            default: return 0; // the resets
        }
    }

    /**
     * The same eight version bytes are served in order on pages 0x81 and 0x82 when running
     * firmware, and reversed on pages 0x09 and 0x0A in ROM mode; both must give one string.
     */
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

    /**
     * Flash must end equal to the image except at 0xEFFE and 0xEFFF, which take the 16-bit sum of
     * bytes 0 to 0xDFFF, low byte first.
     */
    @Test
    public void writesAFlashImageAndItsChecksum() {
        xmem[0xC2A8] = 0x20;
        xmem[0xFE21] = 0x10; // the chip's hardware version
        xmem[0xFE22] = (byte) 0xF0;
        Arrays.fill(flash, (byte) 0x5A); // old firmware
        byte[] image = new byte[0x10000];
        new Random(1).nextBytes(image);
        Arrays.fill(image, 0xE000, 0xF000, (byte) 0xFF); // blank up to the checksum
        image[0xF000] = 0x55; // a flash image
        image[0xF002] = (byte) 0xA8; // for this chip
        UsbDevice device = mock(UsbDevice.class);
        when(device.getVendorId()).thenReturn(0x1234);
        int sum = 0;
        // Summed unsigned, the total is at most 0xE000 * 255 = 14,622,720, so no overflow; the
        // casts below keep bits 0-7 and 8-15, so a sum of 0x12A3C4 would store 0xC4 then 0xA3.
        for (int i = 0; i < 0xE000; i++) sum += image[i] & 0xFF;

        assertEquals(0, RtsVendorReq.RsAudio_FwDl(conn, null, device, image, null, null));
        byte[] expected = image.clone();
        expected[0xEFFE] = (byte) sum;
        expected[0xEFFF] = (byte) (sum >> 8);
        // After the erase, any byte never programmed stays 0xFF, so the blank 0xE000-0xEFFD range
        // matches whether or not the code writes it.
        assertArrayEquals(expected, flash);
        assertEquals((byte) 0x8C, sr[0]); // write protection back on
    }

    @Test
    public void anOtpDownloadThatCannotWriteFailsAndReleasesTheInterface() {
        uacByte = (byte) 0xFF; // every OTP byte already written: no free record for the image
        UsbInterface intf = mock(UsbInterface.class);
        byte[] image = new byte[32];
        image[3] = 32; // its length
        image[5] = 4; // config data
        assertEquals(RtsVendorReq.ERR_WRITE_FLASH, RtsVendorReq.RsAudio_OTPDl(conn, intf, image, null, null));
        verify(conn).releaseInterface(intf);
    }

    /**
     * Runs the real RsAudio_OTPDl over faked UAC helpers where bytes 8 and 20 refuse writes. Byte
     * 8 already has a record at 0x3FC0, so the download must keep it and add one for byte 20 at
     * 0x3FC4, each record holding 0, address, value, 0x5A.
     */
    @Test
    public void anOtpDownloadCorrectsANewBadByteBesideAKnownOne() {
        // The stand-in OTP behind the UAC helpers: written bits stay set, two bad bytes take nothing.
        byte[] otp = new byte[0x4000], failInfo = new byte[19];
        final byte known = 8, fresh = 20;
        otp[0x3FC1] = known; // an ECC record kept for the known bad byte
        otp[0x3FC3] = 0x5A;
        byte[] image = new byte[32];
        new Random(2).nextBytes(image);
        image[3] = 32; // its length
        image[4] = 0;
        image[5] = 4; // config data
        image[16] = 0; // no remap section
        image[known] = image[fresh] = 0x11;
        UsbInterface intf = mock(UsbInterface.class);
        // Calls not named in the switch, RsAudio_OTPDl included, run their real code; closing the
        // try restores the class.
        try (MockedStatic<RtsVendorReq> ignored = mockStatic(RtsVendorReq.class, call -> {
            Object[] a = call.getArguments();
            switch (call.getMethod().getName()) {
                case "RsAudio_uacReadMem": ((byte[]) a[3])[0] = 0; return 0; // ready, ROM mode
                case "RsAudio_uacOTPRead": System.arraycopy(otp, (int) a[1], a[3], 0, (int) a[2]); return 0;
                case "RsAudio_uacOTPReadProgramFailAddr": System.arraycopy(failInfo, 0, a[2], 0, 19); return 0;
                case "RsAudio_uacOTPWrite":
                    int address = (int) a[1], n = 0;
                    byte[] data = (byte[]) a[4];
                    for (int i = 0; i < (int) a[3]; i++) {
                        if (address + i == known || address + i == fresh) {
                            // Each refused address goes in as a byte at index 2, 4, 6 and so on,
                            // with the count in byte 0: a 32-byte write from address 0 would store
                            // 8 at index 2, 20 at index 4 and a count of 2.
                            failInfo[2 + 2 * n++] = (byte) (address + i);
                        } else {
                            otp[address + i] |= data[i];
                        }
                    }
                    failInfo[0] = (byte) n;
                    return 0;
                default: return call.callRealMethod();
            }
        })) {
            assertEquals(0, RtsVendorReq.RsAudio_OTPDl(conn, intf, image, null, null));
        }
        assertArrayEquals(new byte[] {0, 0, 0, 32, (byte) 0xAA}, Arrays.copyOfRange(otp, 0x3F70, 0x3F75));
        assertArrayEquals(new byte[] {0, known, 0x11, 0x5A, 0, fresh, 0x11, 0x5A},
                Arrays.copyOfRange(otp, 0x3FC0, 0x3FC8));
    }
}
