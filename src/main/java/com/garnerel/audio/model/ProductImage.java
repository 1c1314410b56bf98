package com.garnerel.audio.model;

import org.litepal.crud.LitePalSupport;

/**
 * A banner image of a product, at cdnUrl (or baseUrl) + filePath; its row carries product_id. The
 * default image is the bundled one.
 */
public class ProductImage extends LitePalSupport {
    public String baseUrl;
    public String cdnUrl;
    public String filePath;
    private boolean isDefault;
    private Product product;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
