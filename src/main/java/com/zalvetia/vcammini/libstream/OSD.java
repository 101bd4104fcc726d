/*
 * Draws the date, distance and time overlay onto a GLSurfaceRenderer canvas, taking formats,
 * units, position, enabled fields and colors from MachineState. setContent builds the strings and
 * registers a drawer in the renderer's slot 2. The renderer later calls that drawer with a canvas,
 * and it lays the three fields out in a band at the top or bottom. The text and background paints
 * are shared fields, so color and size changes apply to the next draw.
 */
package com.zalvetia.vcammini.libstream;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer;
import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.system.CameraChip;
import com.zalvetia.vcammini.system.MachineState;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Pair;

public class OSD {

    final MachineState mMachineState = MachineState.getInstance();
    /**
     * Two decimals with thousands grouping; for example, 12345.6 formats as 12,345.60.
     */
    final DecimalFormat df2 = new DecimalFormat("#,###,###,##0.00");

    GLSurfaceRenderer mRender = null;

    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private int osdMargin = 4;

    private Typeface typeFace;

    private Paint mPaint = new Paint(), mBgPaint = new Paint();

    /**
     * The paints are initialised before setRender, which applies the OSD colors to them. Without a
     * renderer, nothing is drawn until setRender is called.
     */
    public OSD(GLSurfaceRenderer render) {
        initPaint(mPaint);
        initPaint(mBgPaint);
        if (render != null) {
            setRender(render);
        }
    }

    public void setRender(GLSurfaceRenderer render) {
        mRender = render;
        Pair<Integer, Integer> colors = mMachineState.getOsdState().getJavaColors(OsdState.Type.DateDistance);
        mPaint.setColor(colors.getFirst());
        mBgPaint.setColor(colors.getSecond());
    }

    /**
     * A null date means the current time. The distance from MachineState is divided by 100: 1250
     * gives "12.50 M", or in feet 3.28 × 12.5 = 41, giving "41.00 F".
     */
    public void setContent(Date datetime) {
        SimpleDateFormat formaterTime  = new SimpleDateFormat(mMachineState.getTimeFormat(), Locale.US);
        SimpleDateFormat formaterDate  = new SimpleDateFormat(mMachineState.getDateFormat(), Locale.US);
        if (datetime == null) {
            datetime = new Date();
        }
        double distance = mMachineState.getDistance()/100.0;
        String distanceStr;

        if (mMachineState.isMeter()) {
            distanceStr = df2.format(distance) + " M";
        } else {
            distanceStr = df2.format(3.28 * distance) + " F";
        }

        setContent(formaterTime.format(datetime), formaterDate.format(datetime), distanceStr);
    }

    public synchronized void setContent(String time, String date, String distance) {
        mMachineState.setTimeDistanceDate(new String[]{time, date, distance});
        // Nothing happens until MachineState has an OSD state.
        if (mMachineState.getOsdState()==null) return;

        changePaint(CameraChip.getInstance().getCameraModeCached(), mMachineState.getOsdState().osdColorNeedsToChange());

        drawText(time, date, distance);

    }

    private void drawText(String time, String date, String distance) {
        // Without a renderer the strings are dropped. They are kept only when a drawer is
        // registered below.
        if (mRender==null) return;

        changePaint(CameraChip.getInstance().getCameraModeCached(), mMachineState.getOsdState().osdColorNeedsToChange());

        // The lambda keeps these strings, but it reads the paints, position and field switches
        // from shared state each time it draws.
        mRender.setOsdDrawer(2, canvas -> {

            int screenWidth = canvas.getWidth();
            int screenHeight = canvas.getHeight();
            Rect bgBounds = new Rect();
            // The band is as wide as the canvas is tall, one eighth as high, and centered
            // horizontally. For example, a 1920×1080 canvas gives a 1080×135 band starting at x
            // 420.
            bgBounds.set(0, 0, screenHeight, screenHeight / 8);
            bgBounds.offsetTo((screenWidth - screenHeight) / 2, 0);

            // pos is an ordinal of OsdState.Position, and a value outside its range throws. NONE
            // draws nothing.
            int pos = mMachineState.getOSDPos();
            OsdState.Position posi = OsdState.Position.values()[pos];
            if (OsdState.Position.NONE == posi) return;
            if (OsdState.Position.BOTTOM == posi) {
                // For bottom placement, the band's top moves to 1080 - 270 = 810 in the example,
                // leaving one band height of space below it.
                bgBounds.offset(0, screenHeight - bgBounds.height() * 2);
            } else {
                // top default
            }

            // One rect is reused for all three fields, and getTextBounds overwrites it each time.
            // The date is left-aligned, the distance centered and the time right-aligned, all with
            // their bottoms on the band's bottom edge.
            Rect textBounds = new Rect();

            if (!mMachineState.isOSDDisabled(OsdState.Field.Date)) {
                mPaint.getTextBounds(date, 0, date.length(), textBounds);
                textBounds.offsetTo(bgBounds.left, bgBounds.top + bgBounds.height() - textBounds.height());
                drawText(canvas, date, textBounds, mBgPaint, mPaint);
            }

            if (!mMachineState.isOSDDisabled(OsdState.Field.Distance)) {
                mPaint.getTextBounds(distance, 0, distance.length(), textBounds);
                textBounds.offsetTo(bgBounds.centerX() - textBounds.width() / 2, bgBounds.top + bgBounds.height() - textBounds.height());
                drawText(canvas, distance, textBounds, mBgPaint, mPaint);
            }
            if (!mMachineState.isOSDDisabled(OsdState.Field.Time)) {
                mPaint.getTextBounds(time, 0, time.length(), textBounds);
                textBounds.offsetTo(bgBounds.right - textBounds.width(), bgBounds.top + bgBounds.height() - textBounds.height());
                drawText(canvas, time, textBounds, mBgPaint, mPaint);
            }

        });
    }

    public static Rect drawText(Canvas canvas, String txt, Rect bounds, Paint bgPaint, Paint forePaint) {
        // The background is the text rect widened by a quarter of its height on each side and is
        // skipped for blank text. The text is drawn with bounds.bottom as its baseline.
        Rect bg = applyPadding(bounds, bounds.height() / 4);
        if (!txt.trim().isEmpty()) {
            canvas.drawRect(bg.left, bg.top, bg.right, bg.bottom, bgPaint);
        }
        canvas.drawText(txt, bounds.left, bounds.bottom, forePaint);
        return bg;
    }

    public static Rect applyPadding(Rect rect, int padding) {
        Rect rs =  new Rect();
        rs.set(rect.left - padding, rect.top - padding, rect.right + padding, rect.bottom + padding);
        return rs;
    }

    private void initPaint(Paint paint) {
        paint.setAntiAlias(true);//去除边缘锯齿
        paint.setDither(true); //防抖动
        paint.setLetterSpacing(0.1f);
        paint.setLinearText(true); //设置文本应该是线性的
    }

    /**
     * The text size is set to 23 on every call. Colors are reloaded only when the OSD state
     * reports a change, and fontMetrics is refreshed to match.
     */
    private void changePaint(Vars.CAMERA_MODE mode, boolean changeColor) {
        if (mMachineState.getOsdState()==null) return;

        mPaint.setTextSize(23f);
        if (changeColor) {
            Pair<Integer, Integer> colors = mMachineState.getOsdState().getJavaColors(OsdState.Type.DateDistance);
            mPaint.setColor(colors.getFirst());
            mBgPaint.setColor(colors.getSecond());
        }
        mPaint.getFontMetrics(fontMetrics);
    }

}
