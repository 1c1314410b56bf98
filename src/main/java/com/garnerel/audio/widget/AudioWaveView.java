/*
 * Draws recorded peak levels as vertical lines. A recorder thread appends to the two exposed
 * lists, and while running the view re-posts a redraw every 50 ms. With a wave count below two,
 * the first list fills the full height; with two or more, it takes the top half and the second
 * list the bottom half.
 */
package com.garnerel.audio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音波形: MicRecorder 往两个列表里写各声道的峰值, 本控件每 50ms 重画一次.
 * 单声道画满整个高度, 双声道上半画左声道, 下半画右声道.
 */
public class AudioWaveView extends View {

    private static final int REFRESH_INTERVAL = 50;

    private final ArrayList<Short> mRecList = new ArrayList<>();
    private final ArrayList<Short> mRecList2 = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWaveCount = 1;
    private boolean mRunning;

    /**
     * Re-posts only while mRunning is true; stopView clears the flag and removes any queued run,
     * so the loop ends.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (mRunning) {
                postDelayed(this, REFRESH_INTERVAL);
            }
        }
    };

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF4CAF50);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public ArrayList<Short> getRecList() {
        return mRecList;
    }

    public ArrayList<Short> getRecList2() {
        return mRecList2;
    }

    public void setWaveCount(int waveCount) {
        mWaveCount = waveCount;
    }

    public void startView() {
        mRunning = true;
        // Removing first keeps repeated startView calls from stacking several refresh loops.
        removeCallbacks(mRefresh);
        post(mRefresh);
    }

    public void stopView() {
        mRunning = false;
        removeCallbacks(mRefresh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWaveCount >= 2) {
            int half = getHeight() / 2;
            drawWave(canvas, mRecList, 0, half);
            drawWave(canvas, mRecList2, half, half);
        } else {
            drawWave(canvas, mRecList, 0, getHeight());
        }
    }

    // 列表由录音线程写入, 先复制一份再画; 每个峰值是一条以中线为轴的竖线, 间隔 1dp
    private void drawWave(Canvas canvas, ArrayList<Short> list, int top, int height) {
        List<Short> data = new ArrayList<>(list);
        float step = getResources().getDisplayMetrics().density;
        float center = top + height / 2f;
        for (int i = 0; i < data.size(); i++) {
            Short value = data.get(i);
            if (value == null) {
                continue;
            }
            // Scaled so Short.MAX_VALUE reaches half the band, with at least 1 px so silence still
            // shows; e.g. 16384 in a 200 px band gives about 50 px each way.
            float amplitude = Math.max(1f, Math.abs(value) * height / 2f / Short.MAX_VALUE);
            canvas.drawLine(i * step, center - amplitude, i * step, center + amplitude, mPaint);
        }
    }
}
