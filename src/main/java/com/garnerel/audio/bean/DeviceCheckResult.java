/*
 * Parses a device list reply from JSON, passing each element to Device.fromJson and keeping the
 * items for which it returns true, along with the error code, message and sync time.
 */
package com.garnerel.audio.bean;

import com.garnerel.audio.model.Device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCheckResult implements Serializable {
    public int errcode;
    public String errmsg;
    /**
     * Stays null until fromJson or reset runs, because nothing sets it at construction.
     */
    public List<Device> devices;
    public long syncTime;

    public void reset () {
        errcode = -100;
        errmsg = "";
        devices = new ArrayList<>();
    }

    public boolean fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            errcode = obj.optInt("errcode", -1);
            errmsg = obj.optString("errmsg", "");
            syncTime = obj.optLong("SyncTime", 0);
            devices = new ArrayList<>();
            JSONArray items = obj.optJSONArray("list");
            if (null != items) {
                for (int index = 0; index < items.length(); index++) {
                    // An element that is not an object throws and fails the whole parse.
                    JSONObject obj_item = items.getJSONObject(index);
                    Device item = new Device();
                    if(item.fromJson(obj_item)) {
                        devices.add(item);
                    }
                }
            } else {
                // Without a "list" array the result is reset to errcode -100, so validDevice is
                // false although fromJson returns true.
                reset();
            }
            return true;
        } catch (JSONException e) {
            reset();
            e.printStackTrace();
        }
        return false;
    }

    public boolean validDevice() {
        return errcode == 0;
    }

    public boolean hasNoNewDevice() {
        return errcode == -1;
    }
}
