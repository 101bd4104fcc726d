/*
 * Keeps a list of text pages, stored through MachineState, and draws the current page as an
 * overlay on the GL renderer. Editing calls change pagesCache at pageIdx, set mIsDirty and call
 * play. play installs a canvas drawer that wraps and paints the text. savePages writes the list
 * back only when it is dirty. pageIdx may equal the page count, which means a blank page after the
 * last one; the next append turns it into a real page.
 */
package com.zalvetia.vcammini.libstream;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer;
import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.system.CameraChip;
import com.zalvetia.vcammini.system.MachineState;

import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;

public class TextOverlay {
    private static final String TAG = "TextOverlay";
    private static final boolean DEBUG = false;

    private GLSurfaceRenderer mRender;
    /**
     * Replaced by the list loaded from MachineState in init, so edits go to that list and are
     * written back by savePages.
     */
    private List<String> pagesCache = new LinkedList<String>();

    /**
     * Ranges from 0 to pagesCache.size() inclusive; the upper value selects the blank page after
     * the last one.
     */
    private int pageIdx = 0;
    private boolean mIsDirty = false;

    private String currentOsdContent = "";

    /**
     * Written by the drawer when a line would start below the text area, and read by append to
     * refuse further letters.
     */
    boolean mReachBottom = false;

    boolean isHide = false;

    private final Paint paint = new Paint();

    private final Paint mBgPaint;

    public TextOverlay(GLSurfaceRenderer render) {
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setDither(false);

        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setDither(false);

        setRender(render);
    }

    /**
     * Reloads pages and index from MachineState on every call, so edits not yet written by
     * savePages are replaced.
     */
    public void setRender(GLSurfaceRenderer render) {
        mRender = render;
        init();
    }

    private void changeColorProperty(){
        // The first colour of the pair is used for text and the second for the background box
        // behind each line.
        Pair<Integer, Integer> colors = MachineState.getInstance().getOsdState().getJavaColors(OsdState.Type.Text);
        paint.setColor(colors.getFirst());
        mBgPaint.setColor(colors.getSecond());
    }

    public synchronized void changeColor() {
        MachineState _ms = MachineState.getInstance();

        changeColorProperty();
        if(!_ms.isTextOverlayHide()) {
            play(getCurrentPageTxt());
        }
    }

    private String getCurrentPageTxt() {
        // Out-of-range indexes, including the blank page at size(), read as empty text.
        if(pagesCache.size()>0 && pageIdx >=0 && pageIdx < pagesCache.size()) {
            return pagesCache.get(pageIdx);
        } else {
            return "";
        }
    }

    private synchronized void init() {
        pageIdx = MachineState.getInstance().loadCurrentPageIdx();
        pagesCache = MachineState.getInstance().loadPages();
    }

    public synchronized int getCurrentPageIdx() {
        return pageIdx;
    }

    /**
     * Only steps of -1 or 1 are accepted; any other value leaves the page and visibility
     * unchanged.
     */
    public synchronized void pagging(int adj) {
        if(adj != -1 && adj != 1) return;

        MachineState.getInstance().setTextoverlayHide(false);

        pageIdx += adj;
        // The wrap includes the blank page: with 3 pages, index 3 plus 1 wraps to 0, and index 0
        // minus 1 wraps to 3.
        if(pageIdx > pagesCache.size()) {
            pageIdx = 0;
        } else if(pageIdx < 0) {
            pageIdx = pagesCache.size();
        }
        storePageIdx();

        play(getCurrentPageTxt());
    }

    private void storePageIdx() {
        MachineState.getInstance().saveCurrentPageIdx(pageIdx);
    }

    public int getTotalPage(){
        return pagesCache.size();
    }

    /**
     * True on the blank page after the last one, or when no pages exist.
     */
    public boolean onLastNewPage() {
        return getTotalPage() == 0
                || pageIdx >= pagesCache.size();
    }

    public boolean noOnscreenText() {
        String txt = getCurrentPageTxt();
        return txt == null || txt.isEmpty();
    }

    public synchronized void updateSize() {
        Vars.CAMERA_MODE mode = CameraChip.getInstance().getCameraModeCached();
        // All three branches set 25, so the camera mode does not change the text size.
        if(mode == Vars.CAMERA_MODE.HD_NTSC ||
                mode == Vars.CAMERA_MODE.HD_PAL) {
            paint.setTextSize(25f);
        } else if(mode == Vars.CAMERA_MODE.SD_PAL) {
            paint.setTextSize(25f);
        } else {
            paint.setTextSize(25f);

        }
    }

    public void textOverlayInfo(String local) {
        changeColorProperty();
        // Empty input deletes the current page. Other input replaces the page text, draws it and
        // writes the pages at once.
        if(local.isEmpty()){
            deletePage();
        }else{
            append(local,true);
            mIsDirty = true;
            play(local);
            savePages();
        }
    }

    /**
     * Un-hides the overlay only when MachineState marks it hidden, so the notification is sent
     * only on a real change.
     */
    private void syncOsdVisibility() {
        MachineState _ms = MachineState.getInstance();

        if(_ms.isTextOverlayHide()){
            _ms.setTextoverlayHide(false);
            _ms.notifyTrack(39);
        }
    }

    public synchronized void deletePage() {
        if(pagesCache.size()>0
                && pageIdx >=0
                && pageIdx<pagesCache.size()) {
            pagesCache.remove(pageIdx);
            mIsDirty = true;

            // The page after the removed one moves into pageIdx. If the last page was removed, the
            // index steps back: with 3 pages at index 2, removal leaves 2 pages and index 1.
            // Removing the only page gives -1, which is clamped to 0.
            if(pageIdx == pagesCache.size()) {
                pageIdx = pagesCache.size()-1;
                if(pageIdx < 0) {
                    pageIdx = 0;
                }
                storePageIdx();
            }
        }

        play(getCurrentPageTxt());
        savePages();
        syncOsdVisibility();
    }

    public synchronized void savePages() {
        // Skips the write when nothing changed since the last save.
        if(mIsDirty) {
            Log.d(TAG, "savePages");
            MachineState.getInstance().savePages(pagesCache);
            mIsDirty = false;
        }
    }

    public String getCurrOsdContent() {
        return currentOsdContent;
    }

    synchronized void play(String _local) {
        if(mRender == null) {
            return;
        }

        // Non-empty text gets a trailing cursor character
        final String local = _local.length() > 0 ? _local + "_" : "";

        // The lambda runs later on the renderer with its own canvas. It reads paint, mBgPaint and
        // local as they are at draw time.
        mRender.setOsdDrawer(3, (canvas) -> {
            final int canvasWidth = canvas.getWidth();
            final int canvasHeight = canvas.getHeight();
            Rect area = new Rect();
            area.left = 0;
            // This equals canvasHeight, so the text area is a square as wide as the canvas is
            // tall.
            area.right = canvasWidth - (canvasWidth - canvasHeight);
            area.top = 0;
            area.bottom = canvasHeight * 5 / 8;

            int line_space = (int) (paint.measureText("Exmaple") * 0.05);
            // For a 1920x1080 canvas, the area is 1080 wide and 675 tall, moved to left 420 and
            // top 135 + 18 + line_space.
            final int topMargin = canvasHeight * 1 / 8 + canvasHeight/60 + line_space;
            area.offsetTo((canvasWidth - canvasHeight)/2, topMargin);


            int drawLineY = area.top;
            Rect textBounds = new Rect();

            String[] lines = local.split("\n");

            for (String line1 : lines) {
                List<String> wrapedLine = this.wrapLine(line1.trim(), area.width());
                for (String line : wrapedLine) {
                    // A line holding only the cursor, or a blank line, is measured as "A", so its
                    // background row still gets a text height.
                    if("_".equals(line.trim())) {
                        paint.getTextBounds("A", 0, 1, textBounds);
                    } else if(line.trim().isEmpty()) {
                        paint.getTextBounds("A", 0, 1, textBounds);
                    } else {
                        paint.getTextBounds(line, 0, line.length(), textBounds);
                    }
                    textBounds.offsetTo(area.left, drawLineY);
                    // Drawing stops at the first row whose top is past the area's bottom edge;
                    // mReachBottom keeps the result until the next draw.
                    if (drawLineY > area.bottom) {
                        mReachBottom = true;
                        return;
                    } else {
                        mReachBottom = false;
                    }

                    Rect bgRect = OSD.drawText(canvas, line, textBounds, mBgPaint, paint);
                    drawLineY += bgRect.height() +line_space;
                }
            }
        });


        // Stores the text without the trailing cursor.
        currentOsdContent = _local;
        MachineState.getInstance().notifyTrack(62);
        MachineState.getInstance().notifyTrack(39);
    }

    /**
     * Grows a prefix one character at a time. The first prefix wider than widthBownd is cut one
     * character earlier, and the rest is wrapped recursively. The i > 1 check puts at least one
     * character on each row, even when that character alone is too wide. An empty line yields one
     * empty row.
     */
    private List<String> wrapLine(String line, int widthBownd) {
        for (int i = 1; i <= line.length(); i++) {
            String newLine = line.substring(0, i);
            if(i > 1 && paint.measureText(newLine) > widthBownd) {
                List<String> rs = wrapLine(line.substring(i - 1), widthBownd);
                rs.add(0, line.substring(0, i - 1));
                return rs;
            }
        }
        LinkedList<String> oneLine = new LinkedList<String>();
        oneLine.add(line);
        return oneLine;
    }

    public synchronized void append(String letter, boolean erase) {
        if(mReachBottom && !erase) {
            return;
        }

        // With erase set, the letter replaces the page text and the bottom check above is skipped.
        String newContent = (erase ? "" : getCurrentPageTxt()) + letter;

        if(newContent.length() >0 && pageIdx >= 0) {
            // On the blank page at size(), the text becomes a new page at the end, which is the
            // same index.
            if(pagesCache.size() <= pageIdx) {
                pagesCache.add(newContent);
            } else {
                pagesCache.set(pageIdx, newContent);
            }
            mIsDirty = true;
        }

        play(newContent);
        syncOsdVisibility();
    }

    public synchronized void delete() {
        MachineState ms = MachineState.getInstance();

        if(ms.isTextOverlayHide()) {
            ms.setTextoverlayHide(false);
            ms.notifyTrack(39);
        }

        // On the blank page or an empty page there is nothing to remove, so the method returns
        // after un-hiding.
        String content = getCurrentPageTxt();
        if(content.length()==0) {
            return;
        }
        content = content.substring(0, content.length()-1);
        // Marks the pages dirty but does not save them; the next savePages call writes them.
        if(pageIdx >=0 && pagesCache.size()>pageIdx) {
            pagesCache.set(pageIdx, content);
            play(content);
            mIsDirty = true;
        }
    }

    public synchronized void newLine(boolean pysicalKeyboard, boolean needSave) {
        // The line break goes through append as an ordinary letter, so it is refused once the text
        // has reached the bottom.
        append("\n", false);

        syncOsdVisibility();
    }

    public synchronized void close() {
    }

    public boolean isOSDHide() {
        return isHide;
    }

    /**
     * Hiding draws an empty string and leaves the stored pages untouched, so showing again redraws
     * the current page.
     */
    public synchronized void triggerHide(boolean hide) {
        isHide = hide;
        MachineState _ms = MachineState.getInstance();
        if(hide != _ms.isTextOverlayHide()) {
            _ms.setTextoverlayHide(hide);
        }

        _ms.notifyTrack(39);

        if(hide) {
            play("");
        } else {
            play(getCurrentPageTxt());
        }
    }

    public void removeOsdDriverData() {
    }

    public interface NativeInterface{
        void textOverlayGrid(int lineLength, int lineMaxCount, int letterFront, int letterBack);

        void textOverlayClear();

        void textOverlayAppend(int line, int column, int textCount, int length, byte[] str);

        void textOverlayDeleteLastCharacter();

        void textOverlaySetCursorData(int length, int count, byte[] data);

        void textOverlaySetCursorPosi(int line, int column);

    }
}
