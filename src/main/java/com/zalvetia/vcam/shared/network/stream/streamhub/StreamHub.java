/*
 * Routes frames to per-device FrameHandler sinks kept in static maps keyed by device id, with
 * playSet marking the ids that receive live frames. writeLiveFrame(byte[]) and writePlayerFrame
 * write a 4-byte big-endian length over the start of the array, wrap it in a StreamFrame, and pass
 * a task to Executor's seqSubmit. That task gives each matching sink its own copy through
 * writeFrame and then releases the original. Sink registration, removal, delay checks and writes
 * all share the StreamHub.class monitor, so a write never overlaps a sink being added or removed.
 */
package com.zalvetia.vcam.shared.network.stream.streamhub;

import android.util.Log;

import com.zalvetia.vcam.shared.Executor;
import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.stream.handler.FrameHandler;
import com.zalvetia.vcam.shared.network.stream.handler.RtpUdpHandler;

import io.netty.buffer.Unpooled;

import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamHub
{
    private static final String TAG = "StreamHub";
    /**
     * This field is static and set by the constructor, so each new StreamHub overwrites the
     * machine for every caller.
     */
    static SharedMachine mMachine;
    //devices used for live play (recording)
    private static Set<String> playSet = Collections.synchronizedSet(new HashSet<String>());
    /**
     * ConcurrentHashMap lets hasClients, GetStreams and the executor tasks iterate the keys
     * without holding the class lock.
     */
    private static Map<String, FrameHandler> videoSinks = new ConcurrentHashMap<String, FrameHandler>();
    private static Map<String, FrameHandler> audioSinks = new ConcurrentHashMap<String, FrameHandler>();

    /**
     * Tracks the largest array length passed to writeLiveFrame(byte[]).
     */
    static int maxFrameSize=0;

    public StreamHub(SharedMachine machine)
    {
        mMachine = machine;
    }

    //add to live play list
    public static synchronized void playLive(String deviceId)
    {
        Log.i(TAG, "Play live stream for device: " + deviceId);
        playSet.add(deviceId);
    }

    //remove from live play list
    public static synchronized void pauseLive(String deviceId)
    {
        Log.i(TAG, "Pause live stream for device: " + deviceId);
        playSet.remove(deviceId);
    }

    /**
     * Here stopping has the same effect as pausing: the id only leaves playSet, and its sinks stay
     * registered.
     */
    public static synchronized void stopLive(String deviceId) {
        Log.i(TAG, "Stop live stream for device: " + deviceId);
        playSet.remove(deviceId);
    }

    /**
     * Locking on StreamHub.class uses the same monitor as the static synchronized methods, so the
     * check and the put are atomic. A duplicate key returns false and keeps the existing handler.
     */
    public static boolean addVideoSink(String key, FrameHandler value) {
        synchronized (StreamHub.class) {
            if (videoSinks.containsKey(key)) {
                return false;
            } else {
                videoSinks.put(key, value);
                Log.i(TAG, "addVideoSink "+key+" size: "+ videoSinks.size());
                return true;
            }
        }
    }

    public static boolean addAudioSink(String key, FrameHandler value) {
        synchronized (StreamHub.class) {
            if (audioSinks.containsKey(key)) {
                return false;
            } else {
                audioSinks.put(key, value);
                Log.i(TAG, "addAudioSink "+key+" size: "+ audioSinks.size());
                return true;
            }
        }
    }

    /**
     * Removal also closes the handler. An unknown key does nothing.
     */
    public static synchronized void removeVideoSink(String key)
    {
        if (videoSinks.containsKey(key)) {
            FrameHandler hdl = videoSinks.remove(key);
            if (hdl != null)
                hdl.close();
            Log.d(TAG, "removeVideoSink "+key+" size: "+ videoSinks.size());
        }
    }

    public static synchronized void removeAudioSink(String key)
    {
        if (audioSinks.containsKey(key)) {
            FrameHandler hdl = audioSinks.remove(key);
            if (hdl != null)
                hdl.close();
            Log.d(TAG,"removeAudioSink "+key+" size: "+ audioSinks.size());
        }
    }

    /**
     * The write runs under the class lock. On SocketException both the video and audio sinks for
     * the device are removed, which closes them, and the failing sink is closed as well. Any other
     * exception propagates to the caller.
     */
    private static synchronized void writeFrame(String deviceId, final StreamFrame frame, boolean isVideo) {
        FrameHandler sink = isVideo ? videoSinks.get(deviceId) : audioSinks.get(deviceId);
        if (sink != null) {
            try {
                sink.writeFrame(frame, isVideo);
            } catch (SocketException e) {
                removeVideoSink(deviceId);
                removeAudioSink(deviceId);
                sink.close();
            }
        } else {
            frame.content().release();
        }
    }


    /**
     * returns current tunnel delay
     * */
    static public int checkDelay(String deviceId,int clientTimeStamp)
    {
        synchronized (StreamHub.class)
        {
            FrameHandler fhd = videoSinks.get(deviceId);
            if(fhd == null){
                return -1;
            }
            // The delay is the timestamp gap scaled by 33/2700 and rounded. For example, server
            // 27000 and client 0 gives 10 × 33 = 330. A client ahead of the server gives a
            // negative value.
            int serVideoTimeStamp = fhd.getVideoTimeStamp();

            double timeStampGap = serVideoTimeStamp - clientTimeStamp;
            int nTime = (int) Math.round((timeStampGap / RtpUdpHandler.videoTimeDelta) * 33);

            return nTime;
        }
    }


    /**
     * write frame data from local record or self-encoded to client handler
     * */
    static public void writeLiveFrame(final byte[] data, boolean isKey)
    {
        // Arrays shorter than 5 bytes are dropped, because the first 4 bytes are overwritten with
        // the length prefix.
        if (data.length < 5) {	//data is not available
            return;
        }

        if (data.length>maxFrameSize)maxFrameSize=data.length;

        // Writes the payload length big-endian into bytes 0–3, in place. For example, a 1004-byte
        // array gets length 1000, giving the bytes 00 00 03 E8. Callers must reserve those four
        // bytes.
        int nLen = data.length-4;
        data[3] = (byte) (nLen & 0xFF);
        data[2] = (byte) (nLen >> 8 & 0xFF);
        data[1] = (byte) (nLen >> 16 & 0xFF);
        data[0] = (byte) (nLen >> 24 & 0xFF);

        // wrappedBuffer shares the array instead of copying it, and the copies are only made when
        // the task runs. The caller must not change the array until then.
        StreamFrame frame = new StreamFrame(Unpooled.wrappedBuffer(data));
        frame.bIsKey = isKey;
        writeLiveFrame(frame);
    }

    /**
     * Counts video sinks only, whether or not their ids are in playSet.
     */
    static public boolean hasClients()
    {
        return (!videoSinks.keySet().isEmpty());
    }

    //write to upstream
    static public void writeLiveFrame(final StreamFrame frame)
    {
        // Each device with a video sink that is also in playSet gets its own copy, always written
        // as video. The original buffer is released after the loop.
        Executor.getInstance().seqSubmit (() -> {

            for (String deviceId : videoSinks.keySet()) {
                if (playSet.contains(deviceId)) {
                    writeFrame(deviceId, frame.copy(), true);
                }
            }
            frame.content().release(); //do not forget to release buffer here!!!

        });
    }

    //write frame data from remote device to client handler
    static public void writePlayerFrame(final String deviceID, final byte[] data, boolean isVideo)
    {
        // Only video gets the length prefix; audio bytes pass through unchanged.
        if (isVideo) {	//write length prefix
            int nLen = data.length - 4;
            data[3] = (byte) (nLen & 0xFF);
            data[2] = (byte) (nLen >> 8 & 0xFF);
            data[1] = (byte) (nLen >> 16 & 0xFF);
            data[0] = (byte) (nLen >> 24 & 0xFF);
        }
        final StreamFrame frame = new StreamFrame(Unpooled.wrappedBuffer(data));

        Executor.getInstance().seqSubmit (() -> {
            // Only video sink keys are scanned, even for audio, so an audio frame reaches the
            // audio sink only when a video sink with the same id exists. playSet is not consulted
            // here.
            for (String deviceId : videoSinks.keySet()) {
                if(deviceID.equals(deviceId)) {
                    writeFrame(deviceId, frame.copy(), isVideo);
                }
            }
            frame.content().release(); //do not forget to release buffer here!!!
        });
    }

    /**
     * Returns the map's live key-set view, so later additions and removals show through it.
     */
    public static Set<String> GetStreams()
    {
        return videoSinks.keySet();
    }
}
