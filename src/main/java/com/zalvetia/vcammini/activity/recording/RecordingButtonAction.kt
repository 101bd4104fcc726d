/*
 * Lists the three outcomes a press of the record button can have: stop, start or nothing.
 */
package com.zalvetia.vcammini.activity.recording

internal enum class RecordingButtonAction {
    STOP,
    START,
    IGNORE
}
