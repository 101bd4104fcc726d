/*
 * Plain mutable holder for one audio or video frame: its buffer, valid length, type, isKey and
 * isSpp flags, and timestamp.
 */
package com.zalvetia.vcammini.filegene;

/**
 * 视频帧/音频帧数据。
 */
class Frame{
	public byte[] data;
	public int dataLen;
	public int fType;
	public boolean isKey;
	public boolean isSpp;
	public long timestamp;
	
	Frame (byte[] data, int dataLen, int fType, boolean isKey,boolean isSpp,long timestamp) {
		super();
		this.data = data;
		this.dataLen = dataLen;
		this.fType = fType;
		this.isKey = isKey;
		this.isSpp = isSpp;
		this.timestamp = timestamp;
	}
}
