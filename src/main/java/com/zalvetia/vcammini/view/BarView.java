/*
 * Draws a horizontal progress bar. The whole view is painted in the dark colour, then a yellow
 * rectangle is drawn from the left edge over the given fraction of the width. setPercentage stores
 * the fraction and asks for a redraw, and onDraw rebuilds the rectangle from the current canvas
 * size on every pass.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalvetia.vcammini.R;

public class BarView extends View {
    private Paint colorPaint, nonColorPaint;
    private Rect colorArea;
    /**
     * A fraction in 0.0 to 1.0, not a 0 to 100 value, because onDraw multiplies the width by it.
     */
    private double percentage = 0.5;
    
    public BarView(Context context) {
        super(context);
        init();
    }
    
    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public BarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public BarView setPercentage(double precent) {
        this.percentage = precent;
        // postInvalidate schedules the redraw and may be called from a non-UI thread; the method
        // returns this so calls can be chained.
        this.postInvalidate();
        return this;
    }
    
    protected void init() {
        colorPaint = new Paint();
        colorPaint.setColor(getResources().getColor(R.color.pure_yellow));
        colorPaint.setStyle(Paint.Style.FILL);
        
        nonColorPaint = new Paint();
        nonColorPaint.setColor(getResources().getColor(R.color.almost_almost_dark));
        nonColorPaint.setStyle(Paint.Style.FILL);
        
        colorArea = new Rect(0, 0, getWidth(), getHeight());
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), nonColorPaint);
        // The filled width is truncated to an int, e.g. a 200-pixel canvas at 0.25 gives a yellow
        // rectangle 50 pixels wide.
        colorArea.set(0, 0, (int)(canvas.getWidth() * percentage), canvas.getHeight());
        
        canvas.drawRect(colorArea, colorPaint);
    }
}
