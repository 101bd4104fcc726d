/*
 * Shows one labelled setting. A ValueBar holds its level, a ColorBarView shows that level as a dot
 * and a TextView shows it as a number, and every change goes out through ValueChange. The inflated
 * layout must contain the ColorBarView and the two TextViews with the ids used below.
 */
package com.zalvetia.vcammini.activity.recording.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

/**
 * 图像参数进度条
 */
class DisplayParamBarView extends FrameLayout {
    private ColorBarView mColorBarView;
    private TextView mNum;
    private TextView mLabel;
    private ValueBar mValueBar;
    private ValueChange mCallback;

    public DisplayParamBarView(Context context, ValueChange callback, int type, int maxLevel, int minLevel, int levels, String text, boolean splitBar) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_display_param_bar_layout, this);
        mValueBar = new ValueBar(maxLevel, levels, minLevel, splitBar);
        mCallback = callback;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mColorBarView = (ColorBarView) findViewById(R.id.view_display_param_bar_solid_indicator);
        mColorBarView.setBackgroundType(type);
        mNum = (TextView) findViewById(R.id.view_display_param_bar_solid_indicator_num);
        mLabel = (TextView) findViewById(R.id.view_display_param_bar_label);
        mLabel.setText(text);

        setFocusable(true);
        setFocusableInTouchMode(true);
        init();
    }

    public DisplayParamBarView(Context context, ValueChange callback, int type, int maxLevel, int minLevel, int levels, int textRes, boolean splitBar) {
        // Resolves the label resource to text and delegates to the main constructor.
        this(context, callback, type, maxLevel, minLevel, levels, context.getString(textRes), splitBar);
    }

    //校准偏移量
    void init() {
        // Reads the stored value, then writes back whatever ValueBar holds after setValue, so the
        // owner and the bar agree before the dot is drawn.
        mValueBar.setValue(mCallback.getValue());
        mCallback.setValue(mValueBar.getValue());
        moveDot();
    }

    //进度条移动
    void moveDot() {
        // The dot offset is computed for a fixed width of 570 pixels, not the view's measured
        // width.
        mColorBarView.moveDot(mValueBar.calculateX(570));
        mNum.setText("" + mValueBar.getLevel());
    }

    public void increase() {
        mValueBar.increase();
        // Each step updates ValueBar first, then pushes the new value out, then redraws, so the
        // owner always holds the value the dot shows.
        mCallback.setValue(mValueBar.getValue());
        moveDot();
    }

    public void decrease() {
        mValueBar.decrease();
        mCallback.setValue(mValueBar.getValue());
        moveDot();
    }

    public interface ValueChange {
        void setValue(int value);

        int getValue();
    }

}
