/*
 * Drives Home, About and Privacy in Robolectric against responses each test first puts in
 * TestApp.ROUTES, keyed by request path. Screens are started through open(), which records their
 * controllers newest first in opened so the @After hook can pause, stop and destroy them.
 * openAbout() stops Home and drops it from that list before starting About. Steps that depend on a
 * server answer wait with TestApp.await, while work posted to the main thread is flushed with the
 * main looper's idle(). The download tests end in assertInstallerGets, which checks the install
 * intent and the bytes written to the download folder against the served payload.
 */
package com.garnerel.audio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.garnerel.audio.HomeActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.TestApp;
import com.garnerel.audio.config.Config;
import com.garnerel.audio.service.AppUpgradeService;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** J9: About's version check, upgrade download and install, links and privacy page; Home's update dialog. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * open() inserts at index 0, so opened.get(0) is always the screen started last; openAbout()
     * and the recreate test rely on that.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** FileProvider keeps the roots it first read; each Robolectric test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField reaches a private static field of the androidx class, so if that field
        // is renamed this throws NoSuchFieldException and every test fails before it starts.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Screens are closed newest first, each in the pause, stop, destroy order of the real
            // lifecycle.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void newVersionDownloadsAndGoesToTheInstaller() throws Exception {
        // The same bytes are served as the APK and later compared with the file that was
        // downloaded.
        byte[] apk = apk();
        // version(187, ...) answers with name 1.8.7, one step above the 1.8.6 the build shows, so
        // the check must offer an update.
        TestApp.ROUTES.put("/app/app/latest", version(187, "/app/audio-1.8.7.apk"));
        AboutActivity about = openAbout();
        assertEquals("1.8.6", text(about, R.id.tv_current_version));

        // The click shows the loading dialog at once, which is why it can be asserted before any
        // wait.
        about.findViewById(R.id.view_check_version).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(texts(loading.getWindow().getDecorView()).contains(about.getString(R.string.str_loading)));
        // The prompt appears only after the server has answered, and that answer also closes the
        // loading dialog.
        TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        assertEquals("发现新版本", ((TextView) first.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("版本：1.8.7\n更新内容：\n修复耳机识别", ((TextView) first.findViewById(android.R.id.message)).getText().toString());

        // The APK is not on the server yet: that download fails, and the next 立即升级 fetches it.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread, so the download actually starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The download is found by its full URL in OkGo's DownloadManager; no route for the APK
        // has been put yet, and the test waits for that download to report ERROR before serving
        // the file.
        TestApp.await(() -> DownloadManager.getInstance().get("https://app-api-test.example/app/audio-1.8.7.apk").status == Progress.ERROR);
        TestApp.ROUTES.put("/app/audio-1.8.7.apk", new MockResponse().setBody(new Buffer().write(apk)));
        // A second check is needed because the first prompt is already gone; waiting for a dialog
        // other than first keeps the old prompt from being clicked.
        about.findViewById(R.id.view_check_version).performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Every text set on the progress view is recorded, because the view ends on the finished
        // message and the percentage lines would otherwise be lost.
        List<String> progress = new ArrayList<>();
        ((TextView) about.findViewById(R.id.tv_download_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted UI steps run, so the closed prompt and the background-download toast can
        // be asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowToast.showedToast("已进入后台下载APP中，请稍后"));
        TestApp.await(() -> text(about, R.id.tv_download_progress).equals("新版本已下载完成"));
        // At least one update must read 100% with a KB/S speed; the recorded list is the failure
        // message, so a mismatch shows every text seen.
        assertTrue(progress.toString(), progress.stream().anyMatch(s -> s.matches("已下载 100% \\(\\d+KB/S\\)")));
        assertInstallerGets(apk, "audio-1.8.7.apk");
    }

    @Test
    public void checkSaysLatestOnEqualVersionAndJustClosesOnServerError() throws Exception {
        // Code 186 equals the installed 1.8.6, so only the already-latest toast is expected and no
        // prompt.
        TestApp.ROUTES.put("/app/app/latest", version(186, "/app/audio-1.8.6.apk"));
        AboutActivity about = openAbout();
        about.findViewById(R.id.view_check_version).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        TestApp.await(() -> !loading.isShowing());
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A 500 answer must close the loading dialog silently, with no toast after the reset and
        // no new dialog.
        TestApp.ROUTES.put("/app/app/latest", new MockResponse().setResponseCode(500));
        about.findViewById(R.id.view_check_version).performClick();
        // The same Dialog object shows again, so the screen reuses one loading dialog across
        // checks.
        assertTrue(loading.isShowing());
        TestApp.await(() -> !loading.isShowing());
        assertNull(ShadowToast.getLatestToast());
        // assertSame proves that no update prompt or other dialog was created for the failed
        // answer.
        assertSame(loading, ShadowDialog.getLatestDialog());

        // An answer without its data object is an error too.
        TestApp.ROUTES.put("/app/app/latest", new MockResponse().setBody("{\"msg\":\"ok\",\"code\":200}"));
        about.findViewById(R.id.view_check_version).performClick();
        assertTrue(loading.isShowing());
        TestApp.await(() -> !loading.isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void checkAnsweredAfterTheScreenIsRecreatedShowsTheNewVersion() {
        // The one-second header delay keeps the answer pending until after recreate(), so the
        // prompt must still reach the recreated screen.
        TestApp.ROUTES.put("/app/app/latest", version(187, "/app/audio-1.8.7.apk").setHeadersDelay(1, TimeUnit.SECONDS));
        AboutActivity about = openAbout();
        about.findViewById(R.id.view_check_version).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Index 0 is About here, because openAbout() removed Home from the list.
        opened.get(0).recreate();
        TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void linksOpenTheHomePageAndThePrivacyPage() {
        AboutActivity about = openAbout();
        // Both rows must open the same vendor home page through an ACTION_VIEW intent.
        for (int id : new int[] {R.id.view_faq, R.id.view_share_app}) {
            about.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse("http://www.vendor.example"), intent.getData());
        }
        about.findViewById(R.id.tv_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(about).getNextStartedActivity();
        // Privacy opens an in-app screen; its intent is then used to start it and inspect its
        // WebView.
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyActivity privacy = open(PrivacyActivity.class, intent);
        WebView page = privacy.findViewById(R.id.wv_privacy);
        assertEquals("file:///android_asset/privacy.html", shadowOf(page).getLastLoadedUrl());

        // The toolbar's up arrow must finish each screen, Privacy first and then About.
        upArrow(privacy);
        assertTrue(privacy.isFinishing());
        upArrow(about);
        assertTrue(about.isFinishing());
    }

    @Test
    public void homeShowsItsOwnUpdateDialogAndInstalls() throws Exception {
        byte[] apk = apk();
        // Home checks a different endpoint from About; code 190 yields version 1.9.0.
        TestApp.ROUTES.put("/api/app/version/check", version(190, "/app/home-1.9.0.apk"));
        TestApp.ROUTES.put("/app/home-1.9.0.apk", new MockResponse().setBody(new Buffer().write(apk)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        HomeActivity home = open(HomeActivity.class, null);
        // Home posts its check only with both permissions held, which no screen path meets on API
        // 23+; the service call it makes gives the event that Home's dialog waits for.
        AppUpgradeService.getInstance().checkNewVersion("https://m.audio-vendor.example/api/app/version/check", null, null);
        TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("版本：1.9.0\n更新内容：\n修复耳机识别", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Home starts the download on confirm without a failed first round, and the test waits for
        // its install toast before reading the installer intent.
        TestApp.await(() -> home.getString(R.string.str_upgrade_install).equals(ShadowToast.getTextOfLatestToast()));
        assertInstallerGets(apk, "home-1.9.0.apk");
    }

    /** Opens About from Home's menu; Home stops behind it. */
    private AboutActivity openAbout() {
        // About is reached as a user would reach it, through Home's options menu.
        HomeActivity home = open(HomeActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Home, at index 0, is paused and stopped as it would be behind About and is removed from
        // opened, so About becomes index 0.
        opened.get(0).pause().stop();
        opened.remove(0);
        return open(AboutActivity.class, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so views can be clicked at
        // once.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, controller);
        return controller.get();
    }

    /**
     * The name is built from the code's three decimal digits: 187/100=1, 187/10%10=8 and 187%10=7
     * give 1.8.7, so codes must stay within 100 to 999.
     */
    private static MockResponse version(int code, String filePath) {
        return new MockResponse().setBody("{\"msg\":\"ok\",\"code\":200,\"data\":{\"name\":\"" + (code / 100) + "."
                + (code / 10 % 10) + "." + (code % 10) + "\",\"log\":\"修复耳机识别\",\"filePath\":\"" + filePath
                + "\",\"code\":" + code + ",\"appId\":\"com.garnerel.audio\"}}");
    }

    private static byte[] apk() {
        // 300,000 bytes of i*13 cut to a byte form a non-constant pattern repeating every 256
        // bytes, so the file must match byte for byte, not just in length.
        byte[] apk = new byte[300_000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 13);
        }
        return apk;
    }

    /** The activity hands the downloaded APK to the installer through the app's FileProvider. */
    private static void assertInstallerGets(byte[] apk, String name) throws Exception {
        // Flushes the main looper so the install intent, started from posted work, is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is read from the application, not from a screen, so this helper serves both
        // About and Home.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.garnerel.audio.fileprovider", install.getData().getAuthority());
        // The read grant and the provider authority let the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/external_files/Download/" + name, install.getData().getPath());
        // The bytes on disk must equal the served payload, read from the folder Config reports for
        // downloads.
        assertArrayEquals(apk, Files.readAllBytes(new File(Config.getDownloadFileFolder(RuntimeEnvironment.getApplication()), name).toPath()));
    }

    private static void upArrow(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        // Only direct toolbar children are scanned, and every ImageButton among them is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static List<String> texts(View view) {
        // Gathers the text of the view and, depth first, of each descendant TextView, so a string
        // can be found anywhere in a dialog's layout.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test in the loop condition ends the loop at once for views that have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
