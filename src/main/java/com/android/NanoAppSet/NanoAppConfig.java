/*
 * Finds a configuration file, reads it fully into a byte buffer and copies six values out of it,
 * keeping a default for each key the file does not set. The constructor asks NanoFileLocator for a
 * "TTGK" directory, appends the file name and falls back to the "/APK/assets" path when that file
 * is missing. readConfigFile serves both asset and plain file paths. parseConfig then passes each
 * bracketed entry ending in ';' to parseEntry. After construction, the one shared instance is only
 * read, through getters that compare against "TRUE" or return paths.
 */
package com.android.NanoAppSet;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class NanoAppConfig implements Serializable {
    public static final String TAG="#TTGK#";
    /**
     * Volatile so that the double-checked lock in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile NanoAppConfig instance;

    private String mBootStar = "TRUE";
    private String mSelfStar = "TRUE";
    private String mOtaPath = "/APK/assets/bin/dongle.bin";
    /**
     * Built in the constructor: the directory from findNanoFile plus the file name, or the asset
     * fallback.
     */
    private String configfilePath;
    private String mOtaEncry ="FALSE";
    private String mOtaLog ="FALSE";
    private String mOtaLogPath = "/system/etc/TTGK/nanosic.log";

    /**
     * Whole file contents, or null if reading failed; parseConfig and parseEntry index into it
     * directly.
     */
    private byte []mConfigureBuf;

    private NanoFileLocator nanoFile = new NanoFileLocator();

    private NanoAppConfig(Context context){

        configfilePath = nanoFile.findNanoFile(context, "TTGK", "/APK/assets");
        String sep = File.separator;
        configfilePath += sep+"nanosicotaapp.conf";
        File file = new File(configfilePath);
        // findNanoFile can return the asset directory itself, and File.exists cannot see assets,
        // so that case also lands here and ends with the same asset path.
        if (!file.exists()) {
        	configfilePath = "/APK/assets"+sep+"nanosicotaapp.conf";
        }
        Log.i(TAG,"-- NanoAppConfig init:"+ configfilePath);
        // The buffer must be filled before parseConfig runs, because parsing reads only this
        // field.
        mConfigureBuf = readConfigFile(context, configfilePath);
        parseConfig();
    }

    /**
     * Only the first call's context is used; later calls get the cached instance and ignore the
     * context they pass.
     */
    public static NanoAppConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (NanoAppConfig.class) {
                if (instance == null)
                    instance = new NanoAppConfig(context);
            }
        }
        return instance;
    }

    /**
     * Returns the file's bytes, null if opening failed, or a buffer of the first available() bytes
     * with any unread tail left as zeros.
     */
    public static byte[] readConfigFile(Context context, String filePath){
        byte[] buffer = null;
        InputStream inputStream = null;
        try {
            // The "/APK/assets/" prefix is a marker rather than a real directory: it is stripped
            // and the rest opened through AssetManager, so "/APK/assets/nanosicotaapp.conf" opens
            // the asset "nanosicotaapp.conf".
            if(filePath.startsWith("/APK/assets/")){
                filePath = filePath.replace("/APK/assets/", "");
                inputStream = context.getAssets().open(filePath);
            }else{
                inputStream = new FileInputStream(filePath);
            }
            // available() sets the buffer size, so the whole file is read only when the stream
            // reports its full length up front.
            int length = inputStream.available();
            Log.i(TAG, "NanoAppConfig:"+ filePath + " / Length:" + length);
            buffer = new byte[length];
            int thisRead=0;
            int offset=0;
            // Loops because one read may return fewer bytes; it stops when the buffer is full or
            // read returns 0 or -1.
            while(offset < length && (thisRead = inputStream.read(buffer, offset, length - offset)) > 0){
                offset += thisRead;
                Log.i(TAG, "Actual reading file length:"+ thisRead);
            }

        } catch (Exception e) {
            // Errors are only printed, so a failed open leaves the buffer null and parseConfig
            // sees null.
            e.printStackTrace();
        }finally {
        	if(inputStream != null){
        		try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return buffer;
    }

    /**
     * Returns false and keeps every default when there is no buffer or it has 10 bytes or fewer.
     */
    private boolean parseConfig(){
        int entryStart = 0;

        if(mConfigureBuf == null) return false;
        if(mConfigureBuf.length <=10) return false;

        // entryStart holds the last '[' seen and starts at 0, so each ';' is paired with the
        // nearest preceding '['.
        for(int i=0; i<mConfigureBuf.length; i++){
            if(mConfigureBuf[i]=='['){
                entryStart = i;
            }
            if(mConfigureBuf[i]==';'){
                parseEntry(entryStart, i);
            }
        }
        return true;
    }

    /**
     * Matches the key by exact byte offsets from entryStart; no spaces are allowed, and keys are
     * case-sensitive.
     */
    private void parseEntry(int entryStart, int entryEnd){
        // Skips spans too short for any key. For "[OTA_LOG]=TRUE;" at offset 0, entryEnd is 14,
        // which passes, and bytes 10 to 13 give "TRUE".
        if(entryEnd<=entryStart+9)
            return;

        if(     mConfigureBuf[entryStart+0]=='['
                &&   mConfigureBuf[entryStart+1]=='B'
                &&   mConfigureBuf[entryStart+2]=='O'
                &&   mConfigureBuf[entryStart+3]=='O'
                &&   mConfigureBuf[entryStart+4]=='T'
                &&   mConfigureBuf[entryStart+5]=='_'
                &&   mConfigureBuf[entryStart+6]=='S'
                &&   mConfigureBuf[entryStart+7]=='T'
                &&   mConfigureBuf[entryStart+8]=='A'
                &&   mConfigureBuf[entryStart+9]=='R'
                &&   mConfigureBuf[entryStart+10]==']'

                &&   mConfigureBuf[entryStart+11]=='='
        )
        {
            // Cleared before copying, so "[BOOT_STAR]=;" leaves an empty string and isBootStar
            // returns false.
            mBootStar = "";
            for(int i=entryStart+12; i<entryEnd; i++){
                // entryEnd is the ';' itself, so the loop bound already stops there; this break
                // only repeats that limit.
                if(mConfigureBuf[i]==';') break;
                mBootStar += String.format("%c", mConfigureBuf[i]);
            }
            Log.i(TAG, "NanoAppConfig_BOOT_STAR:"+ mBootStar);
        }

        if(     mConfigureBuf[entryStart+0]=='['
                &&   mConfigureBuf[entryStart+1]=='S'
                &&   mConfigureBuf[entryStart+2]=='E'
                &&   mConfigureBuf[entryStart+3]=='L'
                &&   mConfigureBuf[entryStart+4]=='F'
                &&   mConfigureBuf[entryStart+5]=='_'
                &&   mConfigureBuf[entryStart+6]=='S'
                &&   mConfigureBuf[entryStart+7]=='T'
                &&   mConfigureBuf[entryStart+8]=='A'
                &&   mConfigureBuf[entryStart+9]=='R'
                &&   mConfigureBuf[entryStart+10]==']'

                &&   mConfigureBuf[entryStart+11]=='='
        )
        {
            mSelfStar = "";
            for(int i=entryStart+12; i<entryEnd; i++){
                if(mConfigureBuf[i]==';') break;
                mSelfStar += String.format("%c", mConfigureBuf[i]);
            }
            Log.i(TAG, "NanoAppConfig_SELF_STAR:"+mSelfStar);
        }

        // Each key block is tested on its own, so later blocks still run after an earlier match.
        if(     mConfigureBuf[entryStart+0]=='['
                &&   mConfigureBuf[entryStart+1]=='O'
                &&   mConfigureBuf[entryStart+2]=='T'
                &&   mConfigureBuf[entryStart+3]=='A'
                &&   mConfigureBuf[entryStart+4]=='_'
                &&   mConfigureBuf[entryStart+5]=='P'
                &&   mConfigureBuf[entryStart+6]=='A'
                &&   mConfigureBuf[entryStart+7]=='T'
                &&   mConfigureBuf[entryStart+8]=='H'
                &&   mConfigureBuf[entryStart+9]==']'

                &&   mConfigureBuf[entryStart+10]=='='
        )
        {
            mOtaPath = "";
            for(int i=entryStart+11; i<entryEnd; i++){
                if(mConfigureBuf[i]==';') break;
                mOtaPath += String.format("%c", mConfigureBuf[i]);
            }
            Log.i(TAG, "NanoAppConfig_OTA_PATH:"+mOtaPath);
        }


        if(     mConfigureBuf[entryStart+0]=='['
                &&   mConfigureBuf[entryStart+1]=='O'
                &&   mConfigureBuf[entryStart+2]=='T'
                &&   mConfigureBuf[entryStart+3]=='A'
                &&   mConfigureBuf[entryStart+4]=='_'
                &&   mConfigureBuf[entryStart+5]=='E'
                &&   mConfigureBuf[entryStart+6]=='N'
                &&   mConfigureBuf[entryStart+7]=='C'
                &&   mConfigureBuf[entryStart+8]=='R'
                &&   mConfigureBuf[entryStart+9]=='Y'
                &&   mConfigureBuf[entryStart+10]==']'

                &&   mConfigureBuf[entryStart+11]=='='
        )
        {
            mOtaEncry = "";
            for(int i=entryStart+12; i<entryEnd; i++){
                if(mConfigureBuf[i]==';') break;
                mOtaEncry += String.format("%c", mConfigureBuf[i]);
            }
            Log.i(TAG, "NanoAppConfig_OTA_Encry:"+mOtaEncry);
        }


        // "[OTA_LOG]" needs ']' at offset 8, while "[OTA_LOG_PATH]" has '_' there, so the two keys
        // never match each other.
        if(     mConfigureBuf[entryStart+0]=='['
                &&   mConfigureBuf[entryStart+1]=='O'
                &&   mConfigureBuf[entryStart+2]=='T'
                &&   mConfigureBuf[entryStart+3]=='A'
                &&   mConfigureBuf[entryStart+4]=='_'
                &&   mConfigureBuf[entryStart+5]=='L'
                &&   mConfigureBuf[entryStart+6]=='O'
                &&   mConfigureBuf[entryStart+7]=='G'
                &&   mConfigureBuf[entryStart+8]==']'

                &&   mConfigureBuf[entryStart+9]=='='
        )
        {
            mOtaLog = "";
            for(int i=entryStart+10; i<entryEnd; i++){
                if(mConfigureBuf[i]==';') break;
                mOtaLog += String.format("%c", mConfigureBuf[i]);
            }
            Log.i(TAG, "NanoAppConfig_OTA_LOG:"+mOtaLog);
        }

        if(     mConfigureBuf[entryStart+0]=='['
                &&   mConfigureBuf[entryStart+1]=='O'
                &&   mConfigureBuf[entryStart+2]=='T'
                &&   mConfigureBuf[entryStart+3]=='A'
                &&   mConfigureBuf[entryStart+4]=='_'
                &&   mConfigureBuf[entryStart+5]=='L'
                &&   mConfigureBuf[entryStart+6]=='O'
                &&   mConfigureBuf[entryStart+7]=='G'
                &&   mConfigureBuf[entryStart+8]=='_'
                &&   mConfigureBuf[entryStart+9]=='P'
                &&   mConfigureBuf[entryStart+10]=='A'
                &&   mConfigureBuf[entryStart+11]=='T'
                &&   mConfigureBuf[entryStart+12]=='H'
                &&   mConfigureBuf[entryStart+13]==']'

                &&   mConfigureBuf[entryStart+14]=='='
        )
        {
            mOtaLogPath = "";
            for(int i=entryStart+15; i<entryEnd; i++){
                if(mConfigureBuf[i]==';') break;
                mOtaLogPath += String.format("%c", mConfigureBuf[i]);
            }
            Log.i(TAG, "NanoAppConfig_OTA_LOG_PATH:"+mOtaLogPath);
        }
    }

    /**
     * Exact, case-sensitive match, so "true" or "TRUE " with a trailing space gives false.
     */
    public boolean isBootStar(){
        return mBootStar.equals("TRUE");
    }
    public boolean isSelfStar(){
        return mSelfStar.equals("TRUE");
    }
    public String getOtaPath(){
        return mOtaPath;
    }
    /**
     * Like the other flags, only the exact text "TRUE" turns this on.
     */
    public boolean getOtaEncry(){return mOtaEncry.equals("TRUE");}
    public boolean isSaveLog(){return mOtaLog.equals("TRUE");}
    public String getOtaLogPath(){return mOtaLogPath;}
}
