/*
 * Parses a product list reply from JSON, passing each element to Product.fromJson and keeping the
 * products for which it returns true, along with the error code, message and sync time.
 */
package com.garnerel.audio.bean;

import com.garnerel.audio.model.Product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCheckResult implements Serializable {
    public int errcode;
    public String errmsg;
    public List<Product> products;
    public long syncTime;

    /**
     * Starting with an empty list lets callers iterate products before any parse.
     */
    public ProductCheckResult() {
        products = new ArrayList<>();
    }

    public void reset () {
        errcode = -100;
        errmsg = "";
        products = new ArrayList<>();
    }

    public boolean fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Only the JSONObject constructor and getJSONObject can throw here; a missing errcode
            // becomes -1, which hasNoNewProduct reports.
            errcode = obj.optInt("errcode", -1);
            errmsg = obj.optString("errmsg", "");
            syncTime = obj.optLong("SyncTime", 0);
            products = new ArrayList<>();
            JSONArray items = obj.optJSONArray("list");
            if (null != items) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject obj_item = items.getJSONObject(index);
                    Product product = new Product();
                    if(product.fromJson(obj_item)) {
                        products.add(product);
                    }
                }
            } else {
                // No "list" array means reset, which turns errcode into -100 while fromJson still
                // returns true.
                reset();
            }
            return true;
        } catch (JSONException e) {
            reset();
            e.printStackTrace();
        }
        return false;
    }

    public boolean validProduct() {
        return errcode == 0;
    }

    public boolean hasNoNewProduct() {
        return errcode == -1;
    }
}
