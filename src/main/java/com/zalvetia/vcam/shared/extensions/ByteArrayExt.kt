/*
 * Formats the leading bytes of an array as uppercase two-digit hex, each pair followed by a space.
 */
package com.zalvetia.vcam.shared.extensions

fun ByteArray.toHex(l: Int = -1): String {
    var len = l
    // A length of -1 means the whole array, and a length larger than the array is cut to its size.
    if (l == -1) {
        len = this.size
    }
    if (this.size < len) {
        len = this.size
    }
    val hexChars = CharArray(len * 3)
    for (j in 0 until len) {
        val v: Int = this[j].toInt() and 0xFF
        hexChars[j * 3] = HEX_ARRAY[v ushr 4]
        hexChars[j * 3 + 1] = HEX_ARRAY[v and 0x0F]
        hexChars[j * 3 + 2] = ' '
    }
    return String(hexChars)
}

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
