/*
 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2, a size that fits in a MeasureSpec, so
 * the list takes the height of all its rows instead of scrolling.
 */
package com.garnerel.audio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 ScrollView 里的 ListView: 量出全部行的高度, 把所有行都显示出来
 */
public class ScollViewListView extends ListView {

    public ScollViewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
