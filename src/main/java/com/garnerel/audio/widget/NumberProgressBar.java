/*
 * A one-line progress bar drawn in code: a green reached bar, then the progress number, then a
 * grey unreached bar. The number moves along as progress grows. setMax and setProgress store the
 * value and redraw.
 */
package com.garnerel.audio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 带数字的进度条: 已达部分、当前数值、未达部分依次画在一行上
 */
public class NumberProgressBar extends View {

    private int mMax = 100;
    private int mProgress;
    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mReachedPaint.setColor(0xFF4CAF50);
        mUnreachedPaint.setColor(0xFFCCCCCC);
        mTextPaint.setColor(0xFF4CAF50);
        mTextPaint.setTextSize(14 * mDensity);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one line of text plus vertical padding, unless the parent fixes the height.
        int height = (int) (mTextPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = String.valueOf(mProgress);
        float textWidth = mTextPaint.measureText(text);
        float gap = 4 * mDensity;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float barHalf = mDensity;
        // The bars share the width left after the text and two gaps. The fraction is capped at 1
        // and is 0 when max is 0 or less. e.g. width 300, text 20 px, gaps 4 px leave 272 px;
        // progress 50 of 100 ends the bar at 136.
        float reachedEnd = left + (right - left - textWidth - 2 * gap) * (mMax > 0 ? Math.min(1f, (float) mProgress / mMax) : 0f);
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - barHalf, reachedEnd, centerY + barHalf, mReachedPaint);
        }
        float textStart = reachedEnd + gap;
        // Shifting by half of ascent plus descent centres the glyphs vertically on the bar.
        canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        float unreachedStart = textStart + textWidth + gap;
        // At full progress unreachedStart lands exactly on right, so no grey bar is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - barHalf, right, centerY + barHalf, mUnreachedPaint);
        }
    }
}
