/*
 * Parses an audio list reply from JSON into Audio objects, keeping only those that pass isValid,
 * along with the reply's error code, message and sync time. Callers run fromJson and then check
 * isSuccess or hasNoNewAudio.
 */
package com.garnerel.audio.bean;

import com.garnerel.audio.model.Audio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioCheckResult implements Serializable {
    public int errcode;
    public String errmsg;
    public List<Audio> audios = new ArrayList<>();
    public long syncTime;

    /**
     * Sets errcode to -100, which neither status check matches, and leaves syncTime untouched.
     */
    public void reset () {
        errcode = -100;
        errmsg = "";
        audios = new ArrayList<>();
    }

    public boolean fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            errcode = obj.optInt("errcode", -1);
            errmsg = obj.optString("errmsg", "");
            syncTime = obj.optLong("SyncTime", 0);
            audios = new ArrayList<>();
            JSONArray result_arrays = obj.optJSONArray("list");
            if (null != result_arrays) {
                for (int index = 0; index < result_arrays.length(); index++) {
                    // getJSONObject throws if an element is not an object, which sends the whole
                    // parse to the catch block below.
                    JSONObject obj_audio_one = result_arrays.getJSONObject(index);
                    Audio audio = new Audio();
                    audio.setName(obj_audio_one.optString("Name", ""));
                    audio.setBaseUrl(obj_audio_one.optString("BaseUrl", ""));
                    audio.setFilePath(obj_audio_one.optString("FilePath", ""));
                    audio.setCdnUrl(obj_audio_one.optString("CdnUrl", ""));
                    if (audio.isValid()) {
                        audios.add(audio);
                    }
                }
            } else {
                // A missing "list" array also resets, so a reply of {"errcode":0} ends with
                // errcode -100 even though fromJson still returns true.
                reset();
            }
            return true;
        } catch (JSONException e) {
            reset();
            e.printStackTrace();
        }
        return false;
    }

    public boolean isSuccess() {
        return errcode == 0;
    }

    public boolean hasNoNewAudio() {
        return errcode == -1;
    }
}
