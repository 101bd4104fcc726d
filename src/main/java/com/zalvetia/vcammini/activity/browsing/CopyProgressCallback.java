/*
 * Accumulates bytes and time across every file of one CopyFilesTask and turns each report into a
 * progress fraction, a label and a remaining-time text. end restores the menu and reloads the list
 * when needed.
 */
package com.zalvetia.vcammini.activity.browsing;

import com.zalvetia.vcammini.R;

import org.apache.commons.lang3.time.DurationFormatUtils;

class CopyProgressCallback implements FileCopy.ProgressCallback {

    final CopyFilesTask task;
    private long totalSize;
    private long totalCopied;
    private long totalUsedTime;
    // set by failed, so that end reports the failure instead of success
    private boolean anyFailed;

    CopyProgressCallback(CopyFilesTask task) {
        this.task = task;
        totalSize = this.task.totalSizeBytes;
        totalCopied = 0;
        totalUsedTime = 0;
    }

    @Override
    public void start() {
    }

    /**
     * Time per byte so far, times the remaining bytes, gives the estimate in milliseconds. For
     * example, 50 of 200 bytes copied in 100 ms gives 2 ms per byte and 300 ms left. The fraction
     * divides by total + 1 (here 50 / 201), so an empty total cannot divide by zero.
     */
    @Override
    public void copied(String fileName, long numOfTotal, long numOfThisTime, long timeUsed) {

        totalCopied += numOfThisTime;
        totalUsedTime += timeUsed;

        long remain = totalSize - totalCopied;
        double msPerByte = (totalUsedTime * 1.0) / (totalCopied * 1.0);
        long est = Double.valueOf(remain * msPerByte).longValue();
        task.publishCopyProgress(totalCopied / ((totalSize + 1) * 1.0) + "",
                task.activity.getResources().getString(R.string.copy) + " " + fileName,
                DurationFormatUtils.formatDurationWords(est, true, true));
    }

    @Override
    public void end() {
        task.activity.menuDisable(false);
        task.activity.hideProgressWin();

        // Reloads and resets the list only when the target's device type matches mRoot's.
        if (task.activity.platformDepts.isUsbPathOrParent(task.activity.mRoot.getAbsolutePath()) == task.isUsb) {
            task.activity.mFileListView.setSelection(0);
            task.activity.loadingFiles();
            task.activity.enableFileCopies();
            task.activity.activeMenuLevel(0);
        }

        task.activity.popupInfoMessage(anyFailed ? R.string.write_file_error : R.string.sentence_copy_done);
    }

    @Override
    public void failed(String fileName) {
        anyFailed = true;
        task.activity.popupInfoMessage(R.string.write_file_error);
    }
}
