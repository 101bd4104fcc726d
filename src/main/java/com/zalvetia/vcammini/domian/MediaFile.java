/*
 * Wraps one recorded media file with a selection flag, crash and exam flags, and the path of its
 * 40x40 JPEG thumbnail. The thumbnail path is fixed in the constructor from the storage driver the
 * file lives on. generateSnapshot creates the thumbnail once. For mp4 it runs ffmpeg through su;
 * for jpg it decodes, scales and re-encodes the image with Bitmap.
 */
package com.zalvetia.vcammini.domian;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

public class MediaFile {

    private static final boolean DEBUG = false;

    private File mFile;
    private boolean mSelected;
    private File mSnapShotFile;
    private File mSnapShotFolder;
    /**
     * Set by causeCrashed and never cleared on this object.
     */
    private boolean causeCrash = false;
    private boolean examed = false;

    public MediaFile(File file) {
        mFile = file;
        mSnapShotFolder = getSnapshotFolder(mFile);
        // For example, clip.mp4 gets clip.mp4_snap.jpeg in the chosen snapshot folder.
        mSnapShotFile = new File(mSnapShotFolder, mFile.getName() + "_snap.jpeg");
        mSelected = false;
    }

    public void causeCrashed() {
        causeCrash = true;
    }

    public boolean isCauseCrashed() {
        return causeCrash;
    }

    /**
     * Uses the SD driver's folder by default and the USB driver's folder when the parent path is a
     * USB path or its parent. If the chosen driver returns null, it falls back to
     * .snapshots_folder beside the parent directory. For example, /mnt/x/DCIM/a.mp4 then gets
     * /mnt/x/.snapshots_folder.
     */
    private File getSnapshotFolder(File file) {
        File root = file.getParentFile();

        //default value is SDDriver
        PlatformDepts pfds = MachineState.getPlatformDepts();
        File snapShotFolder = SDDriver.getInstance().getSnapshotsFolder();
        if (pfds.isUsbPathOrParent(root.getPath())) {
            snapShotFolder = USBDriver.getInstance().getSnapshotsFolder();
        }

        if (snapShotFolder == null) {
            snapShotFolder = new File(root.getParent(), ".snapshots_folder");
        }
        return snapShotFolder;
    }

    public void setSelected(boolean _select) {
        mSelected = _select;
    }

    public boolean toggleSelected() {
        mSelected = !mSelected;
        return mSelected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public File getFile() {
        return mFile;
    }

    public File getSnapShotFile() {
        return mSnapShotFile;
    }

    /**
     * Wraps the value in single quotes and turns each quote into '\'', so it's becomes 'it'\''s'
     * and the shell sees one literal argument.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public boolean isVideo() {
        // Case-insensitive, so A.MP4 counts; no other video extension does.
        String extension = FilenameUtils.getExtension(mFile.getName()).toLowerCase();
        return extension.equals("mp4");
    }

    public boolean isPhoto() {
        String extension = FilenameUtils.getExtension(mFile.getName()).toLowerCase();
        // Only a .jpg extension counts; a .jpeg file is neither photo nor video.
        return extension.equals("jpg");
    }

    public void passExam() {
        examed = true;
    }

    public boolean isExamed() {
        // Photos always count as examined; videos only after passExam.
        return (examed || isPhoto());
    }

    public void generateSnapshot() {
        if (mFile == null) {
            return;
        }

        if (!(isVideo() || isPhoto())) {
            return;
        }

        // An existing thumbnail is never regenerated.
        if (mSnapShotFile.exists()) {
            return;
        }

        if (!mSnapShotFolder.exists()) {
            mSnapShotFolder.mkdirs();
        }

        try {
            if (isVideo()) {
                // extract a single 40x40 frame as the thumbnail
                String command = "/system/bin/ffmpeg -y -i " + shellQuote(mFile.getAbsolutePath()) + " -r 1 -vframes 1 -s 40x40 -f image2 " + shellQuote(mSnapShotFile.getAbsolutePath());
                // su -c hands the whole string to a shell, which is why both paths are quoted. -y
                // lets ffmpeg overwrite, and waitFor blocks until ffmpeg exits.
                Process p = Runtime.getRuntime().exec(new String[] { Vars.SU_COMMAND, "-c", command });
                try {
                    p.waitFor();
                } finally {
                    p.destroy();
                }

            } else {
                Bitmap toCompress = null;
                if (isPhoto()) {
                    toCompress = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                }

                // decodeFile gives null for an unreadable image, and then no thumbnail is written.
                if (toCompress != null) {
                    // Scales straight to 40x40 without keeping the aspect ratio; false turns off
                    // filtering.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(toCompress, 40, 40, false);

                    OutputStream ost = null;
                    try {
                        mSnapShotFile.createNewFile();
                        ost = new FileOutputStream(mSnapShotFile);
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, ost);
                        ost.flush();
                    } catch (Exception e) {
                        Utils.e(e);
                    } finally {
                        // Runs even when writing fails, so the stream is closed and the scaled
                        // bitmap released.
                        Utils.safeClose(ost);
                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Utils.e(e);
        }
    }
}
