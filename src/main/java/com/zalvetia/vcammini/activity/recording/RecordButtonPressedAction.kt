/*
 * Starts a recording from the first encoded frame. It joins the SPS and PPS, opens the activity's
 * AVI container sized for the current camera mode, and passes the frame to the muxer. Any failure
 * shows a message where one is known, clears the starting flag and sets the renderer's recording
 * state to whether StreamHub has clients. On success or failure, the frame handler that triggered
 * the start is removed, so this runs once per registration.
 */
package com.zalvetia.vcammini.activity.recording

import android.util.Log
import android.view.View

import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub
import com.zalvetia.vcammini.R
import com.zalvetia.vcammini.activity.Vars
import com.zalvetia.vcammini.filegene.IMediaContainer

import java.io.File

internal class RecordButtonPressedAction(
    private val sps: ByteArray,
    private val pps: ByteArray,
    private val activity: RecordActivity,
    private val roots: List<File>,
    private val backupRoot: File?,
    private val mode: Vars.CAMERA_MODE,
    private val data: ByteArray,
    private val timestamp: Long
) : () -> Unit {
    override fun invoke() {
        try {
            // SPS bytes come first, then PPS: with a 10-byte SPS and a 4-byte PPS, the result is
            // 14 bytes with the PPS starting at offset 10.
            val spsAndPps = ByteArray(sps.size + pps.size)
            sps.copyInto(spsAndPps)
            pps.copyInto(spsAndPps, sps.size)

            val container = activity.aviContainer
            container?.let {
                var width = 960
                // mode is the plain value checked at the button press; it is read when the action
                // runs. HD modes take Vars.getHdWidth() and the other modes use 960, while the
                // height is fixed at 720.
                when (mode) {
                    Vars.CAMERA_MODE.HD_PAL -> width = Vars.getHdWidth()
                    Vars.CAMERA_MODE.HD_NTSC -> width = Vars.getHdWidth()
                    Vars.CAMERA_MODE.SD_PAL -> width = 960
                    Vars.CAMERA_MODE.SD_NTSC -> width = 960
                    Vars.CAMERA_MODE.NONE -> width = 960
                }

                var fps: Int = when (mode) {
                    Vars.CAMERA_MODE.HD_PAL -> Vars.getEncodeFps(mode)
                    Vars.CAMERA_MODE.HD_NTSC -> Vars.getEncodeFps(mode)
                    Vars.CAMERA_MODE.SD_PAL -> Vars.getEncodeFps(mode)
                    Vars.CAMERA_MODE.SD_NTSC -> Vars.getEncodeFps(mode)
                    Vars.CAMERA_MODE.NONE -> Vars.getEncodeFps(mode)
                }

                container.init(roots[0], backupRoot, width, 720, fps, spsAndPps)
            }

            // After a 4-byte start code, byte 4 is the H.264 NAL header, and NAL type 5 in its low
            // five bits marks an IDR frame. Data shorter than five bytes throws here and ends in
            // the generic catch.
            val isKeyFrame = data[4].toInt() and 0x1f == 5
            if (isKeyFrame) {
                // Key frames get the SPS and PPS placed in front so the file begins with the
                // decoder parameters: a 100-byte frame plus the 14-byte header above becomes 114
                // bytes.
                val concatBytes = ByteArray(data.size + spsAndPps.size)
                spsAndPps.copyInto(concatBytes, 0)
                data.copyInto(concatBytes, spsAndPps.size)
                activity.muxer.videoArrived(concatBytes, concatBytes.size, true, false, timestamp)
            } else {
                activity.muxer.videoArrived(data, data.size, false, false, timestamp)
            }

            activity.activeMenuLevel(0)
            activity.setMenuStyle(0)

            activity.mUsbOrSdcardWindow?.visibility = View.GONE
        } catch (e: IMediaContainer.CannotOpenFileException) {
            activity.popupInfoMessage(R.string.sentence_to_create_a_new_avi_file)
            activity.recordStarting = false
            activity.mOpenGlRender?.changeRecordingState(StreamHub.hasClients())
        } catch (e: IMediaContainer.NotEnoughSpaceException) {
            activity.popupInfoMessage(R.string.sentence_dont_have_enough_space)
            activity.recordStarting = false
            activity.mOpenGlRender?.changeRecordingState(StreamHub.hasClients())
        } catch (e: Exception) {
            Log.e("RecordActivity", "Faile to create a video file.", e)
            activity.recordStarting = false
            activity.mOpenGlRender?.changeRecordingState(StreamHub.hasClients())
        } finally {
            // The handler id is removed from the renderer's manager and the field is cleared on
            // every path, including after a failure.
            activity.startRecordingFrameHandler?.let { handlerId ->
                activity.mOpenGlRender?.encodedFrameHandlerManager?.removeHandler(handlerId)
                activity.startRecordingFrameHandler = null
            }
        }
    }
}
