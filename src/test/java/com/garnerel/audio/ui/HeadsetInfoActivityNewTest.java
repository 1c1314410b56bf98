/*
 * Tests the headset detail screen opened from Home for a mocked UAC2 USB headset, whose raw
 * descriptors come from ShadowUac2Connection for every device connection. plug registers the
 * mocked device together with matching audio output and input devices, and openFromHome clicks
 * through Home and starts the screen with the intent Home asked for. Each test sets the
 * manufacturer lookup route first: a server answer decides which capability chips are selected,
 * while a failure or an empty answer leaves them to a local probe of descriptors and audio
 * devices. The tests also cover copy and share through the popup menu, unplug and replug
 * broadcasts, and the back icon.
 */
package com.garnerel.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garnerel.audio.HomeActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.TestApp;
import com.garnerel.audio.model.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

/** J11: Home's headset detail opens HeadsetInfoActivityNew for a plugged UAC2 headset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetInfoActivityNewTest.ShadowUac2Connection.class)
public class HeadsetInfoActivityNewTest {

    /** Raw descriptors of a UAC2 headset: playback streams linked to input terminal 1, recording to output terminal 4. */
    static final byte[] UAC2 = bytes(
            9, 2, 118, 0, 3, 1, 0, 0x80, 50,                // configuration
            9, 4, 0, 0, 0, 1, 1, 0x20, 0,                   // audio control interface, UAC2
            17, 0x24, 2, 1, 1, 1, 0, 9, 2, 3, 0, 0, 0, 0, 0, 0, 0, // input terminal 1 (USB streaming)
            12, 0x24, 3, 4, 1, 1, 0, 2, 9, 0, 0, 0,         // output terminal 4 (USB streaming)
            9, 4, 1, 1, 1, 1, 2, 0x20, 0,                   // playback, alt 1
            16, 0x24, 1, 1, 0, 1, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0, // AS general: terminal 1, PCM, 2 channels
            6, 0x24, 2, 1, 2, 16,                           // 16-bit
            9, 4, 1, 2, 1, 1, 2, 0x20, 0,                   // playback, alt 2
            16, 0x24, 1, 1, 0, 1, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0,
            6, 0x24, 2, 1, 3, 24,                           // 24-bit
            9, 4, 2, 1, 1, 1, 2, 0x20, 0,                   // recording, alt 1
            16, 0x24, 1, 4, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, // AS general: terminal 4, PCM, 1 channel
            6, 0x24, 2, 1, 2, 16,
            9, 4, 2, 2, 1, 1, 2, 0x20, 0,                   // recording, alt 2
            16, 0x24, 1, 4, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0,
            6, 0x24, 2, 1, 3, 24);

    /**
     * Replaces every connection's raw descriptors with UAC2, so the screen's descriptor parsing
     * sees the same headset in all tests.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowUac2Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected byte[] getRawDescriptors() {
            return UAC2;
        }
    }

    /**
     * Path of the manufacturer lookup; each test installs its route in TestApp.ROUTES before
     * opening the screen.
     */
    private static final String BY_MANUFACTURER = "/device/device/byManufacturer";

    @Test
    public void serverAnswerMarksChipsAndParamsLeadCopyAndShare() throws Exception {
        Device stored = new Device();
        // The stored ids are the decimal forms of the plugged ids, 12230 being 0x2FC6 and 61441
        // being 0xF001, so this stored param belongs to the headset plugged below.
        stored.fromJson(new JSONObject("{VendorId: 12230, ProductId: 61441, Params: [{Name: '阻抗', Value: '32Ω'}]}"));
        stored.save();
        // Holding the headers for one second leaves time to see the screen before the answer;
        // single quotes are swapped for double quotes to make valid JSON.
        TestApp.ROUTES.put(BY_MANUFACTURER, new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).setBody(("{'code': 200, 'data': [{"
                + "'chipType': 'UC-2', 'playChannel': '2', 'playChannelList': ['2'], 'playDepth': '24,32', 'playDepthList': ['24', '32'],"
                + "'playSrList': ['44.1K', '48K', '192K'], 'recordChannel': '1', 'recordChannelList': ['1'], 'recordDepthList': ['16'],"
                + "'recordSrList': ['16K', '48K'], 'dsd': 'DSD64,DSD128'}]}").replace('\'', '"')));
        plug(0x2FC6, 0xF001);
        HeadsetInfoActivityNew activity = openFromHome();

        assertEquals("已连接", text(activity, R.id.title));
        // The request is out (lookup done) while the server still holds its answer: the main thread is free.
        TestApp.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // No chip type is shown before the server answers.
        assertEquals("", text(activity, R.id.tv_chips));
        assertEquals("Audio Maker", text(activity, R.id.tv_manufacturerName));
        assertEquals("UAC2 Headset", text(activity, R.id.tv_productName));
        assertEquals("0x2FC6", text(activity, R.id.tv_vid));
        assertEquals("0xF001", text(activity, R.id.tv_pid));
        // Names and ids come from the mocked device; ids show as upper-case hex with a 0x prefix.
        assertEquals("SN0042", text(activity, R.id.tv_sn));
        String server = "tv_play_channel2 tv_play_depth24 tv_play_depth32 tv_play44 tv_play48 tv_play192 tv_sample_channel1 "
                + "tv_sample_depth16 tv_sample16 tv_sample48 tv_dsd64 tv_dsd128";
        // Server lists map to chip ids, for example playSrList 44.1K, 48K and 192K to tv_play44,
        // tv_play48 and tv_play192, and dsd DSD64,DSD128 to tv_dsd64 and tv_dsd128.
        TestApp.await(() -> server.equals(selected(activity)));
        assertEquals("UC-2", text(activity, R.id.tv_chips));

        menu(activity, R.id.action_copy);
        String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the stored params, then the device name and the USB fields.
        assertTrue(copied, copied.startsWith("阻抗:  32Ω\nDevice Name: /dev/bus/usb/001/002\n"));
        assertTrue(copied, copied.contains("Vendor ID: 0x2FC6\nManufacturer Name: Audio Maker\nProduct Name: UAC2 Headset\nProduct ID: 0xF001\nSerial Number: SN0042"));
        assertEquals(activity.getString(R.string.copyed), ShadowToast.getTextOfLatestToast());

        menu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.app_name), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps a send intent carrying exactly the copied text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serverFailureOrUnknownHeadsetMarksLocalProbeThenUnplugAndBack() throws Exception {
        // The server fails, so the chips must come from the local probe.
        TestApp.ROUTES.put(BY_MANUFACTURER, new MockResponse().setResponseCode(500));
        UsbDevice device = plug(0x2FC7, 0xF002);
        HeadsetInfoActivityNew activity = openFromHome();

        // Depths from the descriptors; channels and rates from the audio devices (44.1K added by the playback check).
        String probe = "tv_play_channel2 tv_play_depth16 tv_play_depth24 tv_play44 tv_play48 tv_play96 tv_sample_channel1 "
                + "tv_sample_depth16 tv_sample_depth24 tv_sample16 tv_sample48";
        TestApp.await(() -> probe.equals(selected(activity)));
        // With no server answer no chip type is shown.
        assertEquals("", text(activity, R.id.tv_chips));

        // The device is removed from the USB manager before the detach broadcast, so the manager
        // and the broadcast agree that it is gone.
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling delivers the broadcast and shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.state_unplugged), ShadowToast.getTextOfLatestToast());
        assertEquals("已断开", text(activity, R.id.title));
        assertEquals(activity.getColor(R.color.red), ((TextView) activity.findViewById(R.id.title)).getCurrentTextColor());
        for (int item : new int[]{R.id.action_copy, R.id.action_share}) {
            // Resetting first means each menu item is checked against its own toast.
            ShadowToast.reset();
            menu(activity, item);
            assertEquals(activity.getString(R.string.tips_not_found_headset_device), ShadowToast.getTextOfLatestToast());
        }
        // Share started no activity while unplugged.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A headset the server does not know (empty answer) gets the local probe too; a serial
        // that is not ASCII shows empty.
        TestApp.ROUTES.put(BY_MANUFACTURER, new MockResponse().setBody("{\"code\": 200, \"data\": []}"));
        // The new mock has a different product id but the same device name; plug also sets the
        // audio devices again.
        device = plug(0x2FC8, 0xF003);
        when(device.getSerialNumber()).thenReturn("SN–42");
        // The attach broadcast makes the open screen pick up the new headset without reopening.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        TestApp.await(() -> text(activity, R.id.tv_pid).equals("0xF003"));
        assertEquals("", text(activity, R.id.tv_sn));
        // The empty server list leads to the same local probe result.
        TestApp.await(() -> probe.equals(selected(activity)));

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A device whose playback track fails to set up natively, which the constructor does not throw for. */
    @Implements(AudioTrack.class)
    public static class ShadowTrackSetupFails extends ShadowAudioTrack {
        /**
         * Returning AudioTrack.ERROR from the native setup leaves the playback track in a failed
         * state.
         */
        @Implementation
        protected int native_setup(Object track, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int audioFormat, int bufferSize, int mode, int[] sessionId, Parcel attributionSource, long nativeTrack,
                boolean offload, int encapsulationMode, Object tunerConfiguration, String opPackageName) {
            return AudioTrack.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowTrackSetupFails.class)
    public void localProbeAddsNo44100WhenThePlaybackTrackDoesNotInitialize() {
        // The server fails so the local probe decides the chips.
        TestApp.ROUTES.put(BY_MANUFACTURER, new MockResponse().setResponseCode(500));
        plug(0x2FC7, 0xF002);
        HeadsetInfoActivityNew activity = openFromHome();
        // Waiting for tv_play48 shows the probe has run; the full list then equals the probe in
        // the test above without tv_play44.
        TestApp.await(() -> selected(activity).contains("tv_play48"));
        assertEquals("tv_play_channel2 tv_play_depth16 tv_play_depth24 tv_play48 tv_play96 tv_sample_channel1 "
                + "tv_sample_depth16 tv_sample_depth24 tv_sample16 tv_sample48", selected(activity));
    }

    /** Plugs a UAC2 headset with permission, and its playback and recording audio devices. */
    private static UsbDevice plug(int vid, int pid) {
        // Every plugged mock shares one device name and reports one configuration.
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getVendorId()).thenReturn(vid);
        when(device.getProductId()).thenReturn(pid);
        when(device.getManufacturerName()).thenReturn("Audio Maker");
        when(device.getProductName()).thenReturn("UAC2 Headset");
        when(device.getSerialNumber()).thenReturn("SN0042");
        when(device.getConfigurationCount()).thenReturn(1);
        UsbConfiguration configuration = mock(UsbConfiguration.class);
        when(device.getConfiguration(0)).thenReturn(configuration);
        // The device is registered with permission granted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Output has 2 channels at 48000 and 96000 Hz and input 1 channel at 16000 and 48000 Hz,
        // which become the probe's tv_play48, tv_play96, tv_sample16 and tv_sample48 chips.
        shadowOf(audio).setOutputDevices(Arrays.asList(audioDevice(2, 48000, 96000)));
        shadowOf(audio).setInputDevices(Arrays.asList(audioDevice(1, 16000, 48000)));
        return device;
    }

    /**
     * Mocks a USB headset audio device with one channel count, the given rates and 16-bit PCM
     * only.
     */
    private static AudioDeviceInfo audioDevice(int channels, int... rates) {
        AudioDeviceInfo info = mock(AudioDeviceInfo.class);
        when(info.getType()).thenReturn(AudioDeviceInfo.TYPE_USB_HEADSET);
        when(info.getSampleRates()).thenReturn(rates);
        when(info.getChannelCounts()).thenReturn(new int[]{channels});
        when(info.getEncodings()).thenReturn(new int[]{AudioFormat.ENCODING_PCM_16BIT});
        return info;
    }

    /** Home, click "headset detail", and start the screen it asks for. */
    private static HeadsetInfoActivityNew openFromHome() {
        // Home is built fresh for each call.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_headset_detail).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HeadsetInfoActivityNew.class.getName(), intent.getComponent().getClassName());
        shadowOf(home).clearNextStartedActivities(); // Home's permission request
        return Robolectric.buildActivity(HeadsetInfoActivityNew.class, intent).setup().get();
    }

    /**
     * Opens the popup from the settings icon and calls its listener directly with the chosen item.
     */
    private static void menu(Activity activity, int itemId) {
        activity.findViewById(R.id.iv_setting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Resource names of the selected chips, in layout order. */
    private static String selected(Activity activity) {
        // Walks the tree from the main view depth first, so names follow layout order; the
        // trailing space is trimmed.
        StringBuilder names = new StringBuilder();
        collectSelected(activity.findViewById(R.id.main), names);
        return names.toString().trim();
    }

    private static void collectSelected(View view, StringBuilder names) {
        // Views without an id are skipped because they have no resource name.
        if (view.isSelected() && view.getId() != View.NO_ID) {
            names.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSelected(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /**
     * Converts int literals to bytes so values above 127 such as 0x80 can be written; the cast
     * keeps the low eight bits, turning 0x80 into -128.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
