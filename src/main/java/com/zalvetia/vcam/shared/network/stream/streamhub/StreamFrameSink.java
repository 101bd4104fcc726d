package com.zalvetia.vcam.shared.network.stream.streamhub;

//interface for frame write
public interface StreamFrameSink
{
    //close this sink
    public void closeThisClient();

    //write audio frame
    public boolean writeAudioFrame(StreamFrame frame);

    //write video frame
    public boolean writeVideoFrame(StreamFrame frame);
}
