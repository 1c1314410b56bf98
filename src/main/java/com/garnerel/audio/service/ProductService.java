/*
 * Fetches the product list from a server with OkGo and turns each returned row into a Product
 * holding one ProductImage. It then replaces the LitePal tables with that list on a background
 * thread and keeps an in-memory list of the saved images. Progress and outcomes go out as
 * ProductCheckEvent posts on the default EventBus: started, new data, no new data, or error.
 * loadProductImageDataAsync fills the same image list from the database instead, and both
 * background writers hold the list's monitor while they rebuild it. Callers reach the single
 * instance through getInstance and read the list through getProductImages.
 */
package com.garnerel.audio.service;

import android.content.Context;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.garnerel.audio.bean.ProductCheckResult;
import com.garnerel.audio.bean.ProductNewBean;
import com.garnerel.audio.db.DB;
import com.garnerel.audio.model.Product;
import com.garnerel.audio.model.ProductImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class ProductService {
    /**
     * Message posted on the default EventBus. what holds one of the four constants, products is
     * set only together with EVENT_HASE_NEW_DATA, and msg is set only by onError.
     */
    public class ProductCheckEvent {
        public static final int EVENT_CHECK_STARTED = 0;
        public static final int EVENT_HASE_NEW_DATA = 1;
        public static final int EVENT_HASE_NO_NEW_DATA = 2;
        public static final int EVENT_ERROR = 3;
        public int what;

        public List<Product> products;

        public String msg;

        public ProductCheckEvent() {    }
        public ProductCheckEvent(int what) {
            this.what = what;
        }
        public ProductCheckEvent(int what, List<Product> products) {
            this.what = what;
            this.products = products;
        }
    }

    /**
     * Shared image cache. The synchronized wrapper guards single calls, and both background
     * loaders also lock on the list itself so that a whole rebuild happens under one monitor.
     */
    private List<ProductImage> mProductImages = Collections.synchronizedList(new ArrayList<ProductImage>());

    private ProductService() {}

    /**
     * Holder class: the instance is created when Singleton is first loaded, on the first
     * getInstance call, and JVM class initialization runs that only once.
     */
    private static class Singleton {
        private static ProductService service = new ProductService();
    }

    public static ProductService getInstance() {
        return Singleton.service;
    }

    /**
     * Parser shared by every network callback of this instance.
     */
    Gson gson = new Gson();


    /**
     * Rebuilds the cache from the local database on a new thread, so this method returns before
     * any data is loaded. Each stored Product is queried for its images by product_id, and each
     * image is linked back with setProduct. For example, two products with three and one images
     * leave four entries.
     */
    public void loadProductImageDataAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the list's lock keeps a concurrent saveProductList thread from
                // interleaving its adds with this rebuild.
                synchronized (mProductImages) {
                    List<Product> products = LitePal.findAll(Product.class);
                    mProductImages.clear();
                    for (Product product : products) {
                        List<ProductImage> images = LitePal
                                .where("product_id = ?", ""
                                        + product.getId())
                                .find(ProductImage.class);
                        for(ProductImage image : images) {
                            image.setProduct(product);
                            mProductImages.add(image);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches the product list from the fixed server endpoint with no headers or parameters.
     */
    public void syncProductDataWithServer(Context context) {
        String url = "https://app-api-test.example/product/product/list";
        checkProducts(context, url, null, null);
    }

    /**
     * Builds a GET request, copies each header and each query parameter onto it, and runs it
     * asynchronously. The result is never returned; it arrives only as ProductCheckEvent posts.
     * Null or empty maps are skipped.
     */
    public void checkProducts(
            final Context context,
            String url,
            Map<String, String> headers,
            Map<String, String> params) {

        GetRequest request = OkGo.get(url);
        if (null != headers && 0 < headers.size()) {
            Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                request.headers(entry.getKey(), entry.getValue());
            }
        }
        if (null != params && 0 < params.size()) {
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                request.params(entry.getKey(), entry.getValue());
            }
        }

        // Tagging with the url lets OkGo group or cancel requests by that tag.
        request.tag(url);

        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                // Posted so subscribers can show a loading state before the response arrives.
                EventBus.getDefault().post(new ProductCheckEvent(ProductCheckEvent.EVENT_CHECK_STARTED, null));
            }

            @Override
            public void onSuccess(Response<String> response) {
                ProductCheckEvent event = new ProductCheckEvent();
                // A missing body is reported as an error, not as an empty list.
                if (null == response.body()) {
                    event.what = ProductCheckEvent.EVENT_ERROR;
                    EventBus.getDefault().post(event);
                    return;
                }
                ProductNewBean checkResultBo = gson.fromJson(response.body(),
                        new TypeToken<ProductNewBean>() {
                        }.getType());
                    // Only a parsed body with at least one row counts as new data. A null result,
                    // null rows or empty rows all give EVENT_HASE_NO_NEW_DATA.
                    if (null != checkResultBo && null != checkResultBo.rows
                            && 0 < checkResultBo.rows.size()) {
                        List<ProductNewBean.RowsDTO> rows = checkResultBo.rows;
                        // each row becomes one product carrying a single image
                        for (int i = 0; i < rows.size(); i++) {
                            // Copies title, id, url and description. The image keeps the row's
                            // images value as its filePath and the same server base for both
                            // baseUrl and cdnUrl.
                            Product product = new Product();
                            product.title = rows.get(i).title;
                            product.id = rows.get(i).id;
                            product.url = rows.get(i).url;
                            product.description = rows.get(i).description;
                            ProductImage productImage = new ProductImage();
                            productImage.baseUrl = "https://app-api-test.example";
                            productImage.cdnUrl = "https://app-api-test.example";
                            productImage.filePath = rows.get(i).images;
                            product.imgs.add(productImage);
                            // The product is appended to the row's own products list, which the
                            // next loop collects.
                            rows.get(i).products.add(product);
                        }
                        if ((null != rows && 0 < rows.size())) {
                            ProductCheckResult checkResult = new ProductCheckResult();
                            // Flattens every row's products into one list in row order; for
                            // example, three rows of one product each give three products.
                            for (int j = 0; j < rows.size(); j++) {
                                List<Product> productList = rows.get(j).products;
                                checkResult.products.addAll(productList);
                            }
                            {
                                event.what = ProductCheckEvent.EVENT_HASE_NEW_DATA;
                                event.products = checkResult.products;

                                // The save runs on its own thread, so the event below is posted
                                // before the database write finishes. It passes along the syncTime
                                // held by the new ProductCheckResult.
                                saveProductList(context, event.products, checkResult.syncTime);
                            }
                        } else {
                            event.what = ProductCheckEvent.EVENT_HASE_NO_NEW_DATA;
                        }
                    } else {
                        event.what = ProductCheckEvent.EVENT_HASE_NO_NEW_DATA;
                    }

                // A single post covers both the new-data and the no-new-data outcomes.
                EventBus.getDefault()
                        .post(event);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                ProductCheckEvent event = new ProductCheckEvent(ProductCheckEvent.EVENT_ERROR);
                event.msg = response.message();
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Clears the cache at once, then on a new thread deletes the stored rows and saves the new
     * list. An image is saved and cached only if its product saved first. Failed saves are skipped
     * and not counted in the log.
     */
    private void saveProductList(Context context, List<Product> products, long synctime) {
        XLog.d(String.format("found %d product images from server with synctime %d", products.size(), synctime));
        mProductImages.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mProductImages) {
                    // Old rows are removed first so that the tables hold only the latest server
                    // list.
                    LitePal.deleteAll(ProductImage.class);
                    LitePal.deleteAll(Product.class);
                    int productCount = 0;
                    int imageCount = 0;
                    for (Product product : products) {
                        if(product.save()) {
                            productCount++;
                            for(ProductImage image : product.getImgs()) {
                                if(image.save()) {
                                    imageCount++;
                                    mProductImages.add(image);
                                }
                            }
                        }
                    }
                    // Called after the loop, so the time is recorded even when some saves failed.
                    DB.getInstance().setProductSyncTime(context, synctime);
                    XLog.d(String.format("saved %d products and %d images to local database", productCount, imageCount));
                }
            }
        }).start();
    }

    /**
     * Returns the live shared list, not a copy. Iterating it while a loader runs requires
     * synchronizing on the list.
     */
    public List<ProductImage> getProductImages() {
        return mProductImages;
    }

    /**
     * A fresh placeholder flagged with setDefault(true); it is neither added to the cache nor
     * saved.
     */
    public ProductImage getDefaultProductImage() {
        ProductImage image = new ProductImage();
        image.setDefault(true);
        return image;
    }
}
