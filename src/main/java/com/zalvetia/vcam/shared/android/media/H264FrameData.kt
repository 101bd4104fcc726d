/*
 * Wraps one H.264 frame with its size, corruption flag and timestamp. It reads the NAL unit type
 * from its bytes and prints it with a hex dump.
 */
package com.zalvetia.vcam.shared.android.media

import com.zalvetia.vcam.shared.extensions.toHex

data class H264FrameData(
    val size: Int,
    val corrupted : Boolean,
    val timeStamp : Int,
    val data : ByteArray
){
    var nalType : UByte = 0u;

    init {
        // NAL unit type follows the 4-byte start code
        if (data.size > 4) {
            // Takes the low 5 bits of the NAL header, so 0x65 gives 5. Data of 4 bytes or fewer
            // keeps type 0.
            nalType = (data[4].toInt() and 0x1F).toUByte()
        }

    }

    override fun toString(): String {
        return "H264FrameData(type=$nalType," +
                " size=$size, corrupted=$corrupted, " +
                "data=${data.toHex()}" +
                ")"
    }
}
