/*
 * Holds one NAL unit behind a 4-byte start code. prepareCache stores the length and puts the
 * header at index 4. Callers write the rest straight into the array from getNalBytes. getCopy
 * snapshots the bytes after the header, which CacheCopy.fill hands out in chunks.
 */
package com.zalvetia.vcammini.domian;

import com.zalvetia.vcammini.utils.Utils;

public class NalUnitCache {

    public static byte[] NAL_PREFIX = new byte[] { 0x00 , 0x00, 0x00, 0x01 };
    /**
     * Index 5, the first byte after the start code and the header byte.
     */
    public static int NAL_BYTES_START = NAL_PREFIX.length + 1;

    private int mNalLen = -1;
    private byte[] mNalBytes;

    public NalUnitCache(int size) {
        // At least 4 bytes, but prepareCache writes index 4, so the size must be at least 5.
        mNalBytes = new byte[size >= NAL_PREFIX.length ? size : NAL_PREFIX.length];
        System.arraycopy(NAL_PREFIX, 0, mNalBytes, 0, NAL_PREFIX.length);
    }

    public byte[] getNalBytes() {
        return mNalBytes;
    }

    public void prepareCache(int _nalLen, byte header) {
        mNalLen = _nalLen;
        mNalBytes[NAL_PREFIX.length] = header;
    }

    public int getNalLen() {
        return mNalLen;
    }

    public CacheCopy getCopy() {
        // mNalLen counts the header, so with mNalLen 10 bytes 5 to 13 (9 bytes) are copied.
        // prepareCache must come first, or the size is -2.
        return new CacheCopy(mNalBytes, NAL_BYTES_START, mNalLen - 1);
    }

    public static class CacheCopy {
        public byte[] buffer;
        private int fillMark;

        private CacheCopy(byte[] data, int start, int size) {
            buffer = new byte[size];
            System.arraycopy(data, start, buffer, 0, size);
            fillMark = 0;
        }

        /**
         * Returns -1 once drained, otherwise min(remaining, len). For 9 bytes and len 4 it returns
         * 4, 4, 1, then -1.
         */
        public int fill(byte[] out, int offset, int len) {
            int total = buffer.length;
            int fillLen = total - fillMark;

            if (fillLen <= 0) return -1;
            if (fillLen > len) fillLen = len;

            try {
                System.arraycopy(buffer, fillMark, out, offset, fillLen);
            } catch (ArrayIndexOutOfBoundsException e) {
                Utils.e(e);
                Utils.e("buffer.size:" + buffer.length);
                Utils.e("fillMark:" + fillMark);
                Utils.e("out.size:" + out.length);
                Utils.e("offset:" + offset);
                Utils.e("fillLen:" + fillLen);
            }
            // Advances even when the copy threw, so a failed chunk is skipped rather than retried.
            fillMark = fillMark + fillLen;
            return fillLen;
        }
    }

}
