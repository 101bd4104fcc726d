/*
 * Copies the selected media files to a target folder on a background thread. For each file it uses
 * the file's own name or the first free "name (n).ext", and it reports progress through
 * CopyProgressCallback. On completion it ends the progress UI and clears the selection.
 */
package com.zalvetia.vcammini.activity.browsing;

import android.os.AsyncTask;
import android.util.Log;

import com.zalvetia.vcammini.domian.MediaFile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

class CopyFilesTask extends AsyncTask<File, String, LinkedList<MediaFile>> {

    final BrowseActivity activity;
    final long totalSizeBytes;
    final boolean isUsb;
    final List<MediaFile> toCopy;
    FileCopy.ProgressCallback copyCallback = new CopyProgressCallback(this);

    CopyFilesTask(BrowseActivity activity, long totalSizeBytes, boolean isUsb, List<MediaFile> toCopy) {
        this.activity = activity;
        this.totalSizeBytes = totalSizeBytes;
        this.isUsb = isUsb;
        this.toCopy = toCopy;
    }

    // lets the progress callback publish through this task
    void publishCopyProgress(String... values) {
        publishProgress(values);
    }

    @Override
    protected LinkedList<MediaFile> doInBackground(File... roots) {

        activity.stopExecutor(); // stop preview while copying

        File root = roots[0];

        final LinkedList<MediaFile> newMediaFiles = new LinkedList<>();

        for (MediaFile mf : toCopy) {

            // A trailing " (n)" is stripped first, so copying "clip (2).mp4" tries "clip.mp4" and
            // then "clip (1).mp4", rather than "clip (2) (1).mp4".
            String baseName = FilenameUtils.getBaseName(mf.getFile().getName());
            String pattern = "\\s+\\(\\d+\\)\\s*$";
            baseName = baseName.replaceAll(pattern, "");

            String ext = FilenameUtils.getExtension(mf.getFile().getName());

            // Up to 100 names are tried, and the first free name is copied to. With overwrite on,
            // a taken name is copied over; when the target is this list's own folder, the file is
            // only reported as copied. With overwrite off, the next number is tried, and a file
            // whose 100 names are all taken is skipped.
            for (int i = 0; i < 100; i++) {

                File newFile;
                if (i == 0) {
                    newFile = new File(root, baseName + "." + ext);
                } else {
                    newFile = new File(root, (baseName + " (" + i + ")." + ext));
                }
                Log.d("copyFiles", "new file: " + newFile.getPath());
                if (!newFile.exists()) {

                    if (activity.copyFile(mf.getFile(), newFile, copyCallback)) {
                        newMediaFiles.add(new MediaFile(newFile));

                        // Copies to the other device join unSlectedList, so later overwrite checks
                        // see them.
                        if (activity.mRoot.compareTo(root) != 0) {
                            activity.unSlectedList.add(new MediaFile(newFile));
                        }
                    }

                    break;
                } else {

                    if (activity.overwrite) {
                        if (activity.mRoot.compareTo(root) == 0) {
                            copyCallback.copied(mf.getFile().getName(), mf.getFile().length(), mf.getFile().length(),
                                    1);
                            newMediaFiles.add(new MediaFile(newFile));
                            break;
                        }

                        if (activity.copyFile(mf.getFile(), newFile, copyCallback)) {
                            newMediaFiles.add(new MediaFile(newFile));
                        }

                        break;
                    }
                    activity.machineState.calcuUsbFree();
                    activity.machineState.calcuSdcardFree();
                }
            }
        }

        return newMediaFiles;
    }

    /**
     * progress holds, in order, the fraction as text, the label and the remaining-time text.
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        activity.setProgressPrecentage(Double.parseDouble(progress[0]));
        activity.setProgressNotiText(progress[1]);
        activity.setProgreeRemainEst(progress[2]);
    }

    @Override
    protected void onPostExecute(LinkedList<MediaFile> linkedList) {
        // end restores the UI before the selection is cleared on the UI thread.
        copyCallback.end();
        activity.runOnUiThread(new ClearSelectionRunnable(this));
    }
}
