/*
 * Joins an H.264 video track and an audio track into one streaming session and exposes the camera
 * behind the video track. The builders create it, add the tracks and call setCameraSource.
 * takePhoto then drives that camera, getSessionDescription writes SDP text from the tracks, and
 * the text-overlay calls are passed on to the video stream. Several methods cast the video track
 * to FileH264Stream, so they depend on the track having been made by a builder in this package.
 * vanish tears the session down.
 */
package com.zalvetia.vcammini.libstream;

import android.hardware.Camera;
import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.video.VideoQuality;

/**
 * 该类链接视频和声音的输入管道，所以内部将有当前的摄像头Camera实例
 */
public class AvcSession extends Session implements TextOverlay.NativeInterface {

    /**
     * The packetizers in this package push each encoded audio frame here, together with its length
     * and a wall-clock time in milliseconds.
     */
    public static interface StreamDataArrivedCall {
        void videoArrived(byte[] data, int length, boolean keyFrame, boolean streamClosed, long ts);
        void audioArrived(byte[] data, int length, boolean streamClosed, long ts);
    }
    
    /**
     * The four presets differ only in size, frame rate and bit rate. The HD ones read their width
     * from Vars.getHdWidth once, when this class is initialized.
     */
    public static final
    VideoQuality mNtscVideoQuality = new VideoQuality(
            Vars.NTSC_WIDTH, Vars.NTSC_HEIGHT, Vars.NTSC_FPS, Vars.NTSC_BIT_RATE
            );

    public static final
    VideoQuality mPalVideoQuality = new VideoQuality(
            Vars.PAL_WIDTH, Vars.PAL_HEIGHT, Vars.PAL_FPS, Vars.PAL_BIT_RATE
            );

    public static final
    VideoQuality mHdNtscVideoQuality = new VideoQuality(
            Vars.getHdWidth(), Vars.HD_HEIGHT, Vars.NTSC_FPS, Vars.HD_BIT_RATE
    );

    public static final
    VideoQuality mHdPalVideoQuality = new VideoQuality(
            Vars.getHdWidth(), Vars.HD_HEIGHT, Vars.PAL_FPS, Vars.HD_BIT_RATE
    );

    /**
     * The builder sets this to the same stream it adds as the video track; takePhoto reads the
     * camera from it.
     */
    private FileH264Stream cameraFrom;
    private final MachineState machineState = MachineState.getInstance();

    public void setCameraSource(FileH264Stream stream) {
        cameraFrom = stream;
    }

    /**
     * Decides by frame height alone. It is true only when resY equals NTSC_HEIGHT, so both HD
     * presets, which use HD_HEIGHT, report false. Throws AssertionError when there is no video
     * track or no quality.
     */
    public boolean isNtsc() {
        if(getVideoTrack() == null || getVideoTrack().getVideoQuality() == null) throw new AssertionError();

        return getVideoTrack().getVideoQuality().resY == Vars.NTSC_HEIGHT;
    }

    /**
     * True once the video stream has produced its SPS/PPS bytes.
     */
    public boolean isReady() {
        return getSPSPPS() != null;
    }

    public byte[] getSPSPPS() {
        return ((FileH264Stream)getVideoTrack()).getSPSPPS();
    }

    /**
     * Returns without effect when no camera is in use or the list is empty. Every listed file is
     * deleted before the shot, so none keeps an old picture.
     */
    public void takePhoto(final List<File> pictureFiles, final Utils.PhotoTakeCallback callback) {
        if (cameraFrom == null || cameraFrom.getCameraInUse() == null) return;
        if (pictureFiles == null || pictureFiles.size() == 0) return;

        for(File f : pictureFiles) {
            f.delete();
        }

        // The third argument of takePicture is the JPEG callback, so pic holds the compressed
        // image. The callback runs later, after this method has returned.
        cameraFrom.getCameraInUse().takePicture(null,
                null,
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] pic, Camera camera) {
                        File pictureFile = pictureFiles.get(0);

                        FileOutputStream fos = null;
                        try {
                            pictureFile.createNewFile();
                            fos = new FileOutputStream(pictureFile);

                            fos.write(pic);

                            // Reached only when the write succeeded; MachineState keeps the raw
                            // JPEG bytes as its last screenshot.
                            AvcSession.this.machineState.setLastScreenshot(pic);
                        } catch (FileNotFoundException e) {
                            Log.d("Session", "File not found: " + e.getMessage());
                        } catch (IOException e) {
                            Log.d("Session", "Error accessing file: " + e.getMessage());
                        } finally {
                            Utils.safeClose(fos);
                        }

                        // Every file after the first becomes a copy of the first, so all paths end
                        // up holding the same image.
                        if(pictureFiles.size() > 1) {
                            for (int i = 1; i < pictureFiles.size(); i ++) {
                                File f = pictureFiles.get(i);
                                Utils.copyFiles(pictureFiles.get(0), f);
                            }
                        }

                        // Runs even when writing failed, because the exceptions above are only
                        // logged.
                        if (callback != null) callback.photoTaked();
                    }
                });
    }

    /**
     * Builds the SDP description of the session.
     */
    @Override
    public String getSessionDescription() {

        StringBuilder sessionDescription = new StringBuilder();
        // mDestination is overwritten on every call, so the c= line always carries this literal
        // and the field keeps it afterwards.
        mDestination = "destIPAddr";
        sessionDescription.append("v=0\r\n");
        // TODO: Add IPV6 support
        sessionDescription.append("o=- " + mTimestamp + "" + " " + mTimestamp + " IN IP4 " + mOrigin + "\r\n");
        sessionDescription.append("s=Unnamed\r\n");
        sessionDescription.append("i=N/A\r\n");
        sessionDescription.append("c=IN IP4 " + mDestination + "\r\n");
        // t=0 0 means the session is permanent (we don't know when it will stop)
        sessionDescription.append("t=0 0\r\n");
        sessionDescription.append( "a=recvonly\r\n");

        // Track ids are fixed: audio is always trackID=0 and video is always trackID=1, even when
        // the other track is absent.
        if (mAudioStream != null) {
            sessionDescription.append(mAudioStream.getSessionDescription());
            sessionDescription.append("a=control:trackID="+0+"\r\n");
        }
        if (mVideoStream != null) {
            sessionDescription.append(mVideoStream.getSessionDescription());
            sessionDescription.append("a=control:trackID="+1+"\r\n");
        }

        return sessionDescription.toString();

    }

    /*
     * 移除音视频轨道的操作投递到会话的 Handler 线程中执行，然后停止并释放会话。
     */
    public void vanish() {

        // post only queues the removal and does not run it inline. stop and release are called
        // right after, without waiting for it.
        mHandler.post(new Runnable(){
            public void run(){
                removeAudioTrack();
                removeVideoTrack();
            }
        });

        stop();

        release();

    }

    /**
     * Reads the camera from the video track rather than from cameraFrom; when AvcSessionBuilder
     * built the session, the two are the same stream.
     */
    public Camera getUsingCamera() {
        return ((FileH264Stream)getVideoTrack()).getCameraInUse();
    }

    /**
     * Each overlay method passes its arguments unchanged to the video stream and does nothing when
     * the session has no video track.
     */
    @Override
    public void textOverlayAppend(int x, int y, int w, int h, byte[] rgb) {
        FileH264Stream stream = ((FileH264Stream) getVideoTrack());

        if (stream != null) {
            stream.textOverlayAppend(x, y, w, h, rgb);
        }
    }

    @Override
    public void textOverlayDeleteLastCharacter() {
        FileH264Stream stream = ((FileH264Stream) getVideoTrack());

        if (stream != null) {
            stream.textOverlayDeleteLastCharacter();
        }
    }

    @Override
    public void textOverlayClear() {
        FileH264Stream stream = ((FileH264Stream) getVideoTrack());

        if (stream != null) {
            stream.textOverlayClear();
        }
    }

    @Override
    public void textOverlaySetCursorData(int w, int h, byte[] rgb) {
        FileH264Stream stream = ((FileH264Stream) getVideoTrack());

        if (stream != null) {
            stream.textOverlaySetCursorData(w, h, rgb);
        }
    }

    @Override
    public void textOverlaySetCursorPosi(int x, int y) {
        FileH264Stream stream = ((FileH264Stream) getVideoTrack());

        if (stream != null) {
            stream.textOverlaySetCursorPosi(x, y);
        }
    }

    @Override
    public void textOverlayGrid(int padding_h, int padding_v, int row, int col) {
        FileH264Stream stream = ((FileH264Stream) getVideoTrack());

        if (stream != null) {
            stream.textOverlayGrid(padding_h, padding_v, row, col);
        }
    }


}
