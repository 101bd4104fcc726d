/*
 * Sets up an H.264 stream whose packetizer is a FileH264Packetizer fed with this object's SPS/PPS
 * bytes. Text-overlay calls are forwarded to platform-dependent OSD functions that act on the
 * media recorder. On stop, the packetizer is marked pre-stopped before the inherited stop runs.
 */
package com.zalvetia.vcammini.libstream;

import android.content.Context;
import android.hardware.Camera;
import android.util.Base64;

import com.zalvetia.vcammini.system.CameraChip;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.PlatformDeptsGetter;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;

import net.majorkernelpanic.streaming.video.H264Stream;

class FileH264Stream extends H264Stream implements SpsppsGetter, TextOverlay.NativeInterface {

    private static PlatformDepts platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts();

    private final MachineState mMachineState = MachineState.getInstance();

    private CameraChip cameraChip;

    private byte[] spspps = null;
    private byte[] nal_header = {0, 0, 0, 1};


    private OSD mOSD;

    public FileH264Stream(Context contxt) {
        super(contxt);
        // Passes itself as the SpsppsGetter, so the packetizer's key-frame prefix comes from
        // getSPSPPS().
        mPacketizer = new FileH264Packetizer(this);
    }

    @Override
    protected void afterErrorStopped() {
        Utils.e("in FileH264Stream afterErrorStopped.");
        // After an error stop, the media process id held in MachineState is cleared.
        mMachineState.setMediaProcessID(null);
    }

    @Override
    public synchronized void start() throws IOException {
        super.start();
    }

    @Override
    public synchronized void stop() {
        // Observers are removed and the packetizer is set to drain before super.stop(), so it no
        // longer parses units while the stream shuts down. Any exception from the inherited stop
        // is ignored.
        deleteObservers();
        ((FileH264Packetizer) mPacketizer).preStop();
        try {
            super.stop();
        } catch (Exception ignored) {
        }
    }

    public Camera getCameraInUse() {
        return mCamera;
    }

    @Override
    public byte[] getSPSPPS() {
        // Without a session config there is nothing to build, and the packetizer then skips the
        // SPS/PPS prefix.
        if (mConfig == null) {
            return null;
        }
        // Built once and reused afterwards, so a later change to mConfig does not change the
        // returned bytes.
        if (spspps == null) {
            byte[] sps = Base64.decode(mConfig.getB64SPS(), Base64.NO_WRAP);
            byte[] pps = Base64.decode(mConfig.getB64PPS(), Base64.NO_WRAP);
            if (sps == null || pps == null) {
                return null;
            } else {
                // The layout is start code, SPS, start code, PPS. For example, a 10-byte SPS and a
                // 4-byte PPS give 22 bytes, with the second start code at offset 14 and the PPS at
                // 18.
                spspps = new byte[sps.length + pps.length + 8];
                System.arraycopy(nal_header, 0, spspps, 0, 4);
                System.arraycopy(sps, 0, spspps, 4, sps.length);
                System.arraycopy(nal_header, 0, spspps, sps.length+4, 4);
                System.arraycopy(pps, 0, spspps, sps.length+8, pps.length);
            }
        }
        return spspps;
    }

    @Override
    public void textOverlayAppend(int x, int y, int width, int height, byte[] rgb) {
        // Every overlay call except textOverlayGrid targets mMediaRecorder. textOverlayGrid only
        // sets the grid layout and takes no recorder.
        platformDeptsInstance.osd_character_append(x, y, width, height, rgb, mMediaRecorder);
    }

    @Override
    public void textOverlayDeleteLastCharacter() {
        platformDeptsInstance.osd_delete_last(mMediaRecorder);
    }

    @Override
    public void textOverlayClear() {
        platformDeptsInstance.osd_layer_clear(mMediaRecorder);
    }

    @Override
    public void textOverlayGrid(int padding_h, int padding_v, int row, int col) {
        platformDeptsInstance.set_osd_grid(padding_h, padding_v, row, col);
    }

    @Override
    public void textOverlaySetCursorData(int width, int height, byte[] rgb) {
        platformDeptsInstance.set_osd_cursor_data(width, height, rgb, mMediaRecorder);
    }

    @Override
    public void textOverlaySetCursorPosi(int x, int y) {
        platformDeptsInstance.set_osd_cursor_posi(x, y, mMediaRecorder);
    }

}
