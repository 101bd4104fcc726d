package com.zalvetia.vcam.shared.android.media

/**
 * Carries one AAC frame's bytes with its size and timestamp. As a data class holding an array, its
 * equals compares data by reference.
 */
data class AACFrameData(
    val data: ByteArray,
    val size: Int,
    val timeStamp: Long,
) {
}
