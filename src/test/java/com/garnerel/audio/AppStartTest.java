/*
 * Launches the app under Robolectric the way a user does, through the package's launcher intent,
 * and checks the splash screen. On first launch it shows a privacy dialog that must be ticked
 * before Home opens, and an exit button after which the dialog returns on the next launch; later
 * launches jump to Home on a timer. launch() finds the launcher activity from the intent rather
 * than naming it, and print() dumps each screen's visible texts to standard output. The
 * later-launch test clears the first-login flag in DB before launching.
 */
package com.garnerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Starts the app from its launcher entry, as a user would, and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchAsksForPrivacyConsentThenOpensHome() {
        Activity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any view in the dialog leads to its root, so the whole dialog window is printed.
        View content = dialog.findViewById(R.id.cb_agree).getRootView();
        print("Splash, privacy dialog", content);
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) dialog.findViewById(R.id.wv_privacy)).getLastLoadedUrl());

        // Confirming without the tick must only show a toast and start nothing.
        dialog.findViewById(R.id.btn).performClick();
        assertEquals("请先勾选阅读并同意用户协议和隐私条款", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        dialog.findViewById(R.id.cb_agree).performClick();
        dialog.findViewById(R.id.btn).performClick();
        // The looper is advanced 500 ms, so a start the splash posts with any delay up to that
        // still runs before the check.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Home is built from the very intent the splash sent, so anything that intent carries
        // reaches it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        print("Home", home.getWindow().getDecorView());
        assertEquals(home.getString(R.string.state_unplugged),
                ((TextView) home.findViewById(R.id.tv_headsetstate)).getText().toString());
        assertTrue(home.getSupportActionBar() != null);
        ImageView banner = (ImageView) ((ViewGroup) home.findViewById(R.id.banner_view)).getChildAt(0);
        assertEquals(R.drawable.banner_default, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    /**
     * Exit (btn2) must finish the splash without starting anything, and a second launch must show
     * a new dialog.
     */
    @Test
    public void exitClosesTheAppAndTheDialogComesBackNextLaunch() {
        Activity splash = launch();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.btn2).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        launch();
        // Compared by identity, so the old dialog still being the latest would fail the check.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void laterLaunchOpensHomeAfterThreeSeconds() {
        // With the first-login flag off, the splash shows no dialog.
        com.garnerel.audio.db.DB.getInstance().setAppFirstLogin(RuntimeEnvironment.getApplication(), false);
        Activity splash = launch();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Nothing at 2900 ms but Home by 3000 ms pins the delay between the two.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * setup() takes the activity through create, start and resume to visible; a missing launcher
     * class becomes an AssertionError that fails the test with the cause.
     */
    private static Activity launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(launcher, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Prints the texts of the visible views under root, one a line. */
    static void print(String title, View root) {
        System.out.println("== " + title);
        printTree(root);
    }

    private static void printTree(View view) {
        // An invisible or gone view is skipped with its whole subtree; the rest is walked depth
        // first, printing only text views with non-empty text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTree(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
