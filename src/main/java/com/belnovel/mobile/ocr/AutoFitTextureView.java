/*
 * Keeps the view's measured size at a width-to-height ratio chosen at run time. setAspectRatio
 * stores the two counts and asks for a new layout. onMeasure then fits the largest box of that
 * ratio inside the size the parent offers, and takes the full offer while no ratio is set.
 */
package com.belnovel.mobile.ocr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that measures itself to the aspect ratio set with setAspectRatio.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * A zero in either field means no ratio is set, so onMeasure uses the offered size unchanged.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the ratio of the two counts; a new layout pass applies it.
     */
    public void setAspectRatio(int width, int height) {
        // Zero passes this check, and it turns the ratio off again.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call runs first, and the setMeasuredDimension below replaces the size it
        // measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        } else {
            // Height is the limit. With 1920 x 1080 offered and a ratio of 4:3, 1080*4/3 = 1440
            // fits, so the view measures 1440 x 1080.
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
