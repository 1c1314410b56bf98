/*
 * Takes the last path segment of a Uri as a file name and strips a leading "primary:" prefix, so
 * "/document/primary:a.wav" gives "a.wav".
 */
package com.garnerel.audio.util;

import android.net.Uri;

import java.io.File;

public class URLUtils {


  public static String getFileName(Uri uri) {
    // 获取路径字符串
    String path = uri.getPath();

    // 从路径中获取文件名
    String fileName = new File(path).getName();
    // 去掉存储卷前缀
    if (fileName.startsWith("primary:")) {
      fileName = fileName.substring("primary:".length());
    }

    return fileName;
  }

}
