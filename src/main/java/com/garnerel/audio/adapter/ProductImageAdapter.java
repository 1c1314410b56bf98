/*
 * Supplies banner images for products. A default item shows a bundled drawable at once. Any other
 * item builds a URL from its host and path, downloads it with OkGo's shared OkHttp client, decodes
 * the body to a bitmap and posts it to the ImageView on the main thread.
 */
package com.garnerel.audio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elvishew.xlog.XLog;
import com.garnerel.audio.R;
import com.garnerel.audio.model.ProductImage;
import com.lany.banner.BannerAdapter;
import com.lzy.okgo.OkGo;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Banner adapter for product images. The default item shows the bundled image, the others are
 * fetched in the background from cdnUrl (or baseUrl when it is empty) + filePath.
 */
public class ProductImageAdapter extends BannerAdapter<ProductImage> {

    public ProductImageAdapter(Context context, List<ProductImage> datas) {
        // The context is not kept; only the list goes to the base adapter.
        super(datas);
    }

    @Override
    public void bindImage(final ImageView imageView, ProductImage item) {
        if (item.isDefault()) {
            imageView.setImageResource(R.drawable.banner_default);
            return;
        }
        // A non-empty cdnUrl wins, e.g. an empty cdnUrl with baseUrl "h/" and filePath "p.png"
        // gives "h/p.png".
        String url = (TextUtils.isEmpty(item.cdnUrl) ? item.baseUrl : item.cdnUrl) + item.filePath;
        // OkHttp callbacks run off the main thread, so the view is only touched through this
        // handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        OkGo.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XLog.d("load product image failed " + url + " " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                // A body that does not decode leaves the image as it was; failed requests are only
                // logged.
                if (bitmap != null) {
                    handler.post(() -> imageView.setImageBitmap(bitmap));
                }
            }
        });
    }
}
