/*
 * Holds a streaming peer's IP address and its video and audio ports. Two clients are equal when
 * their IP strings match. A client counts as valid while it was touched within the last 60 seconds
 * and has positive ports and a non-blank IP.
 */
package com.zalvetia.vcammini.domian;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public class MobileClient {

    private long VALID_PERIOD = 60 * 1000L;

    private String  ip;
    private int videoPort;
    private int audioPort;
    private long touchTime = -1;
    private InetAddress netIp;


    public MobileClient(int video, int audio, String _ip) throws UnknownHostException {
        videoPort = video;
        audioPort = audio;
        ip = _ip;
        // getByName can do a name lookup and throws UnknownHostException if the address cannot be
        // resolved, so construction fails.
        netIp = InetAddress.getByName(ip);
        touch();
    }

    public boolean isValid() {
        // If touched at time t, the client is valid up to t+59999 ms and invalid from t+60000.
        return System.currentTimeMillis() - touchTime < VALID_PERIOD && audioPort > 0 && videoPort > 0 && StringUtils.isNotBlank(ip);
    }

    @Override
    public String toString() {
        return "ip:" + ip + " audio:" + audioPort + " video: " + videoPort;
    }

    @Override
    public boolean equals(Object _other) {
        if (!(_other instanceof MobileClient)) {
            return false;
        }
        MobileClient other = (MobileClient) _other;
        // Ports are ignored, so a client re-registering from the same IP with new ports equals the
        // old one.
        return (this.ip.equals(other.ip));

    }

    @Override
    public int hashCode() {
        return ip == null ? 0 : ip.hashCode();
    }

    public String getIP() {
        return ip;
    }

    public InetAddress getNetIP() {
        return netIp;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int port) {
        audioPort = port;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int port) {
        videoPort = port;
    }

    public void touch() {
        touchTime = System.currentTimeMillis();
    }
}
