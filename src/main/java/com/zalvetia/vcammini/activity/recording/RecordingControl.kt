/*
 * Chooses the record-button outcome: stop while recording or starting, otherwise start if canStart
 * agrees, else ignore. canStart is called only when not already recording or starting.
 */
package com.zalvetia.vcammini.activity.recording

internal fun recordingButtonAction(
    recordingOrStarting: Boolean,
    canStart: () -> Boolean
): RecordingButtonAction {
    return when {
        recordingOrStarting -> RecordingButtonAction.STOP
        canStart() -> RecordingButtonAction.START
        else -> RecordingButtonAction.IGNORE
    }
}
