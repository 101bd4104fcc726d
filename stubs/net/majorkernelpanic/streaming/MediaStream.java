/*
 * Stand-in for libstreaming's MediaStream (net.majorkernelpanic.streaming.MediaStream), written
 * from this project's callers (vcammini/libstream and the streams here). A stream encodes one
 * track and hands the encoder's output to its packetizer (mPacketizer), which sends it as RTP to
 * the destination address and ports. start() encodes with MediaRecorder when the streaming method
 * is MODE_MEDIARECORDER_API (1), otherwise with MediaCodec; a stream without the chosen path fails
 * to start with an IOException (the builders choose 1 for AAC and 5 for H.264).
 * MediaRecorder writes into a pipe whose reading end feeds the packetizer. An error after start
 * (fail) is passed to the observers (the Session), then the stream stops and afterErrorStopped
 * runs.
 */
package net.majorkernelpanic.streaming;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import net.majorkernelpanic.streaming.rtp.AbstractPacketizer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Observable;

public abstract class MediaStream extends Observable {

    public static final byte MODE_MEDIARECORDER_API = 1;

    protected AbstractPacketizer mPacketizer;
    protected MediaRecorder mMediaRecorder;
    protected MediaCodec mMediaCodec;
    protected SharedPreferences mSettings;
    protected byte mMode = MODE_MEDIARECORDER_API;
    protected int mRtpPort = 0;
    private int mRtcpPort = 0;
    private InetAddress mDestination;
    private int mTTL = 64;
    private boolean mStreaming = false;
    private ParcelFileDescriptor[] mPipe;

    public void setStreamingMethod(byte mode) {
        mMode = mode;
    }

    public void setPreferences(SharedPreferences prefs) {
        mSettings = prefs;
    }

    public void setDestinationAddress(InetAddress dest) {
        mDestination = dest;
    }

    /** RTP goes to rtpPort, RTCP would go to rtpPort + 1. */
    public void setDestinationPorts(int rtpPort) {
        mRtpPort = rtpPort;
        mRtcpPort = rtpPort + 1;
    }

    public void setTimeToLive(int ttl) {
        mTTL = ttl;
    }

    /** The SDP media description of this track (m= line and its attributes). */
    public abstract String getSessionDescription();

    public synchronized void start() throws IOException {
        if (mStreaming) return;
        if (mMode == MODE_MEDIARECORDER_API) encodeWithMediaRecorder();
        else encodeWithMediaCodec();
        mStreaming = true;
    }

    /** Stops the packetizer and the encoder and closes the pipe; safe after a failed start. */
    public synchronized void stop() {
        mStreaming = false;
        mPacketizer.stop();
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException ignored) {
                // stopped before any data was written
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (IllegalStateException ignored) {
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mPipe != null) {
            for (ParcelFileDescriptor pfd : mPipe) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
            mPipe = null;
        }
    }

    /** Streaming method MODE_MEDIARECORDER_API; the audio streams here encode this way. */
    protected void encodeWithMediaRecorder() throws IOException {
        throw new IOException("Streaming method " + mMode + " is not supported by this stream");
    }

    /** Any other streaming method; the H.264 stream here encodes this way. */
    protected void encodeWithMediaCodec() throws IOException {
        throw new IOException("Streaming method " + mMode + " is not supported by this stream");
    }

    /** Sets mMediaRecorder (configured but for its output) to write into a pipe, starts it and returns the pipe's reading end. */
    protected InputStream recordToPipe() throws IOException {
        mPipe = ParcelFileDescriptor.createPipe();
        mMediaRecorder.setOutputFile(mPipe[1].getFileDescriptor());
        mMediaRecorder.setOnErrorListener((mr, what, extra) -> fail(new IOException("MediaRecorder error " + what + "/" + extra)));
        mMediaRecorder.prepare();
        mMediaRecorder.start();
        return new ParcelFileDescriptor.AutoCloseInputStream(mPipe[0]);
    }

    protected void startPacketizer(InputStream in) {
        mPacketizer.setInputStream(in);
        mPacketizer.setDestination(mDestination, mRtpPort, mRtcpPort);
        mPacketizer.setTimeToLive(mTTL);
        mPacketizer.start();
    }

    /** An error while streaming: tells the observers, stops, then runs afterErrorStopped. */
    protected void fail(Exception e) {
        setChanged();
        notifyObservers(e);
        stop();
        afterErrorStopped();
    }

    /** Runs after the stream has stopped because of an error. */
    protected void afterErrorStopped() {
    }
}
