/*
 * Unpacks an upgrade package zip into the platform's upgrade folder and then indexes it: meta.info
 * supplies the package version and maps keys to extracted files, and md5.info maps keys to
 * expected MD5 digests. The constructor does all extraction and indexing, so upgradeMcu,
 * upgradeSystem and isOlder only read the two maps and the version afterwards. upgradeMcu checks
 * the file under key mcu and burns it through MCUProgrammer. upgradeSystem checks a board-specific
 * or fallback package and writes a recovery command that points at it.
 */
package com.zalvetia.vcammini.upgrade;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zalvetia.vcammini.system.MCU;
import com.zalvetia.vcammini.system.MCUProgrammer;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class UpdateFile {

    static final MachineState machineState = MachineState.getInstance();

    /**
     * Key from meta.info (such as mcu or update2) to its extracted file; only keys whose file
     * exists as a regular file are stored.
     */
    private Map<String, File> files = new HashMap<>();
    /**
     * Key to expected hex MD5 digest, read from md5.info.
     */
    private Map<String, String> md5s = new HashMap<>();

    private String version;
    private File targetDir;
    /**
     * Used only as a lock, so that burning the MCU is serialized with other code that synchronizes
     * on the same singleton.
     */
    private MCU mMCU = MCU.getInstance();

    private Context ctx;

    public UpdateFile(File updateFile, Context ctx) throws IOException {
        this.ctx = ctx;
        ZipInputStream zis = null;
        try {
            byte[] buffer = new byte[1024];
            //get the zip file content
            zis = new ZipInputStream(new FileInputStream(updateFile));
            // Shell fallbacks through Utils.su handle a folder the app process cannot create. The
            // recursive chmod runs every time, even when the folder already exists.
            targetDir = new File(MachineState.getPlatformDepts().getUpgradeFileFolder());
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Utils.su("mkdir -p " + targetDir.getAbsolutePath() + " && chown system:system " + targetDir.getAbsolutePath());
            }
            Utils.su("chmod -R 755 " + targetDir.getAbsolutePath());
            // A leftover md5.info from an earlier package is removed first, so a package without
            // its own md5.info cannot be checked against stale digests.
            File oldMD5File = new File(targetDir, "md5.info");
            if (oldMD5File.exists()) {
                FileDeleteStrategy.FORCE.delete(oldMD5File);
            }
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                // Directories and names starting with a dot or an underscore are skipped, so only
                // plain files are extracted.
                if (ze.getName().startsWith(".") || ze.isDirectory() || ze.getName().startsWith("_")) {
                    ze = zis.getNextEntry();
                    continue;
                }
                // skip entries that would land outside the target folder
                if (!new File(targetDir, ze.getName()).getCanonicalPath()
                        .startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    ze = zis.getNextEntry();
                    continue;
                }
                FileOutputStream fos = null;
                try {
                    // An existing file of the same name is force-deleted and recreated, so content
                    // from an earlier package never mixes with the new bytes.
                    File oldFile = new File(targetDir, ze.getName());
                    if (oldFile.exists()) {
                        FileDeleteStrategy.FORCE.delete(oldFile);
                    }
                    File newFile = new File(targetDir, ze.getName());
                    newFile.createNewFile();
                    // the entry name is quoted so it cannot alter the shell command; readable by
                    // all, writable by the owner only, so no other app can swap a checked file
                    Utils.su("chmod 644 '" + newFile.getAbsolutePath().replace("'", "'\\''") + "'");
                    fos = new FileOutputStream(newFile);

                    // ZipEntry.getSize() returns -1 when the size is unknown, and then the
                    // percentage stays negative and no progress is logged.
                    long total = ze.getSize(), sum = 0;
                    int len;
                    double old_precantage = 0, precentage = 0;
                    Log.d("UpdateFile", ze.getName() + " total: " + total);
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        sum += len;
                        precentage = ((double) sum * 100) / (double) total;
                        // Progress is logged each time it climbs more than one point past the last
                        // logged value: with total 1000, 15 bytes give 1.5% and log 1, and the
                        // next log needs more than 2.5%.
                        if (precentage > old_precantage + 1) {
                            old_precantage = precentage;
                            Log.d("UpdateFile", "finish: " + (int) old_precantage + "%");
                        }
                    }
                    fos.flush();
                    // Syncing forces the bytes onto storage before the file is hashed or handed to
                    // recovery.
                    fos.getFD().sync();
                } finally {
                    Utils.safeClose(fos);
                }
                ze = zis.getNextEntry();
            }
        } finally {
            Utils.safeClose(zis);
        }
        map();
    }

    private void map() throws IOException {
        // The index is built only when meta.info exists. Without it, version stays null and both
        // maps stay empty.
        File metaFile = new File(targetDir, "meta.info");
        if (metaFile.exists() && metaFile.isFile()) {
            List<String> lines = org.apache.commons.io.FileUtils.readLines(metaFile);
            // The version is the second colon-separated field of the first line, so version:3.2
            // gives 3.2.
            version = lines.get(0).split(":")[1];
            for (String line : lines) {
                String[] parts = line.split(":");
                // Only key:filename:extra lines are mapped, so mcu:mcu.bin:1 maps mcu to
                // targetDir/mcu.bin. Lines with any other field count, including the version line,
                // are ignored.
                if (parts.length != 3) continue;
                File fs = new File(targetDir, parts[1]);
                if (!fs.exists() || !fs.isFile()) {
                    continue;
                }
                files.put(parts[0], fs);
            }
            mapMD5Values();
        }
    }

    private void mapMD5Values() throws IOException {
        File md5Values = new File(targetDir, "md5.info");
        if (md5Values.exists() && md5Values.isFile()) {
            // Each line is key:digest with surrounding spaces trimmed. Lines with no colon are
            // skipped, and fields after the second are ignored.
            List<String> lines = org.apache.commons.io.FileUtils.readLines(md5Values);
            for (String line : lines) {
                String[] parts = line.split(":");
                if (parts.length < 2) continue;
                md5s.put(parts[0].trim(), parts[1].trim());
            }
        }
    }

    public synchronized void upgradeMcu() throws IOException, MCUProgrammer.McuLaunchFailedException {
        if (files.get("mcu") != null) {
            File mcuFile = files.get("mcu");

            // The MCU image is checked only when md5.info lists mcu. With no digest, it is burned
            // unchecked.
            if (md5s.containsKey("mcu")) {
                String v = md5s.get("mcu");
                boolean check = checkMD5(mcuFile, v);
                if (!check) throw new IOException("MD5 verification failed on the mcu file.");
            }
            synchronized (this.mMCU) {
                MCUProgrammer programmer = new MCUProgrammer(ctx, (UsbManager) ctx.getSystemService(Context.USB_SERVICE));
                // A one-byte command is written to the USB link before the image is read and
                // passed to the programmer.
                machineState.writeToUsb(new byte[]{124});
                byte[] mcu_data = org.apache.commons.io.FileUtils.readFileToByteArray(mcuFile);
                programmer.burn(mcu_data);
            }
        }
    }

    public synchronized void upgradeSystem() throws IOException {
        // Picks the board-specific package key from the power-management chip reported by
        // MachineState.
        if (MachineState.isRk805()){
            upgradeSystem("update_rk805");
        }else {
            upgradeSystem("update_axp");
        }

    }

    private void upgradeSystem(String ifPriorCheck) throws IOException {
        String file_key, md5_key;
        // A package for this board is preferred. Otherwise the file under update2 is checked
        // against the digest stored under update.
        if (files.containsKey(ifPriorCheck)) {
            file_key = ifPriorCheck;
            md5_key = ifPriorCheck;
        } else {
            file_key = "update2";
            md5_key = "update";
        }
        File updatezip = files.get(file_key);
        if (updatezip != null) {
            // The check is required here: a missing digest gives null, checkMD5 returns false, and
            // the upgrade throws.
            String v = md5s.get(md5_key);
            boolean check = checkMD5(updatezip, v);
            if (!check) throw new IOException("MD5 verification failed on the update file.");
            Utils.d("updatezip: " + updatezip.getAbsolutePath(), false);
            // The path is single-quoted, with embedded quotes escaped, so the shell writes it as
            // one literal argument into /cache/recovery/command.
            Utils.su("echo '--update_package=" + updatezip.getAbsolutePath().replace("'", "'\\''") + "' > /cache/recovery/command");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {}
        }
    }


    public String toString() {
        return version + "\n" + files.toString();
    }

    public static interface BurnCycle {
        public void failed(Exception e);
    }


    private double getVersion() {
        try {
            // Non-numeric version text yields 0.
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns true only when the given version is higher than the package version and the package
     * version is below 4.0. With package 3.5, "3.6" gives true and "3.5" gives false. Any package
     * at 4.0 or above gives false. Null or non-numeric input counts as 0.
     */
    public boolean isOlder(String oldVersionStr) {
        if (oldVersionStr == null) oldVersionStr = "0.0";
        double oldVersion = 0;
        try {
            oldVersion = Double.parseDouble(oldVersionStr);
        } catch (NumberFormatException e) {
        }
        double newV = getVersion();
        if(newV >= 4.0) return false;
        Log.d("Version check", "current: " + oldVersion + " file:" + newV);
        if (oldVersion > newV) return true;
        return false;
    }


    /**
     * Streams the whole file through an MD5 DigestInputStream and compares the hex digest with the
     * target, ignoring case. A blank target, a read error or a missing MD5 algorithm all give
     * false rather than an exception.
     */
    private boolean checkMD5(File file, String target) {
        if (StringUtils.isBlank(target)) return false;
        InputStream is = null;
        DigestInputStream dis = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            dis = new DigestInputStream(is, md);
            byte[] buffer = new byte[512];
            while (dis.read(buffer) > 0) {
            }
            byte[] r = md.digest();
            String realmd5 = Utils.bytesToHex(r);
            return realmd5.toLowerCase().equals(target.toLowerCase());
        } catch (IOException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } finally {
            Utils.safeClose(dis);
            Utils.safeClose(is);
        }
    }

}
