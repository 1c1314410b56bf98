/*
 * Writes info-level messages to the Android log under a fixed tag, falling back to a class name
 * from the call stack when the tag is null or empty.
 */
package com.android.NanoAppSet.util;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;
    private static String tag = "#APPLOG#";

    private static String getTag() {
        if(tag!=null && !tag.isEmpty()) {
            return tag;
        } else {
            return getCallerClassName();
        }
    }

    private static boolean isEnabled() {
        return enabled;
    }

    public static void info(String msg) {
        if(isEnabled()) {
            Log.i(getTag(), msg);
        }
    }


    private static String getCallerClassName() {
        // Frame 0 is this method, so index 2 is the frame two calls above it.
        return new Exception()
                .getStackTrace()[2]
                .getClassName();
    }



}
