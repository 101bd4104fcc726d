/*
 * Draws how a drive is shared as a pie: a slice for videos, a slice for pictures and the rest of
 * the disc for everything else and free space. setPercentage stores the two shares and asks for a
 * redraw; onDraw fits the largest centred circle into the view on every pass.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvetia.vcammini.R;

public class PieView extends View {
    private Paint videoPaint, picturePaint, restPaint;
    private RectF oval;
    /**
     * Fractions in 0.0 to 1.0 of the whole drive, not 0 to 100 values.
     */
    private float videoPercentage = 0f;
    private float picturePercentage = 0f;

    public PieView(Context context) {
        super(context);
        init();
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setPercentage(float video, float picture) {
        videoPercentage = video;
        picturePercentage = picture;
        this.postInvalidate();
    }

    protected void init() {
        videoPaint = newPaint(R.color.pure_yellow);
        picturePaint = newPaint(R.color.white);
        restPaint = newPaint(R.color.almost_almost_dark);
        oval = new RectF();
    }

    private Paint newPaint(int colorRes) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(getResources().getColor(colorRes));
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);

        canvas.drawOval(oval, restPaint);
        // Slices start at twelve o'clock and run clockwise: videos first, then pictures. For
        // example, 0.25 and 0.1 give a 90-degree video slice and a 36-degree picture slice.
        float videoSweep = 360f * videoPercentage;
        float pictureSweep = 360f * picturePercentage;
        canvas.drawArc(oval, -90f, videoSweep, true, videoPaint);
        canvas.drawArc(oval, -90f + videoSweep, pictureSweep, true, picturePaint);
    }
}
