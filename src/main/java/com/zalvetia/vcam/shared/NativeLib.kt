package com.zalvetia.vcam.shared

/**
 * Wraps a native RGBA-to-I420 converter. The library loads on first access to this object.
 */
object NativeLib {
    init {
        System.loadLibrary("vcam-shared-lib")
    }

    external fun rgbaToI420(rgba: ByteArray, width: Int, height: Int, yuv: ByteArray)
}
