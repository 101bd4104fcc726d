/*
 * Implements a fixed-size circular byte queue that callers push bytes into with read and pull
 * bytes out of with fill. Both methods move their own index and wrap it to zero at the array
 * length, and both update the shared count len. The count tells an empty queue from a full one,
 * since in both cases the two indices are equal. A main method runs the queue with a five-byte
 * buffer.
 */
package com.zalvetia.vcammini.utils;

public class ByteCache {
    protected byte[] mCache;
    
    /**
     * start is the next slot fill copies out from, end is the next slot read writes to, and len is
     * how many bytes are held; when start equals end, len of 0 means empty and len equal to the
     * capacity means full.
     */
    protected int start;
    protected int end;
    protected int len;
    
    public ByteCache(int size) {
        mCache = new byte[size];
        clear();
    }
    
    public void clear() {
        start = 0; 
        end = 0; 
        len = 0; 
    }
    
    public int contentLen() {
        return len;
    }
    
    // Copies bytes into the ring buffer until it is full; returns the number of bytes taken.
    public int read(byte[] in, int offset, int length) {
        if (len >= mCache.length) return 0;
        int i = 0;
        for (i = 0; i < length; i++) {
            mCache[end] = in[offset+i];
            end ++; len ++;
            if (end == mCache.length)
                end = 0;
            if (end == start) {
                break;
            }
        }
        // A break happens after the byte at i was already stored, so i + 1 bytes were taken; e.g.
        // an empty capacity-5 cache given 6 bytes stops at i = 4 and returns 5.
        return i == length ? i : i + 1;
    }
    
    public int fill(byte[] out, int offset, int length) {
        int i = 0;
        for (i = 0; i < length; i ++) {
            // Stops as soon as the cache is empty, so the return value can be smaller than length,
            // and is 0 for an empty cache.
            if (len <= 0) break;
            out[offset+i] = mCache[start];
            start ++;
            if (start == mCache.length)
                start = 0;
            len --;
        }
        return i;
    }
    
    public static void main(String[] args) {
        ByteCache test = new ByteCache(5);
        byte[] out = new byte[10];
        byte[] in = new byte[] {1,2,3,4,5,6};
        System.out.println("Read: "+test.read(in, 1, 6));
        System.out.println("Fill: "+test.fill(out, 0, 2));
        System.out.println("Fill: "+test.fill(out, 3, 3));
        System.out.println("Fill: "+test.fill(out, 5, 1));
        System.out.println("Read: "+test.read(in, 0, 6));
        System.out.println("Filled: "+test.fill(out, 1, 10));
    }
}
