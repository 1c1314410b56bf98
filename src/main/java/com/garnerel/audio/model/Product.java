/*
 * A LitePal-stored product parsed from one server JSON object. fromJson fills the text fields,
 * using empty strings for missing keys, and rebuilds the image list from the Imgs array. Array
 * entries that are not objects are skipped.
 */
package com.garnerel.audio.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.LitePalSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * A product shown in the banner, with its images.
 */
public class Product extends LitePalSupport {
    public long id;
    public String title;
    public String url;
    public String description;
    public List<ProductImage> imgs = new ArrayList<>();

    public long getId() {
        return id;
    }

    public List<ProductImage> getImgs() {
        return imgs;
    }

    // keys are capitalized like the rest of the server's list items; false without an image
    public boolean fromJson(JSONObject obj) {
        title = obj.optString("Title", "");
        url = obj.optString("Url", "");
        description = obj.optString("Description", "");
        // Replaced rather than cleared, so a list handed out by getImgs before the call keeps its
        // old images.
        imgs = new ArrayList<>();
        JSONArray items = obj.optJSONArray("Imgs");
        if (null != items) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject obj_img = items.optJSONObject(index);
                if (null != obj_img) {
                    ProductImage image = new ProductImage();
                    image.baseUrl = obj_img.optString("BaseUrl", "");
                    image.cdnUrl = obj_img.optString("CdnUrl", "");
                    image.filePath = obj_img.optString("FilePath", "");
                    imgs.add(image);
                }
            }
        }
        // The result only reports whether any image was read; the fields are filled even when it
        // is false.
        return imgs.size() > 0;
    }
}
