/*
 * Static helpers that take a file name from a URL, check whether a file exists and format file
 * sizes for display.
 */
package com.garnerel.audio.util;

import java.io.File;
import java.util.Locale;

/**
 * 文件工具: 由下载地址得文件名, 判断文件是否存在, 格式化文件大小
 */
public class FileUtils {

    // 地址的最后一段, 去掉 ? 之后的参数
    public static String getFileName(String url) {
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        // e.g. "a/b/c.mp3?x=1" becomes "c.mp3"; a URL without a slash comes back whole, since
        // lastIndexOf gives -1.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /**
     * Uses binary units with two decimals, e.g. 1536 gives "1.50KB".
     */
    public static String formetFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}
