/*
 * Appends timestamped lines to up to two daily text files, one on USB storage and one on the SD
 * card. Their streams are reopened or closed when update receives notification 61 or 54. Info
 * lines are flushed after more than 100 unflushed lines, while error lines flush at once. All
 * stream access happens inside synchronized methods of the object.
 */
package com.zalvetia.vcammini.system

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer

object Logger : Observer {
    const val TAG: String = "Logger"
    private val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private var usbPrintStream: PrintStream? = null
    private var sdcardPrintStream: PrintStream? = null
    /**
     * Counts lines written since the last flush. It grows only while at least one stream is open,
     * and flush resets it.
     */
    private var needFlushLines = 0


    enum class Code {
        MCU_INIT, MCU_RESET, MCU_RESET_BOOTLOADER, MCU_CONNECT,
        MCU_CLOSE, MCU_FLASH, MCU_USB_ERROR, MCU_HEARTBEAT,
        MCU_KEYPRESS, MCU_SCREEN, MCU_VERSION, MENU_RECORD_SCREEN, KEYPRESS_RECORD_SCREEN,
        RECORD_START, RECORD_PAUSE, RECORD_RESUME, RECORD_END,
        STATE_CHANGE, SET_STATE, VIDEO, WIFI, LOGCAT,
    }

    fun logE(code: Code) {
        logE(code, null, null)
    }

    fun logI(code: Code) {
        logI(code, "")
    }

    @Synchronized
    fun logI(code: Code, mess: String) {
        // dateTimeFormat is a SimpleDateFormat, which is not thread-safe, and it is used only
        // inside these synchronized methods.
        val logMess = "${dateTimeFormat.format(Date())} ${code.name} $mess"
        val printStreams = arrayOf(usbPrintStream, sdcardPrintStream)
        // Each stream is written inside its own try, so a failure on one still lets the other
        // receive the line.
        for (printStream in printStreams) {
            try {
                printStream?.println(logMess)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (printStreams.filterNotNull().isNotEmpty()) {
            needFlushLines++
            if (needFlushLines > 100) {
                flush()
            }
        }
    }

    @Synchronized
    fun logE(code: Code, mess: String?, e: Exception?) {
        val logMess = "${dateTimeFormat.format(Date())} ${code.name} ${mess ?: ""} ${e?.message ?: ""}"
        val printStreams = arrayOf(usbPrintStream, sdcardPrintStream)
        for (printStream in printStreams) {
            if (printStream != null) {
                try {
                    printStream.println(logMess)
                    e?.printStackTrace(printStream)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
        // The increment makes needFlushLines positive, and flush does nothing unless it is.
        if (printStreams.filterNotNull().isNotEmpty()) needFlushLines++

        flush()
    }

    @Synchronized
    fun flush() {
        if (needFlushLines > 0) {
            try {
                arrayOf(usbPrintStream, sdcardPrintStream).forEach {
                    it?.flush()
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            } finally {
                // The count is reset in finally, so a failed flush does not leave it above zero.
                needFlushLines = 0
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @Synchronized
    override fun update(observable: Observable?, o: Any?) {
        if (o == null) return
        when (o) {
            61 -> {
                // The old stream is closed and nulled first, so if reopening throws, this target
                // stops logging instead of keeping a closed stream.
                sdcardPrintStream?.close(); sdcardPrintStream = null
                sdcardPrintStream = if (SDDriver.getInstance().isMounted()) prepareLogFiles(MachineState.getPlatformDepts().sdcardRootPath) else null
            }

            54 -> {
                usbPrintStream?.close(); usbPrintStream = null
                usbPrintStream = if (USBDriver.getInstance().isMounted()) prepareLogFiles(MachineState.getPlatformDepts().usbRootPath) else null
            }

            else -> {}
        }
    }

    private fun prepareLogFiles(rootPath: String): PrintStream? {
        val logFolder = File(rootPath, "syslogs")
        // A syslogs path that exists but is not a directory yields null. Otherwise the folder is
        // created if missing, and the file named by the current yyyy-MM-dd date is opened in
        // append mode, so reopening on the same day continues that file.
        if (!logFolder.exists() || logFolder.isDirectory) {
            if (logFolder.exists() || logFolder.mkdirs()) {
                if (logFolder.exists() && logFolder.isDirectory) {
                    val logFile = File(logFolder, "${dateFormat.format(Date())}.txt")
                    if (!logFile.exists()) {
                        logFile.createNewFile()
                    }
                    return PrintStream(FileOutputStream(logFile, true))
                }
            }
        }
        return null
    }
}
