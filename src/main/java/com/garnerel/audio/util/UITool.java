/*
 * Static UI helpers: start an activity, show a short toast, convert dp to pixels, read the screen
 * width and version name, and flash a view.
 */
package com.garnerel.audio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

/**
 * 界面工具: 跳转、提示、尺寸换算、版本名与闪烁动画
 */
public class UITool {

    public static void gotoActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    public static void showTips(Context context, String tips) {
        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, int dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 闪烁三次
    public static void startFlick(View view) {
        Animation animation = new AlphaAnimation(1.0f, 0.1f);
        animation.setDuration(200);
        // Five repeats after the first run in REVERSE mode give six 200 ms halves: three fade-outs
        // and three fade-ins, about 1.2 s.
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }
}
