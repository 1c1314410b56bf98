/*
 * Drives the test sounds screen end to end under Robolectric: sounds are saved to the database and
 * loaded by AudioCheckService, the screen is opened from Home's menu, and row status texts,
 * download buttons and radio buttons are checked after downloads that succeed, fail and are
 * retried. TestApp.ROUTES gives the canned server response for each request path, and
 * TestApp.await waits until a condition holds while background work runs. The row helpers idle the
 * main looper before reading views, so posted updates are applied first. The second test scrolls a
 * long list so row holders are reused, and checks that a download finishing late does not show up
 * in a reused row.
 */
package com.garnerel.audio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnerel.audio.HomeActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.TestApp;
import com.garnerel.audio.config.Config;
import com.garnerel.audio.model.Audio;
import com.garnerel.audio.service.AudioCheckService;
import com.garnerel.audio.util.FileUtils;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** J8: the test sounds screen, opened from Home's menu, downloads a sound, selects it, and Home plays it. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingActivityTest {

    /**
     * The application context used for the service calls, the USB manager and the data source
     * comparison below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsDownloadsAndSelectsSoundsThatHomeThenPlays() throws Exception {
        // 50,000 bytes gives a body that the progress text shows as 48.83KB (50,000 / 1024 =
        // 48.828).
        byte[] tone = new byte[50_000];
        for (int i = 0; i < tone.length; i++) {
            // Casting i * 7 to byte keeps the low eight bits, so the content varies along the file
            // and the byte comparison below checks every position.
            tone[i] = (byte) (i * 7);
        }
        TestApp.ROUTES.put("/sounds/tone-a.wav", new MockResponse().setBody(new Buffer().write(tone)));
        // A 500 status makes the second sound's download fail until this route is replaced later
        // in the test.
        TestApp.ROUTES.put("/sounds/tone-b.wav", new MockResponse().setResponseCode(500));
        // This path carries a query string; the saved file's name is later taken from
        // FileUtils.getFileName of the full url instead of being written out here.
        saveAudio("高频音", "/sounds/tone-a.wav?v=2");
        saveAudio("低频音", "/sounds/tone-b.wav");
        // Loading runs asynchronously, so the test waits until both saved sounds are in the
        // service's list before opening any screen.
        AudioCheckService.getInstance().loadAudioDataAsync();
        TestApp.await(() -> AudioCheckService.getInstance().getAudioList().size() == 2);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created from here on is collected, so the last entry is the player
        // Home made for the latest play click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Any data source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        UsbDevice headset = mock(UsbDevice.class);
        when(headset.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        // The mocked headset is registered with permission granted before Home is built.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(headset, true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        AudioSettingActivity settings = openSettings(home);
        // Row 0 is the built-in default entry: no download button, a visible radio button, and
        // checked since nothing else is selected yet; saved sounds start at row 1.
        assertRow(settings, 0, "默认音频", "默认测试文件", View.GONE, true);
        assertRow(settings, 1, "高频音", "未下载", View.VISIBLE, false);
        assertRow(settings, 2, "低频音", "未下载", View.VISIBLE, false);

        // The first sound downloads with progress text into the download folder.
        List<String> statuses = new ArrayList<>();
        ((TextView) row(settings, 1).findViewById(R.id.tv_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every status change is recorded, because the progress text is replaced by the final
            // status before the await below returns.
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        row(settings, 1).findViewById(R.id.btn_download).performClick();
        TestApp.await(() -> status(settings, 1).equals("已下载完成"));
        // If no recorded status reached 100% of the 48.83KB body, the failure message lists all of
        // them.
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.startsWith("共 48.83KB 已下载 100.00% 当前速度 ")));
        assertRow(settings, 1, "高频音", "已下载完成", View.GONE, false);
        // Index 0 of the service list is the sound shown in row 1, one below its row because of
        // the default entry.
        String url = AudioCheckService.getInstance().getAudioList().get(0).getDownloadUrl();
        File saved = new File(Config.getDownloadFileFolder(context), FileUtils.getFileName(url));
        // The file on disk must match the served bytes exactly.
        assertArrayEquals(tone, Files.readAllBytes(saved.toPath()));

        // The second sound's server fails.
        row(settings, 2).findViewById(R.id.btn_download).performClick();
        TestApp.await(() -> status(settings, 2).equals("下载失败"));
        Button retry = row(settings, 2).findViewById(R.id.btn_download);
        // After a failure the button stays visible, relabelled and enabled for a retry.
        assertEquals("重新下载", retry.getText().toString());
        assertTrue(retry.isEnabled());

        // Choosing the downloaded sound stores its url and moves the check mark.
        row(settings, 1).findViewById(R.id.rb_use).performClick();
        // Idling runs the main-thread work posted by the click before the stored selection and the
        // radio states are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored selection is the download url itself.
        assertEquals(url, AudioCheckService.getInstance().getSelectedAudio(context));
        // Selecting row 1 unchecks the default row.
        assertRow(settings, 0, "默认音频", "默认测试文件", View.GONE, false);
        assertRow(settings, 1, "高频音", "已下载完成", View.GONE, true);

        // Back on Home, play uses the downloaded file.
        back(settings, home);
        // Playing creates a new media player, which the create listener appended last.
        home.get().findViewById(R.id.iv_playpause).performClick();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The data source is built from the saved file's path, so playback reads the download.
        assertEquals(DataSource.toDataSource(context, Uri.parse(saved.getPath())), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Reopened, the list restores the finished download; the default entry brings back raw/test.
        AudioSettingActivity again = openSettings(home);
        // A fresh screen rebuilds the finished state and the check mark from stored data.
        assertRow(again, 1, "高频音", "已下载完成", View.GONE, true);
        // The failed download is offered again, and succeeds once its server answers.
        assertRow(again, 2, "低频音", "下载失败", View.VISIBLE, false);
        retry = row(again, 2).findViewById(R.id.btn_download);
        assertEquals("重新下载", retry.getText().toString());
        // Replacing the route makes the next request for the second sound succeed with the same
        // bytes.
        TestApp.ROUTES.put("/sounds/tone-b.wav", new MockResponse().setBody(new Buffer().write(tone)));
        retry.performClick();
        TestApp.await(() -> status(again, 2).equals("已下载完成"));
        row(again, 0).findViewById(R.id.rb_use).performClick();
        // The default entry is stored as the string "default" rather than a url.
        assertEquals("default", AudioCheckService.getInstance().getSelectedAudio(context));
        back(again, home);
        home.get().findViewById(R.id.iv_playpause).performClick();
        // With the default selected, the player is given the raw resource instead of a file path.
        assertEquals(R.raw.test, players.get(players.size() - 1).getSourceResId());
        shadowOf(Looper.getMainLooper()).idle();
        // Home is taken through pause, stop and destroy so its lifecycle ends before the test
        // does.
        home.pause().stop().destroy();
    }

    @Test
    public void recycledRowsShowTheirOwnSoundAndNotAnotherRowsDownload() throws Exception {
        // The one-second body delay keeps this download running while the list is scrolled.
        TestApp.ROUTES.put("/sounds/slow.wav", new MockResponse().setBodyDelay(1, TimeUnit.SECONDS).setBody("RIFF"));
        saveAudio("慢速音", "/sounds/slow.wav");
        // Fourteen more sounds plus the slow one and the default make 16 rows, enough that the
        // list must scroll.
        for (int i = 1; i < 15; i++) {
            saveAudio("音" + i, "/sounds/" + i + ".wav");
        }
        AudioCheckService.getInstance().loadAudioDataAsync();
        TestApp.await(() -> AudioCheckService.getInstance().getAudioList().size() == 15);
        // The screen is built directly here, not from Home; row 1 is the slow sound.
        AudioSettingActivity settings = Robolectric.buildActivity(AudioSettingActivity.class).setup().get();
        row(settings, 1).findViewById(R.id.btn_download).performClick();
        String url = AudioCheckService.getInstance().getAudioList().get(0).getDownloadUrl();

        // Scrolled down, the rows of the default and the downloading sound leave the screen and
        // their holders show sounds further down, which are not downloaded.
        RecyclerView list = settings.findViewById(R.id.list_audio);
        // The holders are captured before scrolling so they can be recognised after they are
        // reused.
        RecyclerView.ViewHolder defaultRow = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder downloadingRow = list.findViewHolderForAdapterPosition(1);
        // Scrolling in 20-pixel steps until the list cannot move further down brings the last rows
        // on screen.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 20);
        }
        // The wait reads the download library's own record for the url, because the row that
        // showed this download is no longer on screen.
        TestApp.await(() -> DownloadManager.getInstance().get(url).status == Progress.FINISH);
        Thread.sleep(100); // the task posts its callbacks right after it sets FINISH
        shadowOf(Looper.getMainLooper()).idle();
        List<RecyclerView.ViewHolder> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            shown.add(holder);
            int position = holder.getAdapterPosition();
            // Row k shows the sound named 音(k - 1); for example row 10 shows 音9, which was never
            // downloaded.
            assertRow(settings, position, "音" + (position - 1), "未下载", View.VISIBLE, false);
            Button download = holder.itemView.findViewById(R.id.btn_download);
            assertEquals("下载", download.getText().toString());
            assertTrue(download.isEnabled());
        }
        // Both captured holders are among the rows shown, so the checks above covered reused
        // holders.
        assertTrue(shown.contains(defaultRow) && shown.contains(downloadingRow));
    }

    /**
     * Saves a sound with a relative file path; the test fails at once if the database save does
     * not succeed.
     */
    private static void saveAudio(String name, String filePath) {
        Audio audio = new Audio();
        audio.setName(name);
        audio.setCdnUrl("https://audio-cdn-test.example");
        audio.setBaseUrl("https://audio-api-test.example");
        audio.setFilePath(filePath);
        assertTrue(audio.save());
    }

    /**
     * Opens the settings through Home's menu, checks the target class, pauses Home as it would be
     * when covered, and starts the screen with the same intent.
     */
    private static AudioSettingActivity openSettings(ActivityController<HomeActivity> home) {
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AudioSettingActivity.class.getName(), intent.getComponent().getClassName());
        home.pause();
        return Robolectric.buildActivity(AudioSettingActivity.class, intent).setup().get();
    }

    /** The toolbar's up arrow closes the screen; Home comes back to the front. */
    private static void back(AudioSettingActivity settings, ActivityController<HomeActivity> home) {
        // The up arrow is an image button child of the toolbar, so every image button there is
        // clicked.
        ViewGroup toolbar = settings.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
        // Idling lets the finish go through before Home resumes.
        shadowOf(Looper.getMainLooper()).idle();
        home.resume();
    }

    /**
     * Idles the main looper first so pending binds are applied; the position must be laid out on
     * screen, as an off-screen position yields no holder.
     */
    private static View row(AudioSettingActivity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.list_audio);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Trimmed, so statuses compare without surrounding whitespace.
     */
    private static String status(AudioSettingActivity settings, int position) {
        return ((TextView) row(settings, position).findViewById(R.id.tv_status)).getText().toString().trim();
    }

    /**
     * Checks one row; the radio button is expected visible exactly when the download button is
     * gone, as for the default and finished rows.
     */
    private static void assertRow(AudioSettingActivity settings, int position, String name, String status,
                                  int buttonVisibility, boolean checked) {
        View row = row(settings, position);
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(status, status(settings, position));
        assertEquals(buttonVisibility, row.findViewById(R.id.btn_download).getVisibility());
        RadioButton radio = row.findViewById(R.id.rb_use);
        assertEquals(buttonVisibility == View.GONE, radio.getVisibility() == View.VISIBLE);
        assertEquals(checked, radio.isChecked());
    }
}
