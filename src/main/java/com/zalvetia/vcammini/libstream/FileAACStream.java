/*
 * Creates an AAC stream whose packetizer is a FileAACPacketizer.
 */
package com.zalvetia.vcammini.libstream;

import net.majorkernelpanic.streaming.audio.AACStream;

public class FileAACStream extends AACStream {

	FileAACStream() {
		super();

		// packetizor
		mPacketizer = new FileAACPacketizer();
	}

}
