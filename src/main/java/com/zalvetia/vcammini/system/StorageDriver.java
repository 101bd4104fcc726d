/*
 * Tracks one storage volume and ties snapshot folders, formatting and media clean-up to it.
 * readInfo fills the block device, mount point and filesystem type from /proc/mounts and, on a
 * match, resolves a snapshot folder; clearInfo resets all of these except the mount point. A
 * snapshot folder normally lives in internal storage and is linked to the drive by a marker file
 * on the drive, with a hidden folder on the drive as the fallback. A static box walker checks .mp4
 * files, and removeCorruptedFiles deletes those that fail. Subclasses supply the mount point and
 * media folder.
 */
package com.zalvetia.vcammini.system;

import android.util.Log;

import com.zalvetia.vcammini.domian.MyLong;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class StorageDriver {
    /**
     * Parent folder under internal storage; each drive gets a numbered subfolder inside it.
     */
    public static final String SNAPSHOT_PARENT_FOLDER = "snapshots";
    /**
     * Marker file at the drive root whose content is the numeric name of that drive's snapshot
     * subfolder.
     */
    public static final String SNAPSHOT_FOLDER_NAME_FILE = ".snapshot";
    /**
     * Hidden folder on the drive itself, used only when the internal snapshot folder cannot be set
     * up.
     */
    public static final String SNAPSHOT_DEVICE_FOLDER = ".snapshots_folder";
    /**
     * Filesystem type string compared with the third /proc/mounts column by isNTFS.
     */
    private static final String NTFT_FORMAT = "fuseblk";
    private static boolean DEBUG = false;
    /**
     * blockDevice, mountPoint and format hold the first, second and third whitespace-separated
     * columns of the matching /proc/mounts line.
     */
    protected String blockDevice;
    protected String format;
    protected String mountPoint;
    private PlatformDepts platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts();
    /**
     * Can also be set directly through setMounted; readInfo keeps its current value unless it is
     * passed a non-null flag.
     */
    private boolean isMounted = false;

    private File mSnapshotsFolder = null;

    public boolean formatToFat32() {
        if (DEBUG) {
            Utils.d("BlockDevice: "
                    + blockDevice + " MountPoint: "
                    + mountPoint + " Format: " + format);
        }
        // Both paths are needed to build the shell commands; if either is blank, nothing runs and
        // the mount state is left as it is; false is returned.
        if (StringUtils.isBlank(blockDevice)
                || StringUtils.isBlank(mountPoint))
            return false;

        // The unmount runs before the format so the device is not formatted while it is mounted,
        // and sync flushes writes before the volume is mounted again below.
        Utils.su(new String[]{
                platformDeptsInstance.diskUmountCommand() + " " + mountPoint,
                platformDeptsInstance.diskFormatCommand() + " " + blockDevice, "sync",
        }, 500);

        MachineState.getInstance().mount(mountPoint, false);
        return true;
    }

    /**
     * Formats the given device rather than blockDevice and issues no unmount; mountPoint must
     * still be non-blank because it is passed to mount afterwards.
     */
    public void unSupportedFormatToFat32(String blockDeviceToBeFormated) {
        if (StringUtils.isBlank(blockDeviceToBeFormated)
                || StringUtils.isBlank(mountPoint))
            return;

        Utils.su(new String[]{
                platformDeptsInstance.diskFormatCommand() + " " + blockDeviceToBeFormated, "sync"
        }, 500);

        MachineState.getInstance().mount(mountPoint, false);
    }

    public String getFormat() {
        return format;
    }

    /**
     * mountPoint is not reset, and readInfo relies on it to search /proc/mounts again later.
     */
    public void clearInfo() {
        isMounted = false;
        blockDevice = null;
        format = null;
        mSnapshotsFolder = null;
    }

    /**
     * A non-null flag overrides isMounted, and null keeps the previous value. /proc/mounts is
     * scanned only while the flag is true, and the first line containing mountPoint as a substring
     * wins; with no match, or on any error, clearInfo runs. Example: with mountPoint /mnt/usb, a
     * line listing /mnt/usb1 also matches and replaces mountPoint with /mnt/usb1.
     */
    public void readInfo(Boolean mount) {
        if (mount != null)
            isMounted = mount;

        try {
            if (isMounted) {
                List<String> lines = FileUtils.readLines(new File("/proc/mounts"));
                for (String line : lines) {
                    if (StringUtils.contains(line, mountPoint)) {
                        if (mount == null)
                            isMounted = true;
                        blockDevice = StringUtils.split(line)[0];
                        // mountPoint is overwritten with the path as listed, and the space queries
                        // and snapshot lookup then use that path.
                        mountPoint = StringUtils.split(line)[1];
                        format = StringUtils.split(line)[2];
                        // checkSnapshotFolder reads mountPoint, so it has to run after the fields
                        // above are assigned.
                        mSnapshotsFolder = checkSnapshotFolder();
                        return;
                    }
                }
            }
            clearInfo();
        } catch (Exception e) {
            clearInfo();
            Utils.e(e);
        }
    }

    public void setMounted(boolean val) {
        this.isMounted = val;
    }

    public boolean isMounted() {
        return isMounted;
    }

    /**
     * Returns 0 instead of failing when no mount point is known; File.getFreeSpace also returns 0
     * for a path that does not exist.
     */
    public long getFreeSpace() {
        if (mountPoint != null)
            return new File(mountPoint).getFreeSpace();
        return 0;
    }

    public long getTotalSpace() {
        if (mountPoint != null)
            return new File(mountPoint).getTotalSpace();
        return 0;
    }

    public String toString() {
        return "Total Size: "
                + new MyLong(getTotalSpace()).humanReadableByteCount(true)
                + "\nFree Space: "
                + new MyLong(getFreeSpace()).humanReadableByteCount(true);
    }

    public abstract File getMediaFolder();

    /**
     * True only after readInfo has recorded the fuseblk type; a null format gives false.
     */
    public boolean isNTFS() {
        return NTFT_FORMAT.equals(format);
    }

    /**
     * The threshold works out to 200 * 1024 * 1024 = 209,715,200 bytes, which still fits in an
     * int. Dropping below it, or holding more than 1000 entries, deletes the whole snapshots tree,
     * including every other drive's folder, and then recreates it empty.
     */
    private void checkInternalFlashSize() {
        if (platformDeptsInstance.getInternalStorage() == null)
            return;

        File internalFlashFolder = new File(platformDeptsInstance.getInternalStorage(), SNAPSHOT_PARENT_FOLDER);
        if (!internalFlashFolder.exists()) {
            internalFlashFolder.mkdirs();
        }

        if (DEBUG)
            Utils.d("!!!Internal flash free space: " + internalFlashFolder.getFreeSpace(), DEBUG);

        if (internalFlashFolder.getFreeSpace() < 200 * 1024 * 1024  // 200 MB
                || (internalFlashFolder.list() != null && internalFlashFolder.list().length > 1000)) {
            try {
                FileUtils.forceDelete(internalFlashFolder);
            } catch (IOException e) {
                Utils.e(e);
            }
            internalFlashFolder.mkdirs();
        }
    }

    /**
     * First reuses the internal folder named by the drive's marker file, as long as that folder
     * still exists. Otherwise it writes a new name from the clock into the marker, prunes internal
     * storage and creates the folder. Example: a marker containing 12345 maps to internal
     * storage/snapshots/12345.
     */
    private File checkSnapshotFolder() {
        // Try to find existing snapshot_folder_name
        File snapshotFolderName = new File(mountPoint, SNAPSHOT_FOLDER_NAME_FILE);
        try {
            if (snapshotFolderName.exists()
                    && snapshotFolderName.isFile()) {
                // Try read content and get existing folder
                long folderName = Long.parseLong(StringUtils.trim(FileUtils.readFileToString(snapshotFolderName)));
                File snapshotFolder = new File(new File(platformDeptsInstance.getInternalStorage(), SNAPSHOT_PARENT_FOLDER), Long.toString(folderName));
                if (snapshotFolder.exists()
                        && snapshotFolder.isDirectory())
                    return snapshotFolder;
            }
        } catch (Exception e) {
            Utils.e(e);
        }

        // There is no existing folder_name file or new drive detected, we must create new one
        try {
            // Writing the marker overwrites a stale or unreadable one, so the drive is relinked to
            // the new folder.
            if (!snapshotFolderName.exists())
                snapshotFolderName.createNewFile();

            // Pruning runs after the marker is written but before the new folder is created, so
            // that folder cannot be removed by the pruning.
            long folderName = System.currentTimeMillis();
            FileUtils.writeStringToFile(snapshotFolderName, Long.toString(folderName));

            // Re-check internal flash size
            checkInternalFlashSize();

            // try to create internal folder for snapshots
            File snapshotFolder = new File(new File(platformDeptsInstance.getInternalStorage(), SNAPSHOT_PARENT_FOLDER), Long.toString(folderName));
            if (!snapshotFolder.exists())
                snapshotFolder.mkdirs();
            else {
                // A plain file that occupies the name is removed so that a directory can take its
                // place.
                if (!snapshotFolder.isDirectory()) {
                    FileUtils.forceDelete(snapshotFolder);
                    snapshotFolder.mkdirs();
                }
            }
            return snapshotFolder;

        } catch (IOException e) {
            // Any IOException from the marker or the internal folder leads here, to a hidden
            // folder on the drive instead.
            Utils.e(e);

            // Well, let's create memory device folder to continue
            // try to create device folder for snapshots

            File deviceFolder = new File(mountPoint, SNAPSHOT_DEVICE_FOLDER);
            if (deviceFolder.exists()
                    && deviceFolder.isDirectory())
                return deviceFolder;

            // A non-directory with this name is deleted first, and a failed delete is ignored;
            // mkdirs then creates the folder.
            if (deviceFolder.exists()) {
                try {
                    FileUtils.forceDelete(deviceFolder);
                } catch (IOException ex) {
                }
            }

            deviceFolder.mkdirs();
            return deviceFolder;
        }
    }

    public File getSnapshotsFolder() {
        return mSnapshotsFolder;
    }

    public static boolean isMp4StructureValid(File file) {
        return file != null
                && file.isFile()
                && checkMp4Structure(file.getAbsolutePath());
    }

    /**
     * Walks the top-level MP4 boxes, each of which starts with a 4-byte big-endian size and a
     * 4-byte ASCII type. Example: bytes 00 00 00 20 followed by ftyp at offset 0 give size 32, so
     * the next box is read at offset 32.
     */
    private static boolean checkMp4Structure(String filePath) {
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            long fileLength = raf.length();
            long position = 0L;
            boolean hasFtyp = false;
            boolean hasMoov = false;
            boolean hasMdat = false;
            byte[] header = new byte[8];

            // Keeps going while more than 8 bytes remain after position.
            while (position < fileLength - 8) {
                raf.seek(position);
                int read = raf.read(header);
                if (read != 8) break;

                long size = ((header[0] & 0xFFL) << 24)
                        | ((header[1] & 0xFFL) << 16)
                        | ((header[2] & 0xFFL) << 8)
                        | (header[3] & 0xFFL);
                long headerSize = 8;
                // Size 1 means a 64-bit size follows the 8-byte header; readLong reads it at the
                // current file pointer, and the 16-byte check keeps that read inside the file.
                if (size == 1) {
                    if (position > fileLength - 16) break;
                    size = raf.readLong();
                    headerSize = 16;
                } else if (size == 0) {
                    // Size 0 means the box runs to the end of the file.
                    size = fileLength - position;
                }

                // A size smaller than its own header would never move past that header, so the
                // walk stops.
                if (size < headerSize) break;

                String type = new String(header, 4, 4, StandardCharsets.US_ASCII);
                switch (type) {
                    case "ftyp":
                        hasFtyp = true;
                        break;
                    case "moov":
                        hasMoov = true;
                        break;
                    case "mdat":
                        hasMdat = true;
                        break;
                    default:
                        break;
                }

                long nextPosition = position + size;
                // Stops when the sum overflows or a box claims to run past the end of the file, so
                // a truncated file fails unless all three boxes were already seen.
                if (nextPosition <= position || nextPosition > fileLength) break;
                position = nextPosition;
            }

            // Valid means ftyp, moov and mdat all appear at the top level; their order is not
            // checked.
            boolean isValid = hasFtyp && hasMoov && hasMdat;
            if (!isValid) {
                Log.d("checkMp4Structure", "：ftyp=" + hasFtyp + ", moov=" + hasMoov + ", mdat=" + hasMdat);
            }
            return isValid;
        } catch (Exception e) {
            // Any I/O error counts as invalid.
            Log.e("checkMp4Structure", "parse MP4 Structure failed：" + filePath, e);
            return false;
        }
    }

    /**
     * 清理媒体目录下的损坏.mp4文件
     */
    public void removeCorruptedFiles() {
        // Does nothing unless the driver is marked as mounted.
        if (!isMounted) {
            return;
        }

        File mRoot = this.getMediaFolder();
        if (mRoot == null || !mRoot.exists() || mRoot.list() == null) {
            return;
        }

        // Only direct children of the media folder are checked; hidden names are skipped, and the
        // .mp4 match ignores case.
        for (String _fn : Objects.requireNonNull(mRoot.list())) {
            String lowerFn = _fn.toLowerCase();

            if (lowerFn.startsWith(".")) {
                continue;
            }

            if (lowerFn.endsWith(".mp4")) {
                File file = new File(mRoot, _fn);
                // Every .mp4 that fails the box check is deleted; failures are logged and the loop
                // moves on.
                if (!isMp4StructureValid(file)) {
                    try {
                        if (file.delete()) {
                            Log.d("removeCorruptedFiles", "delete：" + file.getAbsolutePath());
                        }
                    } catch (SecurityException e) {
                        Log.e("removeCorruptedFiles", "no permission：" + file.getAbsolutePath(), e);
                    } catch (Exception e) {
                        Log.e("removeCorruptedFiles", "delete fail：" + file.getAbsolutePath(), e);
                    }
                }
            }
        }
    }

}
