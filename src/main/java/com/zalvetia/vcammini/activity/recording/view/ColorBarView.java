/*
 * Draws a bar whose background drawable is picked by a type code, with a round slider dot on top.
 * Its owner sets the dot's x offset in pixels through moveDot, which redraws the view. onDraw
 * paints the dot yellow while this view has focus and white otherwise.
 */
package com.zalvetia.vcammini.activity.recording.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalvetia.vcammini.R;

class ColorBarView extends View {

    private Paint mDotPaint;
    private int mDotColor;
    /**
     * Type 1 is used when no attribute or type is supplied.
     */
    private int mType = 1;
    private int dotX;

    public ColorBarView(Context context) {
        super(context);
        init(context, null, 1);
    }

    public ColorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 1);
    }

    public ColorBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        dotX = 0;

        if (attrs != null) {
            // The cusType attribute is read from the DisplayParamBarView styleable as an integer.
            // The constructors without defStyle pass 1 as the default style attribute.
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DisplayParamBarView, defStyle, 0);
            mType = typedArray.getInt(R.styleable.DisplayParamBarView_cusType, 1);
            setBackgroundType(mType);
            typedArray.recycle();
        }

        mDotPaint = new Paint();
        mDotPaint.setColor(Color.WHITE);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    //set bar background
    public void setBackgroundType(int type) {
        mType = type;
        // Types 3 to 6 share one drawable, and any code outside 1 to 6 falls back to the type 1
        // drawable.
        switch (mType) {
            case 1:
                setBackgroundResource(R.drawable.bg_display_bar_cls);
                break;
            case 2:
                setBackgroundResource(R.drawable.bg_display_bar_gr);
                break;
            case 3:
                setBackgroundResource(R.drawable.bg_display_bar_bw);
                break;
            case 4:
                setBackgroundResource(R.drawable.bg_display_bar_bw);
                break;
            case 5:
                setBackgroundResource(R.drawable.bg_display_bar_bw);
                break;
            case 6:
                setBackgroundResource(R.drawable.bg_display_bar_bw);
                break;
            default:
                setBackgroundResource(R.drawable.bg_display_bar_cls);
                break;
        }
    }

    //set slider position
    protected void moveDot(int x) {
        dotX = x;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //slider color
        mDotColor = isFocused() ? getResources().getColor(R.color.pure_yellow) : Color.WHITE;
        mDotPaint.setColor(mDotColor);

        // The radius is half the height and the center sits at dotX, vertically centered. The
        // dot's diameter therefore equals the bar height, and at dotX 0 half of it falls left of
        // the view.
        canvas.drawCircle(dotX, canvas.getHeight() / 2, canvas.getHeight() / 2, mDotPaint);
    }

}
