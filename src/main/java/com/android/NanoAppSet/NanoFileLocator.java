/*
 * Looks for a named file or directory in four places, in order: writable mount points listed in
 * /proc/mounts, the device's storage directory, /system/etc, and finally a caller-given asset
 * path. Each step runs only when the earlier ones found nothing. getStorageDirectory supplies the
 * second location, using the SDK level and external storage state to choose it.
 */
package com.android.NanoAppSet;

import static com.android.NanoAppSet.NanoAppConfig.TAG;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class NanoFileLocator {
    /**
     * Returns the first path made of a readable, writable mount point plus filename that exists,
     * or null if none exists or any step throws.
     */
    public String findMountedFile(String filename) {	// /proc/mounts
        String fullPath = null;
        Runtime rt = Runtime.getRuntime();    //建立Runtime對象
        Process proc = null;
        try{
            // Field 1 of each space-split /proc/mounts line is the mount point; field 0 is the
            // device.
            proc = rt.exec("cat /proc/mounts");
            BufferedInputStream in = new BufferedInputStream(proc.getInputStream()); //取得命令結果的輸出流
            BufferedReader inBr = new BufferedReader(new InputStreamReader(in));
            String lineStr;
            while((lineStr = inBr.readLine()) != null){
                File f;
                //取得單行的命令結果的訊息
                String[] fields = TextUtils.split(lineStr, " ");
                // fields: 0 device, 1 mount point
                f = new File(fields[1]);
                if ( f.isDirectory() && f.canRead() && f.canWrite() ) {
                    Log.i(TAG,"Mount device:" + f.getAbsolutePath());
                    fullPath = f.getAbsolutePath()+File.separator+filename;
                    if( new File(fullPath).exists() ) {
                        inBr.close();
                        in.close();
                        return fullPath;
                    }
                }
                // The exit status is only logged; a failed command does not end the scan.
                if( proc.waitFor() != 0 ){
                    if( proc.exitValue() == 1 )
                        Log.i(TAG, "Failed to perform the command.");
                }
            }
            inBr.close();
            in.close();
        }catch(Exception e){
            Log.i(TAG, e.toString());
        }finally {
            // Runs on every path, including the early return, so the child process is always
            // destroyed.
            if(proc != null) proc.destroy();
        }
        return null;
    }

    /**
     * Returns the first location that exists. If none does, it returns assetPath unchanged,
     * without checking it.
     */
    public String findNanoFile(Context context, String nanofile, String assetPath) {
        String fullPath = null;
        Log.i(TAG, "Finding Nanofile path:" + nanofile);
        // 1. check mounted point
        fullPath = findMountedFile(nanofile);

        // 2. check local path
        if(fullPath == null){
            // The storage directory's path plus the name is only a candidate; it is kept only if
            // File.exists confirms it.
            fullPath = getStorageDirectory(context);
            String sep = File.separator;
            fullPath += sep+nanofile;
            try{
                File file = new File(fullPath);
                if(file.exists()){
                    Log.i(TAG, "Finding Nanofile in:" + fullPath);
                }else{
                    fullPath = null; // not found
                }
            }catch(Exception e){
                e.printStackTrace();
                fullPath = null; // not found
            }
        }

        // 3. check system path
        if(fullPath == null){
            fullPath = "/system/etc/"+nanofile;
            try{
                File file = new File(fullPath);
                if(file.exists()){
                    Log.i(TAG, "Finding Nanofile in:" + fullPath);
                }else{
                    fullPath = null; // not found
                }
            }catch(Exception e){
                e.printStackTrace();
                fullPath = null; // not found
            }
        }

        // 4. check asset
        if(fullPath == null){
            // Assets cannot be checked with File, so the caller must handle this path itself, as
            // readConfigFile does.
            fullPath = assetPath;
            Log.i(TAG, "Finding Nanofile in:" + fullPath);
        }

        return fullPath;
    }

    public String getStorageDirectory(Context context) {
        File dir = null;
        // From KitKat on, the shared external storage directory is used no matter what state it is
        // in.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            String state = Environment.getExternalStorageState();
            // Before KitKat, when the state is known and is neither mounted nor mounted read-only
            // (for example "removed"), the app-specific external directory is used instead.
            if(state != null && !state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                dir = context.getExternalFilesDir(null);
            } else {
                dir = Environment.getExternalStorageDirectory();
            }
        }
        // getExternalFilesDir can return null, so internal app storage is the last fallback, which
        // keeps dir non-null for getAbsolutePath.
        if(dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
