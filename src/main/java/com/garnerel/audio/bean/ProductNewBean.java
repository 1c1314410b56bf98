/*
 * Holds a paged product reply (message, total, code, rows) and converts each row into a Product
 * with one image, added to that row's products list. fromJson reads the rows from its bean
 * argument, not from this object.
 */
package com.garnerel.audio.bean;

import com.garnerel.audio.model.Product;
import com.garnerel.audio.model.ProductImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductNewBean implements Serializable {

    public String msg;
    public Integer total;
    public Integer code;
    public List<RowsDTO> rows;

    // Fills each row's product list; always reports false
    public boolean fromJson(ProductNewBean bean) {
        try {
            if (bean.rows != null && bean.rows.size() > 0) {
                List<RowsDTO> rows = bean.rows;
                for (int index = 0; index < rows.size(); index++) {
                    Product product = new Product();
                    product.title = rows.get(index).title;
                    product.id = rows.get(index).id;
                    product.url = rows.get(index).url;
                    product.description = rows.get(index).description;
                    ProductImage image = new ProductImage();
                    // Both image addresses are set to the same fixed host, and the row's images
                    // string becomes the file path, so each product gets exactly one image.
                    image.baseUrl = "https://app-api.example";
                    image.cdnUrl = "https://app-api.example";
                    image.filePath = rows.get(index).images;
                    product.imgs.add(image);
                    // The row's list is appended to, not replaced, so converting the same bean
                    // twice leaves two products in each row.
                    rows.get(index).products.add(product);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static class RowsDTO implements Serializable {

        public Integer status;
        public String title;
        public String images;
        public Object createBy;
        public String createTime;
        public Object updateBy;
        public String updateTime;
        public Object remark;
        public String description;
        public String url;
        public Integer id;

        public List<Product> products;

        {
            products = new ArrayList<>();
        }
    }
}
