/*
 * Clears the browse list's selection; CopyFilesTask posts it to the UI thread after a copy
 * finishes.
 */
package com.zalvetia.vcammini.activity.browsing;

class ClearSelectionRunnable implements Runnable {

    final CopyFilesTask task;

    ClearSelectionRunnable(CopyFilesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.mFileListAdapter.clearSelection();
    }
}
