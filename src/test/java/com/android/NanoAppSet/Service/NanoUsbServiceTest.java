/*
 * Robolectric tests of NanoUsbService's version query and OTA upgrade against a simulated dongle.
 * The Dongle shadow replaces UsbDeviceConnection: each frame written to the OUT endpoint goes to
 * answer(), which queues a reply for the next IN read. Static fields hold the dongle's state and
 * injected failures and are reset in setUp, which also starts the service and takes it from its
 * binder. Tests attach a mocked device, drive the service and compare the callback events it
 * records.
 */
package com.android.NanoAppSet.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.android.NanoAppSet.UsbCommands;
import com.garnerel.audio.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// A plain Application: the service needs nothing that App starts (App syncs with the server).
@Config(application = Application.class, shadows = NanoUsbServiceTest.Dongle.class)
public class NanoUsbServiceTest {
    /**
     * Replies waiting for the next IN read, filled by answer() on the writing thread.
     */
    static final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    /**
     * Firmware bytes written by data packets, grown to the highest offset reached.
     */
    static byte[] flashed;
    /** Counts frames down; the frame that brings it to 0 gets a failure status in its reply. */
    static int spoil;
    /** The version the dongle reports, and the one its last upgrade info carried (set at reset). */
    static byte[] running, loaded;
    /**
     * Volatile since reads and close can run on different threads; closedWhileReading records a
     * close that came while a read was blocked.
     */
    static volatile boolean reading, closedWhileReading;

    /** The stand-in dongle: answers every frame written to its OUT endpoint on its IN endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class Dongle extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Writes are answered at once and report the full length as sent. Reads wait up to the
            // caller's timeout for a queued reply and return -1 if none arrives or the wait is
            // interrupted.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                answer(buffer);
                return length;
            }
            try {
                reading = true;
                byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
                if (reply == null) return -1;
                System.arraycopy(reply, 0, buffer, 0, reply.length);
                return reply.length;
            } catch (InterruptedException e) {
                return -1;
            } finally {
                reading = false;
            }
        }

        @Implementation
        protected void close() {
            closedWhileReading |= reading;
        }
    }

    /**
     * Synchronized so concurrent writes never interleave their replies or state changes.
     */
    static synchronized void answer(byte[] f) {
        int n = f[5], type = f[4] & 0xff;
        byte sum = 0;
        for (int i = 0; i < 6 + n; i++) sum += f[i];
        // Status is 0 only for a 0x23 header with a correct checksum while the decrement does not
        // reach 0. Bad frames skip the decrement. setUp sets spoil to 0, so it only goes negative
        // unless a test sets it; e.g. spoil 4 fails the fourth well-formed frame.
        byte status = (byte) (f[0] == 0x23 && sum == f[6 + n] && --spoil != 0 ? 0 : 1);
        if (type == 0x01) {
            // The version reply puts status 0 in p[0], the text from p[1] and the running version
            // in p[21..22], 23 bytes in all; it never carries a failure, though its frame still
            // counts down spoil.
            byte[] p = new byte[23];
            byte[] text = "NANO803-1.00".getBytes();
            System.arraycopy(text, 0, p, 1, text.length);
            p[21] = running[0];
            p[22] = running[1];
            reply(type, p);
        } else if (type == 0x91) {
            // Fields as getDataPack lays them out: count at f[7], a 3-byte little-endian offset at
            // f[8..10], data from f[11].
            int count = f[7], offset = (f[8] & 0xff) | (f[9] & 0xff) << 8 | (f[10] & 0xff) << 16;
            flashed = Arrays.copyOf(flashed, Math.max(flashed.length, offset + count));
            System.arraycopy(f, 11, flashed, offset, count);
            reply(type, status, (byte) count, f[8], f[9], f[10]);
        } else {
            // Upgrade info carries the version at f[10] (high) and f[11] (low); it becomes the
            // running version only on a successful reset.
            if (type == 0x02) loaded = new byte[] {f[10], f[11]};
            if (type == 0x03 && status == 0) running = loaded;
            reply(type, status);
        }
    }

    /**
     * Builds a reply frame the way UsbCommands.command does, but with header 0x24.
     */
    static void reply(int type, byte... payload) {
        byte[] r = new byte[64];
        r[0] = 0x24;
        r[4] = (byte) type;
        r[5] = (byte) payload.length;
        System.arraycopy(payload, 0, r, 6, payload.length);
        for (int i = 0; i < 6 + payload.length; i++) r[6 + payload.length] += r[i];
        replies.add(r);
    }

    ServiceController<NanoUsbService> controller;
    NanoUsbService service;
    final List<String> events = new CopyOnWriteArrayList<>();
    final CountDownLatch ended = new CountDownLatch(1);
    final NanoUsbOtaCallBack ota = new NanoUsbOtaCallBack() {
        public void onUsbOtaStateChange(int flag, int state) {
            events.add("state " + state);
            if (state == 10) ended.countDown();
        }
        public void onUsbOtaErrorInfo(int flag, int state, int code, String info) {
            events.add("error " + code);
            ended.countDown();
        }
        public void onUsbOtaProgress(int flag, float progress) {
            events.add("progress " + progress);
        }
    };

    @Before
    public void setUp() {
        replies.clear();
        flashed = new byte[0];
        spoil = 0;
        running = new byte[] {1, 0};
        closedWhileReading = false;
        // Creating and starting runs onCreate, which can queue an upgrade of its own (see the
        // scheduled upgrade test).
        controller = Robolectric.buildService(NanoUsbService.class).create().startCommand(0, 1);
        service = ((NanoUsbService.UpgradeBinder) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Registers a mocked device with vendor 0x3302 and the given product id, one interface with IN
     * endpoint 0 and OUT endpoint 1, with permission granted.
     */
    UsbDevice attach(int productId) {
        UsbEndpoint in = mock(UsbEndpoint.class), out = mock(UsbEndpoint.class);
        when(in.getDirection()).thenReturn(UsbConstants.USB_DIR_IN);
        when(out.getDirection()).thenReturn(UsbConstants.USB_DIR_OUT);
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getEndpointCount()).thenReturn(2);
        when(usbInterface.getEndpoint(0)).thenReturn(in);
        when(usbInterface.getEndpoint(1)).thenReturn(out);
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getVendorId()).thenReturn(0x3302);
        when(device.getProductId()).thenReturn(productId);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(usbInterface);
        shadowOf(service.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    void broadcast(String action, UsbDevice device) {
        service.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getDeviceVersionReportsTheVersion() throws Exception {
        attach(0x81d0);
        CountDownLatch got = new CountDownLatch(3);
        service.getDeviceVersion((flag, state, info) -> {
            events.add(state + " " + info);
            got.countDown();
        }, 1);
        assertTrue(got.await(5, TimeUnit.SECONDS));
        // State 13 carries the raw reply as comma-separated hex: header 24, three zeros, type 01,
        // length 0x17 = 23, status 00, then the first text byte.
        assertTrue(events.get(0).startsWith("13 24,00,00,00,01,17,00,4e,"));
        // The running version {1, 0} from setUp comes back as "0100".
        assertEquals(Arrays.asList("11 NANO803-1.00", "12 0100"), events.subList(1, 3));
    }

    @Test
    public void startUpgradeFlashesTheBundledImage() throws Exception {
        attach(0x0F06);
        service.startUpgrade(ota, 1, "/APK/assets/bin/dongle.bin");
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        byte[] bin = Files.readAllBytes(Paths.get("src/main/assets/bin/dongle.bin"));
        // Each packet carries 64 - 12 = 52 firmware bytes, rounded up, e.g. 1040 bytes after the
        // 8-byte header give 20 packets and 1041 give 21.
        int packs = (bin.length - 8 + 51) / 52;
        List<String> expected = new ArrayList<>(Arrays.asList("state 11", "state 12", "state 13"));
        // One progress event per packet except the last, valued round(i × 100 / packs), e.g. 0, 5,
        // …, 95 for 20 packets.
        for (int i = 0; i < packs - 1; i++) expected.add("progress " + (float) Math.round(i * 100f / packs));
        expected.addAll(Arrays.asList("state 14", "state 15", "state 16", "state 10"));
        assertEquals(expected, events);
        // Everything past the 8-byte header must reach the simulated flash, byte for byte.
        assertArrayEquals(Arrays.copyOfRange(bin, 8, bin.length), flashed);
    }

    @Test
    public void startUpgradeWithoutImageReportsError6() {
        attach(0x0F06);
        service.startUpgrade(ota, 1, "/APK/assets/bin/missing.bin");
        // Asserted without waiting, so the missing image must be reported before startUpgrade
        // returns.
        assertEquals(Arrays.asList("state 11", "error 6"), events);
    }

    @Test
    public void upgradesAfterBadRepliesReportErrorsAndThenSucceed() {
        attach(0x0F06);
        spoil = 4; // version, upgrade info, packets 0 and 1: packet 1 fails mid-transfer
        service.startUpgrade(ota, 1, "/APK/assets/bin/dongle.bin");
        TestApp.await(() -> events.contains("error 21"));
        assertEquals(Arrays.asList("state 11", "state 12", "state 13", "progress 0.0", "error 21"), events);
        spoil = 24; // upgrade info, 20 packets, end, flash, reset: the reset fails
        service.startUpgrade(ota, 1, "/APK/assets/bin/dongle.bin");
        // Holds once an error 21 directly follows the first state 16, the reset step whose frame
        // was spoiled.
        TestApp.await(() -> events.lastIndexOf("error 21") == events.indexOf("state 16") + 1);
        // spoil is now past 0, so this run succeeds, showing that earlier failures leave the
        // service able to upgrade again.
        service.startUpgrade(ota, 1, "/APK/assets/bin/dongle.bin");
        TestApp.await(() -> events.contains("state 10"));
    }

    @Test
    public void scheduledUpgradeLeavesTheMainThreadFree() throws Exception {
        attach(0x0F06);
        service.setUsbOtaCallBack(ota);
        long start = System.currentTimeMillis();
        // Advances the main looper 3 s; the wall-clock check shows that the queued upgrade did not
        // block the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS); // the upgrade that onCreate queued
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertTrue(events.contains("state 10"));
    }

    @Test
    public void detachStopsReadingBeforeCloseAndForgetsTheVersion() throws Exception {
        UsbDevice dongle = attach(0x0F06);
        service.startUpgrade(ota, 1, "/APK/assets/bin/dongle.bin");
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // The reset dongle comes back running the image just flashed.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, dongle);
        // Detach must not close the connection while a read is blocked in the shadow.
        assertFalse(closedWhileReading);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, dongle);
        events.clear();
        service.startUpgrade(ota, 1, "/APK/assets/bin/dongle.bin");
        // After reattaching, the dongle runs the image just flashed, and this run is expected to
        // end with error 9 right after state 11.
        assertEquals(Arrays.asList("state 11", "error 9"), events);
    }

    @Test
    public void aClosedDeviceOpensAgain() {
        // Builds a handler directly on a newly attached device to check that open works again
        // after close and that the reopened connection can send.
        UsbDeviceHandler handler = new UsbDeviceHandler(service, attach(0x81d0));
        assertTrue(handler.open());
        handler.close();
        assertTrue(handler.open());
        assertTrue(handler.sendData(UsbCommands.VERSION_INFO_CMD));
    }
}
