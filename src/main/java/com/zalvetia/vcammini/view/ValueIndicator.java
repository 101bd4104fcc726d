/*
 * Shows a level from 0 to a maximum as a row of small segments, filled yellow up to the value and
 * black after it, under an icon. initViews reads the segment count, then builds the icon and one
 * segment per level. setValueLevel repaints the whole row, and changeValue steps the value,
 * repaints only the segment that changed and restarts the fade timer. Any change is reported to a
 * callback.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvetia.vcammini.R;

public class ValueIndicator extends TouchView {
    private int mValue = 5;
    
    /**
     * Per instance, so each indicator inflated with attributes keeps its own segment count.
     */
    private int mLevelCount = 10;
    
    private LinearLayout mLinearLayout;
    private ImageView mImageView;
    private ValueChangedCallback mValueChangedCallback;
    
    public ValueIndicator(Context context) {
        super(context);
        initViews(context, null);
    }
    
    public ValueIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }
    
    public ValueIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }
    
    public synchronized void setValueLevel(int l) {
        // Only the upper bound is clamped here, and config clamps negatives before calling; e.g. l
        // = 3 with 10 segments paints segments 0 to 2 yellow and 3 to 9 black.
        if (l > mLevelCount) l = mLevelCount;
        mValue = l;
        
        for (int i = 0; i < l; i ++) {
            mLinearLayout.getChildAt(i).setBackgroundResource(R.color.dark_yellow);
        }
        
        for (int i = l; i < mLevelCount; i ++) {
            mLinearLayout.getChildAt(i).setBackgroundResource(R.color.black);
        }
    }
    
    public void increaseValue() {
        changeValue(1);
    }
    
    public void decreaseValue() {
        changeValue(-1);
    }
    
    public synchronized void changeValue(int adj) {
        // A non-zero step shows the indicator and restarts its hide timer.
        if (adj != 0)
            touch();
        mValue += adj;
        if (mValue > mLevelCount) mValue = mLevelCount;
        else if (mValue < 0) mValue = 0;
        // Only one segment is repainted, so this assumes steps of plus or minus 1; e.g. 5 + 1
        // gives 6 and paints segment 5 yellow, while 5 - 1 gives 4 and paints segment 4 black.
        if (adj > 0) {
            mLinearLayout.getChildAt(mValue - 1).setBackgroundResource(R.color.dark_yellow);
        } else if (adj < 0) {
            mLinearLayout.getChildAt(mValue).setBackgroundResource(R.color.black);
        }
        // The callback fires even for a zero step or when the value was already at a bound.
        if (mValueChangedCallback != null)
            mValueChangedCallback.valueChanged(mValue);
    }
    
    private void initViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValueIndicator);
            // The count must be known before the loop below builds the segments, and it defaults
            // to 10.
            mLevelCount = a.getInteger(R.styleable.ValueIndicator_levelNum, 10);
            a.recycle();
        }
        setBackgroundResource(R.drawable.bg_value_indicator);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        int imgHMrg = 28;
        int indHMrg = 15;
        flp.topMargin = imgHMrg;
        mImageView = new ImageView(getContext());
        mImageView.setLayoutParams(flp);
        addView(mImageView);
        
        mLinearLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        flp2.setMargins(indHMrg, 0, indHMrg, 20);
        mLinearLayout.setLayoutParams(flp2);
        addView(mLinearLayout);

        // Each segment is viewWidth / (mLevelCount + 1) - 1 pixels wide; e.g. a 120-pixel dimension
        // gives 110, and 110 / 11 - 1 = 9 pixels per segment.
        int viewWidth = (int)getResources().getDimension(R.dimen.value_indicator_width) - 10;
        for (int i = 0; i < mLevelCount; i ++) {
            FrameLayout sp = new FrameLayout(getContext());
            LinearLayout.LayoutParams flp3 = new LinearLayout.LayoutParams(
                    viewWidth / (mLevelCount + 1) - 1, 8);
            sp.setLayoutParams(flp3);
            if (i < mLevelCount - 1)
                flp3.setMargins(0, 0, 1, 0);
            // Initial colours follow the starting value of 5.
            sp.setBackgroundResource(i >= mValue ? R.color.black : R.color.dark_yellow);
            mLinearLayout.addView(sp);
        }
    }
    
    public void config(int imgBg, int initValue, FadeOutCallback postHide, ValueChangedCallback valueChanged) {
        if (initValue < 0) initValue = 0;
        ViewGroup.LayoutParams _lyp = getLayoutParams();
        setValueLevel(initValue);
        setLayoutParams(_lyp);
        mImageView.setImageResource(imgBg);
        mValueChangedCallback = valueChanged;
        // Passing the fade callback up installs the fade animation and the listener that hides the
        // view.
        super.config(postHide);
    }
    
    public static interface ValueChangedCallback {
        public void valueChanged(int l);
    }
}
