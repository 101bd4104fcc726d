/*
 * Holds the log tag used by the H.264 decoder's messages.
 */
package com.zalvetia.vcam.shared.android.media

private const val TAG = "MediaCodecH264Decoder"
