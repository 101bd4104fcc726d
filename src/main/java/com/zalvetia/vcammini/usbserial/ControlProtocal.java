/*
 * Holds fixed command byte sequences, each one or two bytes long, along with the lower and upper
 * light limits, 10 and 109.
 */
package com.zalvetia.vcammini.usbserial;

public class ControlProtocal {
    public static final byte[] RECORD_ON = {0x01};
    public static final byte[] RECORD_OFF = {0x02};
    public static final byte[] MICROPHONE_ON = {0x03};
    public static final byte[] MICROPHONE_OFF = {0x04};
    public static final byte[] SONDE_OFF = {0x06, 0x7b};

    public static final byte[] SONDE_512 = {5, 120};
    public static final byte[] SONDE_640 = {5, 121};
    public static final byte[] SONDE_33K = {0x05, 0x7a};


    public static final byte[] DISTANCE_RESET = {0x07};
    public static final byte[] QUERY = {0x08};
    public static final byte[] POWER_KILL = {0x09};
    public static final byte[] MCU_VERSION_QUERY = {(byte) 0x9E};

    public static final int MAX_LIGHT = 109;
    public static final int MIN_LIGHT = 10;

}
