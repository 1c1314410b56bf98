/*
 * Runs HomeActivity under Robolectric with a mocked USB headset that plugIn and unplug add to or
 * remove from the shadow UsbManager, with or without the attach and detach broadcasts. setUp
 * grants the storage and recording permissions, gives every media source a 1000 ms duration, and
 * keeps the last MediaPlayer created in player, so tests can inspect the tone player Home makes.
 * Each test starts Home with startHome, then drives it with click, key and broadcasts; click and
 * broadcast run the main looper so posted work is done before the asserts. Background work such as
 * recording or image loading is awaited with TestApp.await.
 */
package com.garnerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bes.ui.USBOtaActivity;
import com.garnerel.audio.model.Product;
import com.garnerel.audio.model.ProductImage;
import com.garnerel.audio.service.ProductService;
import com.garnerel.audio.ui.AboutActivity;
import com.garnerel.audio.ui.AudioSettingActivity;
import com.garnerel.audio.ui.HeadsetInfoActivityNew;
import com.garnerel.audio.widget.AudioWaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.LockSupport;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** Home's jobs J2-J7, run on the screen with a USB headset that the host provides. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Granted in setUp, then denied and answered in the permission test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the device and manufacturer names are stubbed; other getters return Mockito defaults.
     */
    private final UsbDevice headset = mock(UsbDevice.class);
    /**
     * Stays null until Home creates a player, which lets tests assert that none was made; with
     * several players it holds the last.
     */
    private MediaPlayer player;
    private HomeActivity home;

    @Before
    public void setUp() {
        when(headset.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(headset.getManufacturerName()).thenReturn("Garnerel USB-C");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so any source Home
        // sets prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @Test
    public void j2HeadsetStateFollowsDeviceAndPlugBroadcasts() {
        // Without a broadcast, Home must find the headset itself when it starts.
        plugIn(false);
        startHome();
        assertText(R.id.tv_headsetstate, R.string.state_plugged);
        assertEquals("Garnerel USB-C", text(R.id.tv_headset_title));
        // The tone is made to play before the unplug, so the unplug can be seen to release the
        // player and reset every check result.
        click(R.id.rb_audiochannel_left);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(player.isPlaying());

        unplug();
        assertText(R.id.tv_headsetstate, R.string.state_unplugged);
        assertText(R.id.tv_headset_title, R.string.tips_plug_headset);
        // END is the state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertText(R.id.tv_keycheck_result, R.string.state_test_untest);
        assertText(R.id.tv_channelcheck_result, R.string.state_test_untest);
        assertText(R.id.tv_miccheck_result, R.string.state_test_untest);

        plugIn(true);
        assertText(R.id.tv_headsetstate, R.string.state_plugged);
        assertEquals("Garnerel USB-C", text(R.id.tv_headset_title));
    }

    @Test
    public void j3PlayPauseLoopsTheToneAndRadiosPanIt() {
        // Without a headset the button only toasts, and no player is ever created.
        startHome();
        click(R.id.iv_playpause);
        assertEquals(home.getString(R.string.tips_not_found_headset_device), ShadowToast.getTextOfLatestToast());
        assertNull(player);

        // After plugging in, the first tap leaves the tone paused with the play icon, and the
        // second plays it looped with the pause icon.
        plugIn(true);
        click(R.id.iv_playpause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, playPauseIcon());
        click(R.id.iv_playpause);
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(R.drawable.pause, playPauseIcon());
        assertEquals(R.raw.test, shadowOf(player).getSourceResId());

        // Each radio pans the tone by setting the player's left and right volumes; choosing left
        // also marks the channel check done.
        click(R.id.rb_audiochannel_left);
        assertVolumes(1, 0);
        assertText(R.id.tv_channelcheck_result, R.string.state_test_done);
        click(R.id.rb_audiochannel_right);
        assertVolumes(0, 1);
        click(R.id.rb_audiochannel_all);
        assertVolumes(1, 1);
    }

    @Test
    public void j4HeadsetKeysMoveTheVolumeAndPassTheKeyCheck() {
        // With a music stream of 30 steps starting at 10, one key press moves it by 3 here; from
        // 28 up it stops at 30, and from 2 down at 0, each time with a limit toast.
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(30);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        plugIn(false);
        startHome();
        // Home draws the current music volume into np_volume at start.
        assertEquals("10", shownVolume());

        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("13", shownVolume());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume up and down alone leave the key check not done; the play/pause key then passes it
        // and pauses the tone.
        assertText(R.id.tv_keycheck_result, R.string.state_test_not_done);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        assertText(R.id.tv_keycheck_result, R.string.state_test_pass);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 28, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(30, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowToast.showedToast(home.getString(R.string.volume_reach_max_tips)));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("0", shownVolume());
        assertTrue(ShadowToast.showedToast(home.getString(R.string.volume_reach_min_tips)));
    }

    @Test
    public void j5MicrophoneFillsTheWaveAndMarksTheMicCheck() throws InterruptedException {
        // The headset is present but no input device is registered, so the mic result shows the
        // literal text asserted here.
        plugIn(false);
        startHome();
        assertEquals("无麦克风", text(R.id.tv_miccheck_result));

        // Registers a USB headset input and a sample source, then replugs so Home starts recording
        // from Mic.
        unplug();
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        shadowOf(app.getSystemService(AudioManager.class)).addInputDevice(mic, false);
        Mic input = new Mic();
        ShadowAudioRecord.setSource(input);
        plugIn(true);
        // With left samples of 100 the wave shows its no-signal text and the mic check stays
        // untested; raising them to 8000 marks it done.
        TestApp.await(() -> text(R.id.tv_nowave).equals("声音波形图\n没有检测到耳机麦克风信号"));
        assertText(R.id.tv_miccheck_result, R.string.state_test_untest);
        input.left = 8000;
        TestApp.await(() -> text(R.id.tv_miccheck_result).equals(home.getString(R.string.state_test_done)));
        AudioWaveView wave = home.findViewById(R.id.view_audiowave);
        assertEquals(View.VISIBLE, wave.getVisibility());
        // Left samples land in getRecList, and right samples, fixed at 50, in getRecList2.
        assertEquals(Short.valueOf((short) 8000), wave.getRecList().get(0));
        assertEquals(Short.valueOf((short) 50), wave.getRecList2().get(0));

        // The first sleep lets a read already under way finish; an unchanged count over the next
        // 100 ms shows recording stopped on unplug.
        unplug();
        Thread.sleep(100);
        int reads = input.reads;
        Thread.sleep(100);
        assertEquals(reads, input.reads);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888));
        wave.draw(canvas);
        // The wave view draws one line for each recorded sample.
        assertEquals(wave.getRecList().size(), shadowOf(canvas).getLinePaintHistoryCount());
    }

    /**
     * A 4 by 3 PNG is served for the stored product's image path, and the product service loads it
     * before Home starts. The banner must then hold the default image first and the downloaded one
     * second, whose intrinsic width of 4 proves it is the served PNG.
     */
    @Test
    public void j6BannerShowsTheDefaultThenTheStoredProductImages() throws InterruptedException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        TestApp.ROUTES.put("/img/j6.png", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        Product product = new Product();
        product.id = 6;
        ProductImage image = new ProductImage();
        image.baseUrl = "https://cdn.example";
        image.filePath = "/img/j6.png";
        product.imgs.add(image);
        assertTrue(product.save());
        ProductService.getInstance().loadProductImageDataAsync();
        TestApp.await(() -> ProductService.getInstance().getProductImages().size() == 1);

        startHome();
        ViewGroup banner = home.findViewById(R.id.banner_view);
        assertEquals(2, banner.getChildCount());
        ImageView first = (ImageView) banner.getChildAt(0);
        ImageView second = (ImageView) banner.getChildAt(1);
        assertEquals(R.drawable.banner_default, shadowOf(first.getDrawable()).getCreatedFromResId());
        TestApp.await(() -> second.getDrawable() != null);
        assertEquals(4, second.getDrawable().getIntrinsicWidth());
    }

    /**
     * Settings, about, headset detail and upgrade each start their own screen, and Home is
     * finishing after all four.
     */
    @Test
    public void j7MenuDetailAndUpgradeOpenTheirScreens() {
        plugIn(false);
        startHome();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(AudioSettingActivity.class.getName(), nextScreen().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), nextScreen().getComponent().getClassName());
        click(R.id.tv_headset_detail);
        assertEquals(HeadsetInfoActivityNew.class.getName(), nextScreen().getComponent().getClassName());
        click(R.id.upgrade);
        assertEquals(USBOtaActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Recording permission is denied, so plugging in must request it with code 1110; a refusal
     * only toasts and creates no player, while a later grant starts the tone.
     */
    @Test
    public void recordingPermissionIsAskedOnPlugAndARefusalOnlyTips() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        startHome();
        plugIn(true);
        assertEquals(1110, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(1110, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.no_perssion_tips), ShadowToast.getTextOfLatestToast());
        assertNull(player);

        shadowOf(app).grantPermissions(PERMISSIONS);
        home.onRequestPermissionsResult(1110, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(player.isPlaying());
    }

    /** A microphone: interleaved left/right samples, at about the pace of a real one. */
    private static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Written by the test thread and read by the recording thread, hence volatile; reads lets
         * j5 tell whether reading still goes on.
         */
        volatile short left = 100;
        volatile int reads;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // Even indexes get left and odd ones 50: a size of 4 fills left, 50, left, 50.
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = (short) (i % 2 == 0 ? left : 50);
            }
            reads++;
            // A 3 ms pause per read keeps the recording loop from spinning and paces it like real
            // input.
            LockSupport.parkNanos(3_000_000);
            return size;
        }
    }

    private void startHome() {
        // setup() runs the lifecycle to resumed and visible, giving a fresh Home on each call.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void plugIn(boolean broadcast) {
        // The true marks the app as holding USB permission for the device.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(headset, true);
        if (broadcast) {
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        }
    }

    private void unplug() {
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(headset);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, headset));
        // Runs the receivers the broadcast reached before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** A tap; ButterKnife takes the next one once the main looper has run. */
    private void click(int id) {
        home.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void key(int code) {
        // Down then up make one full press; the looper is not run, so only work done during
        // dispatch is visible right after.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private Intent nextScreen() {
        return shadowOf(home).getNextStartedActivity();
    }

    /** np_volume drawn on a canvas: the number it shows. */
    private String shownVolume() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 40, Bitmap.Config.ARGB_8888));
        home.findViewById(R.id.np_volume).draw(canvas);
        // The number is the first text drawn.
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    private int playPauseIcon() {
        return shadowOf(((ImageView) home.findViewById(R.id.iv_playpause)).getDrawable()).getCreatedFromResId();
    }

    private void assertVolumes(float left, float right) {
        assertEquals(left, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(right, shadowOf(player).getRightVolume(), 0f);
    }

    private void assertText(int viewId, int stringId) {
        assertEquals(home.getString(stringId), text(viewId));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
