// Stands in for the BannerView library (com.lany.banner): the adapter that gives the banner its items.
package com.lany.banner;

import android.widget.ImageView;

import java.util.List;

public abstract class BannerAdapter<T> {

    protected final List<T> mDataList;

    public BannerAdapter(List<T> dataList) {
        mDataList = dataList;
    }

    public int getCount() {
        return mDataList.size();
    }

    public T getItem(int position) {
        return mDataList.get(position);
    }

    /** Shows the item's image in the banner's ImageView. */
    public abstract void bindImage(ImageView imageView, T item);
}
