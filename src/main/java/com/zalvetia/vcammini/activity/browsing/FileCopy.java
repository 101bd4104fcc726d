/*
 * Copies one file to another in chunks of up to 1000000 bytes and reports each chunk through an
 * optional callback. Another caller can end the copy early with stop(). On any exception the
 * callback's failed() is called and the error is logged. Both streams are closed in every case.
 * copy() never calls the callback's start() or end().
 */
package com.zalvetia.vcammini.activity.browsing;

import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * File copy utils. 
 *
 */
final class FileCopy {

    private File inFile;
    private File outFile;
    /**
     * Checked after each read, so stop() ends the loop before the next chunk is written and leaves
     * a partial output file.
     */
    private volatile boolean stopFlag = false;

    FileCopy(File in, File out) {
        inFile = in;
        outFile = out;
    }

    public void stop() {
        stopFlag = true;
    }

    public void copy(ProgressCallback callback) {

        InputStream is = null;
        OutputStream out = null;

        try {

            final byte[] buffer = new byte[1000000];

            is = new FileInputStream(inFile);
            // Commons IO touch creates the output file and any missing parent directories before
            // the stream is opened.
            FileUtils.touch(outFile);
            out = new FileOutputStream(outFile);

            long startTime = System.currentTimeMillis();
            long total = 0;

            // The loop ends on end of stream (read returns -1), on a zero-length read, or once
            // stopFlag is set.
            for (int n = is.read(buffer); n > 0 && !stopFlag; n = is.read(buffer)) {

                out.write(buffer, 0, n);

                if (callback != null) {
                    // total is the number of bytes written so far, and time is the milliseconds
                    // since the previous report. For example, chunks of 1000000 and then 500000
                    // bytes report totals of 1000000 and 1500000.
                    total += n;
                    long endTime = System.currentTimeMillis();
                    callback.copied(inFile.getName(), total, n, endTime - startTime);
                    startTime = endTime;
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.failed(inFile.getName());
            }
            Utils.e(e);
        } finally {
            Utils.safeClose(is);
            Utils.safeClose(out);
        }
    }

    public interface ProgressCallback {

        void start();
        void end();
        /**
         * @param length in byte
         * @param time in millis
         */
        void copied(String fileName, long total, long length, long time);
        void failed(String fileName);
    }
}
