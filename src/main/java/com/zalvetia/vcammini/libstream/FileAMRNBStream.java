/*
 * Creates an AMR-NB stream whose packetizer is a FileAMRNBPacketizer, set after the parent
 * constructor has run.
 */
package com.zalvetia.vcammini.libstream;

import net.majorkernelpanic.streaming.audio.AMRNBStream;

//source: net.majorkernelpanic.streaming.audio.AMRNBStream

// update: send frame data to FileAMRNBPacketizer
class FileAMRNBStream extends AMRNBStream {

    public FileAMRNBStream() {
        super();

        mPacketizer = new FileAMRNBPacketizer();
    }

}
