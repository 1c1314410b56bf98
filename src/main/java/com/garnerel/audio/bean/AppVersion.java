/*
 * Holds an app-upgrade check reply parsed from JSON and answers whether a newer build exists,
 * whether it is forced and where to download it. Call fromJson before the query methods, since
 * they only read the fields it sets.
 */
package com.garnerel.audio.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion implements Serializable {
    public int errcode;
    public String errmsg;
    public String name;
    public int code;
    public String log;
    public String baseUrl;
    public String cdnUrl;
    public String filePath;
    public int type;

    public void reset () {
        errcode = -100;
        errmsg = "";
        name = "";
        code = 0;
        log = "";
        baseUrl = "";
        cdnUrl = "";
        filePath = "";
        type = 0;
    }

    /**
     * Only the JSONObject constructor can throw here, because every opt call falls back to a
     * default. A missing errcode becomes -1, which hasNoNewVersion reads as no update. A parse
     * failure resets errcode to -100, which matches neither check.
     */
    public void fromJson (String json) {
        try {
            JSONObject obj = new JSONObject(json);
            errcode = obj.optInt("errcode", -1);
            errmsg = obj.optString("errmsg", "");
            name = obj.optString("name");
            code = obj.optInt("code");
            log = obj.optString("log", "");
            baseUrl = obj.optString("baseUrl", "");
            cdnUrl = obj.optString("cdnUrl", "");
            filePath = obj.optString("filepath", "");
            type = obj.optInt("type", 0);
        } catch (JSONException e) {
            reset();
            e.printStackTrace();
        }
    }

    public boolean hasNewVersion() {
        return errcode == 0 && !TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(filePath);
    }

    public boolean hasNoNewVersion() {
        return errcode == -1;
    }

    public boolean isForceUpgrade() {
        return type == 1;
    }

    public String getDownloadUrl() {
        if (!TextUtils.isEmpty(cdnUrl)) {
            return cdnUrl + filePath;
        } else {
            return baseUrl + filePath;
        }
    }
}
