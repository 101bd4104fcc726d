/*
 * Keeps OSD colour, position and enabled-field choices as indices in the machine state, and drives
 * a text overlay and a date OSD that share one renderer. Text edits, paging, deletions and colour
 * redraws are queued on a single-thread executor, so they run one at a time in submission order
 * while callers return at once. setColor stores an index, raises a pending-change flag and queues
 * a redraw; osdColorNeedsToChange reads the flag and clears it. getJavaColors turns the stored
 * indices into Android ARGB values through index-parallel arrays.
 */
package com.zalvetia.vcammini.system.states

import android.graphics.Color
import android.util.Log

import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer
import com.zalvetia.vcam.shared.states.OsdState
import com.zalvetia.vcammini.libstream.OSD
import com.zalvetia.vcammini.libstream.TextOverlay
import com.zalvetia.vcammini.system.MachineState

import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MXOsdState(val machine: MachineState,
                 val render: GLSurfaceRenderer?,
                 val eventNotifier: (Int) -> Unit) : OsdState {
    /**
     * A var because resetTextOverlay swaps in a fresh overlay; queued tasks read this field when
     * they run, not when they are queued.
     */
    @Volatile
    private var mTextOverLay: TextOverlay = TextOverlay(render)
    private var needToChangeOsdColor: Boolean = false
    /**
     * One worker thread with an unbounded queue, so overlay mutations never overlap and keep their
     * call order.
     */
    private val textOverlayColorChange : ExecutorService = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    fun triggerTextoverlayHide(hide: Boolean) { mTextOverLay.triggerHide(hide) }
    fun removeOsdDriverData() { mTextOverLay.removeOsdDriverData() }
    fun updateTextOverlayMode() = mTextOverLay.updateSize()
    fun isOsdHide() = mTextOverLay.isOSDHide()

    val osd = OSD(render)
    /**
     * Index-parallel with supportedColors and mOsdBgColors, so an index stored in the machine
     * selects matching entries in all three arrays.
     */
    val mOsdColors = intArrayOf(Color.WHITE, Color.BLACK , Color.YELLOW, Color.GREEN, Color.RED, Color.TRANSPARENT)
    // translucent background for each foreground color
    val mOsdBgColors = arrayOf(
        Color.argb(80, 0, 0, 0), // White
        Color.argb(80, 255, 255, 255), // Black
        Color.argb(80, 0, 0, 0), // Yellow
        Color.argb(80, 0, 0, 0), // Green
        Color.argb(80, 0, 0, 0), // Red
        Color.argb(80, 0, 0, 0), // Transparent
        ).toIntArray()

    /**
     * The order matters because setColor stores indexOf results; an unlisted colour yields -1.
     */
    val supportedColors = arrayOf(
        OsdState.Color.White,
        OsdState.Color.Black,
        OsdState.Color.Yellow,
        OsdState.Color.Green,
        OsdState.Color.Red,
        OsdState.Color.Transparent
    )

    fun getCurrentPageIdx() = mTextOverLay.getCurrentPageIdx()

    fun getTextoverlayTotalPage(): Int {
        var totalPage = -1
        if (mTextOverLay != null) {
            totalPage = mTextOverLay.totalPage
        }
        return totalPage
    }

    fun textOverlayNewLine(pysicalKeyboard: Boolean) {
        textOverlayColorChange.submit {
            mTextOverLay.newLine(pysicalKeyboard, true)
        }
    }

    fun textOverlayAppend(letter: Char, physicalKeyboard: Boolean) {
        // Unlike the other methods, this uses execute, so an exception surfaces on the worker
        // thread instead of being kept in a Future.
        textOverlayColorChange.execute {
            mTextOverLay.append(letter.toString(), false)
        }
    }

    fun textOverlayCanErase() : Boolean {
        Log.d(TAG, "onLastNewPage: " + mTextOverLay.onLastNewPage() + " noOnscreenText: " + mTextOverLay.noOnscreenText())
        // Erasing is refused only when both checks hold: on the last new page and with no onscreen
        // text.
        return !(mTextOverLay.onLastNewPage() && mTextOverLay.noOnscreenText())
    }

    fun textOverlayDelete() {
        textOverlayColorChange.submit {
            mTextOverLay.delete()
        }
    }

    fun textOverlayPagging(adj: Int) {
        textOverlayColorChange.submit{
            mTextOverLay.pagging(adj)
            // The notification runs on the worker thread, after paging has finished.
            eventNotifier(39)
        }
    }

    fun textOverlayDeletePage() {
        textOverlayColorChange.submit {
            mTextOverLay.deletePage()
        }
    }
    fun saveOSDPages() = mTextOverLay.savePages()

    fun resetTextOverlay() {
        // The old overlay is replaced first and then closed on the worker thread after the running
        // task, so tasks still queued will act on the new overlay.
        val oldOverlay = mTextOverLay
        mTextOverLay = TextOverlay(render)
        textOverlayColorChange.submit {
            oldOverlay.close()
        }
    }

    fun setRender(render: GLSurfaceRenderer) {
        mTextOverLay.setRender(render)
        osd.setRender(render)
        eventNotifier(39)
    }

    override fun applyOsdLabel(content: String) = mTextOverLay.textOverlayInfo(content)

    override fun getCurrOsdContent(): String {
        return mTextOverLay.getCurrOsdContent()
    }

    override fun addOsdlable(content: String) = Unit

    override fun deleteOsdlable(content: String) = Unit

    override fun editOsdlable(src: String, dest: String) = Unit

    override fun getOsdLabelsContent(content: Array<String>, count: IntArray) : Int {
        return 0
    }

    override fun resetOsdLabel() = Unit

    override fun setColor(type: OsdState.Type, color: OsdState.Color, foreground: Boolean) {
        // DateDistance has no background colour, so such requests are ignored.
        if (!foreground && type == OsdState.Type.DateDistance) return
        if (!foreground) { // bg color
            val idx = supportedColors.indexOf(color)
            // An unchanged index returns early, with no redraw and no track notice; for example,
            // Yellow when the stored background is already 2.
            if (machine.getTextBgColorIdx() == idx) return
            machine.setTextBgColorIdx(idx)
        } else {
            when (type) {
                OsdState.Type.DateDistance ->
                    if (machine.getOSDColorIdx() == supportedColors.indexOf(color)) return else machine.setOSDColorIdx(supportedColors.indexOf(color))

                OsdState.Type.Text ->
                    if (machine.getTextColorIdx() == supportedColors.indexOf(color)) return else machine.setTextColorIdx(supportedColors.indexOf(color))

                else -> Unit
            }
        }
        // Also reached for a foreground type other than DateDistance or Text, which changes
        // nothing but still redraws.
        needToChangeOsdColor = true
        renderOSD()
        machine.notifyTrack(18)
    }

    fun renderOSD() {
        // Queued behind any pending text edits, so the colour change applies to the overlay as it
        // stands after them.
        textOverlayColorChange.submit {
            mTextOverLay.changeColor()
            osd.setContent(Date())
        }
    }

    fun moveToNextColor() {
        // -1 means no background, so getColor returns null and getJavaColors falls back to the
        // translucent background.
        machine.setTextBgColorIdx(-1)
        // Modulo 5 cycles through White to Red and skips Transparent: Red (4) wraps to White (0),
        // and Transparent (5) becomes Black (1).
        val nextIdx = (machine.getOSDColorIdx() + 1) % (mOsdColors.size - 1)
        setColor(OsdState.Type.DateDistance, supportedColors[nextIdx], true)
        setColor(OsdState.Type.Text, supportedColors[nextIdx],true)
    }

    override fun isEnabled(field: OsdState.Field): Boolean = !machine.isOSDDisabled(field)
    override fun setEnabled(field: OsdState.Field, enable: Boolean) = machine.setOSDDisabled(field, !enable)

    override fun getColor(type: OsdState.Type, foreground: Boolean): OsdState.Color? {
        if (!foreground) { // bg color
            // A negative index means no background was chosen; the modulo maps larger indices back
            // into range, so 7 becomes Black.
            return if (machine.getTextBgColorIdx() >= 0) {
                supportedColors[machine.getTextBgColorIdx() % supportedColors.size]
            } else null
        }
        return if (type == OsdState.Type.DateDistance) {
            supportedColors[machine.getOSDColorIdx() % supportedColors.size]
        } else {
            supportedColors[machine.getTextColorIdx() % supportedColors.size]
        }
    }

    /**
     * Returns (foreground, background) ARGB. Text in Yellow on Black gives (YELLOW, BLACK); Yellow
     * with no background, or any DateDistance colour, gets the translucent mOsdBgColors entry for
     * index 2.
     */
    fun getJavaColors(type: OsdState.Type) : Pair<Int, Int> {
        val colorFg = getColor(type, true)
        val indexFg = colorFg?.let {
            supportedColors.indexOf(it)
        } ?: 0
        val colorBg = getColor(type, false)
        val indexBg = colorBg?.let {
            supportedColors.indexOf(it)
        } ?: indexFg
        return Pair(
            mOsdColors[indexFg],
            if (indexFg == indexBg || type == OsdState.Type.DateDistance) mOsdBgColors[indexFg] else mOsdColors[indexBg]
        )
    }

    /**
     * For getPosition to read these values back, the enum's ordinals must be TOP 0, BOTTOM 1 and
     * NONE 2.
     */
    override fun setPosition(position: OsdState.Position) {
        when (position) {
            OsdState.Position.TOP -> machine.setOSDPos(0)
            OsdState.Position.BOTTOM -> machine.setOSDPos(1)
            OsdState.Position.NONE -> machine.setOSDPos(2)
            else -> Unit
        }
    }

    override fun getPosition(): OsdState.Position {
        val pos: Int = machine.getOSDPos()
        // A stored value outside the enum's range throws ArrayIndexOutOfBoundsException.
        return OsdState.Position.values()[pos]
    }

    fun osdColorNeedsToChange(): Boolean {
        // Read-and-clear: after a change, the first call returns true and later calls return false
        // until setColor changes a colour again.
        val rs = needToChangeOsdColor
        needToChangeOsdColor = false
        return rs
    }

    companion object {
        const val TAG = "MachineState"
    }
}
