package com.garnerel.audio.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.LitePalSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * A headset the server knows, found by its USB vendor and product id (columns vendorid and
 * productid), with its parameters.
 */
public class Device extends LitePalSupport {
    private long id;
    private int vendorId;
    private int productId;
    private List<DeviceParam> params = new ArrayList<>();

    public long getId() {
        return id;
    }

    public List<DeviceParam> getParams() {
        return params;
    }

    // keys are capitalized like the rest of the server's list items; false without both ids
    public boolean fromJson(JSONObject obj) {
        vendorId = obj.optInt("VendorId", 0);
        productId = obj.optInt("ProductId", 0);
        params = new ArrayList<>();
        JSONArray items = obj.optJSONArray("Params");
        if (null != items) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject obj_param = items.optJSONObject(index);
                if (null != obj_param) {
                    DeviceParam param = new DeviceParam();
                    param.setName(obj_param.optString("Name", ""));
                    param.setValue(obj_param.optString("Value", ""));
                    params.add(param);
                }
            }
        }
        return vendorId > 0 && productId > 0;
    }
}
