/*
 * Process-wide singleton that holds the unit's live state and answers both the settings interface
 * and the shared-machine interface used by the app and the network handlers. That state covers
 * storage mounts and free space, sonde selection, battery and power, Wi-Fi, serial number,
 * on-screen display and the single mobile subscriber. Persistent values go through the user
 * settings object that init loads; until init has run with a context, reads return defaults and
 * writes are dropped. State changes are announced through java.util.Observable by notifyTrack with
 * an integer code, while MCU commands go out through writeToUsb. Recording, snapshot and stop
 * requests are forwarded to the registered RecordActivity on its UI thread, and firmware updates
 * run on their own thread with a fake progress ticker.
 */
package com.zalvetia.vcammini.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.zalvetia.vcam.shared.Executor;
import com.zalvetia.vcam.shared.KeyChanged;
import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer;
import com.zalvetia.vcam.shared.network.control.handler.keys.FormatHandler;
import com.zalvetia.vcam.shared.network.control.handler.keys.StorageInfoHandler;
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame;
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub;
import com.zalvetia.vcam.shared.states.ClientsState;
import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.adapter.UpdateFileAdapter;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.domian.MobileClient;
import com.zalvetia.vcammini.filegene.IMediaContainer;
import com.zalvetia.vcammini.system.states.MXOsdState;
import com.zalvetia.vcammini.upgrade.UpdateFile;
import com.zalvetia.vcammini.usbserial.ControlProtocal;
import com.zalvetia.vcammini.utils.LogTAG;
import com.zalvetia.vcammini.utils.Utils;
import com.zalvetia.vcammini.utils.UtilsK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.text.Charsets;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;

public final class MachineState extends Observable implements Setting, SharedMachine {
    private static final boolean DEBUG = false;
    public static final String RECOVERY_FILE_FLAG = "mx_recovery.vxmt";
    public static final String TAG = "MachineState";

    /**
     * Created lazily by getInstance under the lock below; many methods here and the static helpers
     * reach the state through it.
     */
    private static MachineState instance;
    private static Object lock = new Object();

    public static PlatformDepts getPlatformDepts() {
        return platformDeptsInstance;
    }

    /**
     * Resolved once when the class loads, so every later getPlatformDepts call returns the same
     * object.
     */
    private static PlatformDepts platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts();

    /**
     * Stays null until init creates the list, so setPlayFileList and getPlayFileList need init to
     * have run first.
     */
    private List<MediaFile> playFileList = null;
    private int playIndex = -1;

    private MCUConnector mcuConnector = null;
    /**
     * -1 means no version reported yet, so the first real report from the MCU is always treated as
     * a change.
     */
    private int mMcuVersion = -1;

    public int getMcuVersion() {
        return mMcuVersion;
    }

    /**
     * A value equal to the stored one returns early, so an unexpected version triggers the
     * bootloader reset only once per change rather than on each repeated report. Example: reports
     * 5, 5, 11 reset once on the first 5, ignore the second, then accept 11.
     */
    public void setMcuVersion(int v) {
        Log.i(LogTAG.MCU.name(), "Set MCU version: " + v);
        if (v == mMcuVersion) {
            Log.i(LogTAG.MCU.name(), "MCU version not changed.");
            return;
        }
        final int ATMEL_VERSION = 3, CH32_VERSION = 11;
        mMcuVersion = v;
        // Only the two versions named above are accepted; any other number, including one reported
        // after a good one, sends the MCU to its bootloader.
        if (v != CH32_VERSION && v != ATMEL_VERSION) {
            Log.i(LogTAG.MCU.name(), "MCU version not match, " + v + " CH32: " + CH32_VERSION + " ATMEL: " + ATMEL_VERSION);
            Log.i(LogTAG.MCU.name(), "MCU Reset to bootloader.");
            mMCU.resetToBootloader();
        }
    }

    /**
     * The connector is created on the first call and reused afterwards; initMcuConnection runs
     * only after a successful connect, so a failed attempt leaves the MCU link uninitialised until
     * this is called again.
     */
    public synchronized void connectToMcu(Context ctx) {
        if (mcuConnector == null) {
            mcuConnector = new MCUConnector(ctx);
        }
        if (mcuConnector.connect(ctx)) {
            Log.i(LogTAG.MCU.name(), "MCU connected OK");
            mcuConnector.initMcuConnection(this);
        } else {
            Log.e(LogTAG.MCU.name(), "Failed to connect to MCU");
        }
    }

    /**
     * the user settings, provided by UserPrefer
     */
    private Setting mUserSetting;

    private RecordActivity recordActivity;
    /**
     * One worker thread with an unbounded queue, so submitted tasks run strictly one after another
     * in submission order; submitRunnable and the USB service callback share it.
     */
    private final ExecutorService singleExecutor = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final USBDriver mUSBDriver = USBDriver.getInstance();
    private final SDDriver mSDDriver = SDDriver.getInstance();
    private MCU mMCU = MCU.getInstance();

    /*private constructor*/
    private MachineState() {
        // The logger observes from construction onward, so it sees notifications sent even before
        // init adds its own observer.
        addObserver(Logger.INSTANCE);
    }

    private MXOsdState osdState;
    private GLSurfaceRenderer mRender;

    /**
     * osdState is created in init, so this must be called after init; the renderer is also kept so
     * that a later init hands it to the new OSD state.
     */
    public void setRender(GLSurfaceRenderer r) {
        mRender = r;
        osdState.setRender(r);
        osdState.renderOSD();
    }

    private Context mCtx;

    /**
     * The platform and MCU set-up run on every call, but the block below runs only on the first
     * call that brings a non-null context. The OSD state is rebuilt on each call and the mount
     * status is re-read each time.
     */
    public synchronized void init(Context ctx) {
        if (platformDeptsInstance != null) {
            platformDeptsInstance.specificInit();
        }

        mMCU.initMcu();

        // Order matters inside this block: the user settings must be loaded before initSondeList
        // reads the enabled frequencies and before isWifiOn reads the saved Wi-Fi flag.
        if (mCtx == null && ctx != null) {
            PlatformDeptsGetter.getPlatformDepts().getNdCheckPartition();
            mCtx = ctx;
            mUserSetting = UserPrefer.getSetting(mCtx);
            instance.addObserver(new OSFunctionCare(mCtx));
            mSondeState = SONDE_OFF;
            initSondeList();
            forceSondeOffAtStartup();
            // isWifiOn reads the saved flag and setWifiOn writes it back and announces it, so
            // observers learn the starting Wi-Fi state.
            setWifiOn(isWifiOn());

            // A null argument is passed here, while readMountInfo below passes true and mount
            // passes whether the drive was added.
            mSDDriver.readInfo(null);
            mUSBDriver.readInfo(null);

            // audioManager is set only here, so disableSystemSound must not be called before the
            // first init with a context.
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            disableSystemSound(true);

            SystemLogs.Companion.start();
            TimeRecoever.checkAndRecover();
        }

        // The OSD state reports its own change flags through this callback, which notifyOthers
        // filters before notifying observers.
        osdState = new MXOsdState(this, mRender, flag -> {
            notifyOthers(flag);
            return null;
        });

        // Reads the stored colour for the date/distance field and writes it straight back with the
        // same flag, so the new OSD state starts with that colour applied.
        osdState.setColor(OsdState.Type.DateDistance,
                osdState.getColor(OsdState.Type.DateDistance, true),
                true);

        osdState.updateTextOverlayMode();

        osdState.renderOSD();

        readMountInfo();

        // Kept across repeated init calls, so a list filled before a re-init survives it.
        if (playFileList == null) {
            playFileList = new ArrayList<MediaFile>();
        }
    }

    /**
     * Copies the items into the existing list instead of replacing it, so callers that kept the
     * list from getPlayFileList see the new contents.
     */
    public void setPlayFileList(List list) {
        playFileList.clear();
        playFileList.addAll(list);
    }

    public List<MediaFile> getPlayFileList() {
        return playFileList;
    }

    public void setPlayIndex(int index) {
        playIndex = index;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing first callers from creating two instances.
     */
    public static MachineState getInstance() {
        if (instance == null)
            synchronized (lock) {
                if (instance == null)
                    instance = new MachineState();
            }
        return instance;
    }

    /**
     * Returns an empty string before init has supplied a context, so callers get no resource
     * lookup failure at start-up.
     */
    public String getString(int resId) {
        if (mCtx != null) {
            return mCtx.getResources().getString(resId);
        } else {
            return "";
        }
    }

    public int getTextoverlayCurrentPage() {
        return osdState.getCurrentPageIdx();
    }

    @Override
    public void savePages(List<String> pages) {
        if (mUserSetting != null) {
            mUserSetting.savePages(pages);
            // Observers are notified only when the pages were actually handed to the settings.
            notifyTrack(39);
        }
    }

    @Override
    public List<String> loadPages() {
        if (mUserSetting != null) {
            return mUserSetting.loadPages();
        }
        return new ArrayList<>(0);
    }

    @Override
    public void saveCurrentPageIdx(final int pageIdx) {
        if (mUserSetting != null) {
            mUserSetting.saveCurrentPageIdx(pageIdx);
        }
    }

    @Override
    public int getCurrentPageIdx() {
        return osdState.getCurrentPageIdx();
    }

    /**
     * Reads the stored index from settings, unlike getCurrentPageIdx, which asks the live OSD
     * state.
     */
    public int loadCurrentPageIdx() {
        if (mUserSetting != null) {
            return mUserSetting.getCurrentPageIdx();
        }
        return 0;
    }

    /**
     * Debounced save: the latest text is recorded at once, and a task on the single saving thread
     * waits 5 seconds and writes only if that text is still current. A task whose text was
     * replaced before it started returns without sleeping, so rapid edits end with only the last
     * text written.
     */
    @Override
    public void saveCurrentPageText(String text) {
        currentPageOnScreen = text;
        if (mUserSetting != null && text != null) {
            _currentPageSavingExecutor.submit(() -> {
                try {
                    // Exits before the sleep when newer text has already arrived, so stale tasks
                    // queued behind a sleeping one don't each add another 5-second wait.
                    if (!text.equals(currentPageOnScreen)) {
                        return;
                    }
                    Thread.sleep(5000);//save to the flash every 5 seconds at most
                    if (text.equals(currentPageOnScreen) && mUserSetting != null) {
                        mUserSetting.saveCurrentPageText(text);
                    }
                } catch (Exception e) {

                }
            });
        }
    }

    /**
     * Single thread with an unbounded queue, so the debounce tasks above run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService _currentPageSavingExecutor = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Shared between the caller's thread and the saving thread; it holds the most recent text and
     * is also refreshed by getCurrentPageText.
     */
    private String currentPageOnScreen = "";

    /**
     * When the USB service binds, the two queries are queued on the single executor so they go out
     * in that order and off the binder callback thread.
     */
    private ServiceConnection mUsbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            singleExecutor.submit(() -> {
                writeToUsb(ControlProtocal.QUERY);
                writeToUsb(ControlProtocal.MCU_VERSION_QUERY);
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public String getCurrentPageOnScreen() {
        return currentPageOnScreen;
    }

    /**
     * Reloads the text from settings and makes it the current on-screen text, which also makes any
     * pending debounced save of older text skip its write.
     */
    @Override
    public String getCurrentPageText() {
        if (mUserSetting != null) {
            currentPageOnScreen = mUserSetting.getCurrentPageText();
            return currentPageOnScreen;
        }
        return "";
    }

    @Override
    public boolean isTextOverlayHide() {
        if (mUserSetting != null) {
            return mUserSetting.isTextOverlayHide();
        }
        return false;
    }

    @Override
    public void setTextoverlayHide(boolean hide) {
        if (mUserSetting != null) {
            mUserSetting.setTextoverlayHide(hide);
        }
    }

    @Override
    public void touchFileList() {

    }

    private AudioManager audioManager;
    private String companyName, jobName;

    /**
     * The alarm and system streams are muted whatever the argument is; only the music stream
     * follows it.
     */
    public void disableSystemSound(boolean disable) {
        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, disable);
    }

    /**
     * Goes through the static helper, which reaches the OSD state via getInstance.
     */
    public synchronized void touchCameraFail() {
        resetTextOverlay();
    }

    /* resets the text overlay */
    private static void resetTextOverlay() {
        getInstance().osdState.resetTextOverlay();
    }

    /**
     * The connector is copied into a local first so that the null check and the write use the same
     * reference even if the field changes between them.
     */
    public void writeToUsb(byte[] data) {
        MCUConnector connector = mcuConnector;
        if (connector == null) {
            Log.e(TAG, "MCU is not ready");
            return;
        }
        connector.writeToUsb(data);
    }

    /*force reading the mount status of both drives*/
    public void readMountInfo() {
        USBDriver.getInstance().readInfo(true);
        SDDriver.getInstance().readInfo(true);
    }

    /**
     * A path under the USB root is handled first, so a path that matched both roots would be
     * treated as USB. Each branch re-reads the drive, schedules removal of corrupted files in the
     * background, announces the drive change, and recomputes free space. Any exception is logged
     * and swallowed.
     */
    public void mount(String path, boolean added) {
        try {
            if (platformDeptsInstance.isUsbPathOrParent(path)) {
                if (added) {
                    notifyTrack(72);
                }
                mUSBDriver.readInfo(added);
                Log.d(TAG, "usb mount remove corrupt");

                Executor.getInstance().submit(mUSBDriver::removeCorruptedFiles);
                notifyTrack(54);
                // Clearing the flag to null makes calcuStorageFree see the previous state as
                // unknown, so a mounted drive always gets its full or not-full notification after
                // a mount event.
                usbIsFull = null;
                calcuUsbFree();
                notifyTrack(10);
                Log.d(TAG, "usb mount end");
            } else if (platformDeptsInstance.isSdcardPathOrParent(path)) {
                if (added) {
                    notifyTrack(74);
                }
                mSDDriver.readInfo(added);
                Executor.getInstance().submit(mSDDriver::removeCorruptedFiles);
                notifyTrack(61);
                sdcardIsFull = null;
                calcuSdcardFree();
                notifyTrack(10);
            }
        } catch (Exception e) {
            Utils.e(e);
        }
    }

    public boolean isUsbMounted() {
        return mUSBDriver.isMounted();
    }

    public boolean isSdcardMounted() {
        return mSDDriver.isMounted();
    }

    /**
     * Available means mounted and holding at least the 500 MiB free-space threshold; isUsbFull
     * computes the flag on demand.
     */
    public boolean isUsbAvailable() {
        return mUSBDriver.isMounted() && !isUsbFull();
    }

    public boolean isSdcardAvailable() {
        return mSDDriver.isMounted() && !isSdcardFull();
    }

    public void sdcardFileChange() {
        notifyTrack(53);
        calcuSdcardFree();
    }

    public void usbFileChange() {
        notifyTrack(60);
        calcuUsbFree();
    }

    /**
     * A null flag means not yet calculated; it is computed only while the drive is mounted, and an
     * unmounted drive with no flag reports not full.
     */
    public boolean isUsbFull() {
        if (usbIsFull == null) {
            if (isUsbMounted()) {
                calcuUsbFree();
                notifyTrack(10);
            }
            if (usbIsFull == null) {
                return false;
            }
        }
        return usbIsFull;
    }

    public boolean isSdcardFull() {
        if (sdcardIsFull == null) {
            if (isSdcardMounted()) {
                calcuSdcardFree();
                notifyTrack(10);
            }
            if (sdcardIsFull == null) {
                return false;
            }
        }
        return sdcardIsFull;
    }

    /**
     * 1024 × 1024 × 500 = 524,288,000 bytes, i.e. 500 MiB; free space below this counts as full.
     */
    private static final long STORAGE_FULL_THREDHOLD = 1024 * 1024 * 500;

    public void calcuUsbFree() {
        calcuStorageFree(true, platformDeptsInstance.getUsbRootPath(), mUSBDriver.isMounted(), usbIsFull);
    }

    public void calcuSdcardFree() {
        calcuStorageFree(false, platformDeptsInstance.getSdcardRootPath(), mSDDriver.isMounted(), sdcardIsFull);
    }

    /**
     * Stores the free space and the full flag for one drive, and notifies only when the new flag
     * differs from the flag passed in. Example: with 300 MiB free on a mounted drive, isFull is
     * true; if the previous flag was false or null, a notification fires, but if it was already
     * true, none does.
     */
    private void calcuStorageFree(boolean isUsb, String rootPath, boolean mounted, Boolean previousFullFlag) {
        // File.getFreeSpace returns 0 when the path names no partition, so an absent root reads as
        // zero free bytes.
        long freeSpace = new File(rootPath).getFreeSpace();
        Boolean isFull = null;
        // When the drive is not mounted, isFull stays null: the stored flag becomes false and no
        // change notification is sent.
        if (freeSpace < STORAGE_FULL_THREDHOLD && mounted)
            isFull = true;
        else if (freeSpace >= STORAGE_FULL_THREDHOLD && mounted)
            isFull = false;
        if (isUsb) {
            usbFreeSpace = freeSpace;
            usbIsFull = isFull != null ? isFull : false;
        } else {
            sdcardFreeSpace = freeSpace;
            sdcardIsFull = isFull != null ? isFull : false;
        }

        if (isFull != null) {
            if (!isFull.equals(previousFullFlag)) {
                if (isUsb) {
                    notifyTrack(56);
                } else {
                    notifyTrack(55);
                }
            }
        }
    }

    /**
     * Probes block devices to tell whether a drive is physically present. For USB it checks sda1
     * to sdt1 ('a' plus 0 to 19), and for the SD card it checks mmcblk1p1 to mmcblk19p1, starting
     * at 1 so mmcblk0 is never tested. One code is sent on the first hit and another if none
     * exists.
     */
    public void checkMountStatus(String path) {
        boolean exists = false;
        if (platformDeptsInstance.isUsbPathOrParent(path)) {
            for (int i = 0; i < 20; i++) {
                File device = new File(String.format("/dev/block/sd%c1", 'a' + i));
                exists = device.exists();
                if (exists) {
                    notifyTrack(71);
                    break;
                }
            }
            if (!exists) {
                notifyTrack(72);
            }
        } else if (platformDeptsInstance.isSdcardPathOrParent(path)) {
            for (int i = 1; i < 20; i++) {
                File device = new File("/dev/block/mmcblk" + i + "p1");
                exists = device.exists();
                if (exists) {
                    notifyTrack(73);
                    break;
                }
            }
            if (!exists) {
                notifyTrack(74);
            }
        }
    }

    /* a block device present while the drive is not mounted means its format is not supported */
    public void checkUnsupportedFormat() {
        // Each drive is probed only when it is not mounted, since a present device that isn't
        // mounted is what this check looks for.
        if (!isUsbMounted()) {
            for (int i = 0; i < 20; i++) {
                File device = new File(String.format("/dev/block/sd%c1", 'a' + i));
                if (device.exists()) {
                    Log.d(TAG, "NOTIFY_USB_UNSUPPORTED_FORMAT");
                    notifyTrack(71);
                    break;
                }
            }
        }
        if (!isSdcardMounted()) {
            for (int i = 1; i < 20; i++) {
                File device = new File("/dev/block/mmcblk" + i + "p1");
                if (device.exists()) {
                    Log.d(TAG, "NOTIFY_SDCARD_UNSUPPORTED_FORMAT");
                    notifyTrack(73);
                    return;
                }
            }
        }
    }

    /**
     * These constants are the values stored in mSondeList, while mSondeState is an index into that
     * list; the two coincide only while every frequency is enabled.
     */
    public static final int SONDE_OFF = 0;
    public static final int SONDE_512 = 1;
    public static final int SONDE_640 = 2;
    public static final int SONDE_33 = 3;
    private int mSondeState;
    /**
     * Set whenever an enable flag changes, so the list is rebuilt lazily on the next
     * moveToNextSonde or setFlagSonde call.
     */
    private boolean mSondeListDirty = true;

    /**
     * Measured in hours by refreshSondeAutoOffTimer, so an enabled sonde switches itself off after
     * one hour.
     */
    private static final long SONDE_AUTO_OFF_DELAY = 1;
    private ScheduledFuture<?> mSondeAutoOffFuture = null;

    /**
     * Starts true, and forceSondeOffAtStartup sets it again, so the first MCU connection after
     * start-up is told to force the sonde off.
     */
    private boolean mForceSondeOffOnNextMcuConnect = true;

    /**
     * One-shot read: the first caller after the flag is set gets true and clears it, and later
     * callers get false until it is set again.
     */
    public synchronized boolean consumeForceSondeOffOnNextMcuConnect() {
        if (mForceSondeOffOnNextMcuConnect) {
            mForceSondeOffOnNextMcuConnect = false;
            return true;
        }
        return false;
    }

    /**
     * Resets the selection to the off entry and cancels any pending timer, then announces it so
     * displays show the sonde as off from the start.
     */
    private synchronized void forceSondeOffAtStartup() {
        mForceSondeOffOnNextMcuConnect = true;
        mSondeState = SONDE_OFF;
        cancelSondeAutoOffTimer();
        notifyTrack(38);
        notifyTrack(5);
    }

    /**
     * Leaves a running timer untouched when the sonde was already on and stays on, so changing
     * frequency does not extend the one hour. Turning it on from off starts a fresh timer, and
     * turning it off cancels the timer.
     */
    private synchronized void refreshSondeAutoOffTimer(boolean wasEnabled) {
        if (!sondeEnabled()) {
            cancelSondeAutoOffTimer();
            return;
        }

        // Only when all three conditions hold is the existing schedule kept; otherwise the code
        // falls through and replaces it.
        if (wasEnabled && mSondeAutoOffFuture != null && !mSondeAutoOffFuture.isDone()) {
            return;
        }

        cancelSondeAutoOffTimer();
        mSondeAutoOffFuture = Executor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Sonde auto-off timer expired.");
                setSonde(false);
            }
        }, SONDE_AUTO_OFF_DELAY, TimeUnit.HOURS);
    }

    /**
     * cancel(false) lets an expiry that is already running finish instead of interrupting it.
     */
    private synchronized void cancelSondeAutoOffTimer() {
        if (mSondeAutoOffFuture != null) {
            mSondeAutoOffFuture.cancel(false);
            mSondeAutoOffFuture = null;
        }
    }

    /**
     * Rebuilds the list with the off entry first, followed by each frequency the settings enable,
     * and keeps the current selection by value where it can. Example: with list [OFF, 512, 640,
     * 33] and index 2 (640), disabling 512 gives [OFF, 640, 33] and the index becomes 1, still on
     * 640.
     */
    private synchronized void initSondeList() {
        int oldFreq = SONDE_OFF;
        // The bounds check protects the first build, when the list is empty, and any index left
        // over from a longer list.
        if (mSondeList.size() > 0 && mSondeState < mSondeList.size()) {
            oldFreq = mSondeList.get(mSondeState);
        }
        mSondeList = new ArrayList<Integer>(4);
        mSondeList.add(SONDE_OFF);
        if (mUserSetting != null) {
            if (mUserSetting.is512Enabled())
                mSondeList.add(SONDE_512);
            if (mUserSetting.is640Enabled())
                mSondeList.add(SONDE_640);
            if (mUserSetting.is33KEnabled())
                mSondeList.add(SONDE_33);
        }
        // If the old frequency was disabled, the selection falls back to index 0, the off entry.
        if (mSondeList.contains(oldFreq)) {
            mSondeState = mSondeList.indexOf(oldFreq);
        } else {
            mSondeState = SONDE_OFF;
        }
    }

    /**
     * Declared after the methods that use it, but field initialisers run before the constructor
     * body, so the list exists before init calls initSondeList.
     */
    private List<Integer> mSondeList = new ArrayList<Integer>(4);

    /**
     * Maps the value at the current index to a string resource; any value that isn't recognised
     * shows as off.
     */
    public int getCurrentSondeText() {
        switch (mSondeList.get(mSondeState)) {
            default:
            case SONDE_OFF:
                return R.string.sonde_off;
            case SONDE_512:
                return R.string.hz512;
            case SONDE_640:
                return R.string.hz640;
            case SONDE_33:
                return R.string.hz33k;
        }
    }

    /**
     * Unlike getCurrentSondeText and getSondeFreq, this checks the index against the list size and
     * reports off when it is out of range.
     */
    public int getCurrentSonde() {
        if (mSondeState >= 0 && mSondeState < mSondeList.size()) {
            return mSondeList.get(mSondeState);
        } else {
            return SONDE_OFF;
        }
    }

    @Override
    public boolean sondeEnabled() {
        return getCurrentSonde() != SONDE_OFF;
    }

    @Override
    public int getVideoQuality() {
        return 5;
    }

    @Override
    public void cancelCopy() {
    }

    @Override
    public Pair<Integer, String> getCopyFilesProgress() {
        // not implemented
        return null;
    }

    @Override
    public void copyFiles(String clientID, String camera, String logger, List<Triple<String, String, Long>> files) {
        // not implemented
    }

    @Override
    public void setVideoResolution(int height, int fps, Integer bitrate) {
        // not implemented
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getVideoFPS() {
        return 0;
    }

    @Override
    public void playerOpen(String s, String s1, String s2) {
        // not implemented
    }

    @Override
    public void playerCtrl(String s, String s1) {
        // not implemented
    }

    @Override
    public void playerSeek(String s, long l) {
        // not implemented
    }

    @Override
    public void playerRelease(String s) {
        // not implemented
    }

    @Override
    public int getUpdateProgress() {
        return updateProgress;
    }

    @Override
    public String getUpdateStatus() {
        return updateStatus;
    }

    private int updateProgress = -1;
    private String updateStatus = "";

    /**
     * Tries the stored serial number first, then the hotspot name with its prefix stripped, and
     * reports "N / A" when both are null or blank.
     */
    @Override
    public String getSerialNo() {
        String sn = getSN();
        if (sn == null || sn.trim().length() == 0) {
            sn = getSerialNoFromHotspotSSID();
        }
        if (sn == null || sn.trim().length() == 0) {
            return "N / A";
        } else {
            return sn.trim();
        }
    }

    /**
     * The prefix with a trailing dash is tested before the bare one, so the dash doesn't remain at
     * the start of the result; a name with neither prefix comes back unchanged.
     */
    private String getSerialNoFromHotspotSSID() {
        String sn = getHotspotSSID();
        if (sn == null) return null;
        {
            final String prefix1 = "vCamMX-";
            final String prefix2 = "vCamMX";
            if (sn.startsWith(prefix1)) {
                sn = sn.substring(prefix1.length());
            } else if (sn.startsWith(prefix2)) {
                sn = sn.substring(prefix2.length());
            }
        }
        return sn;
    }

    /**
     * The 33K entry is reported as 32768 Hz, whereas moveToNextSonde caches 33000 for it;
     * setFlagSonde accepts either number.
     */
    @Override
    public int getSondeFreq() {
        switch (mSondeList.get(mSondeState)) {
            case SONDE_512:
                return 512;
            case SONDE_640:
                return 640;
            case SONDE_33:
                return 32768;
            default:
            case SONDE_OFF:
                return 0;
        }
    }

    /**
     * Cycles to the next enabled entry and wraps to the off entry after the last. Example: with
     * [OFF, 512, 33] the index goes 0, 1, 2, 0. cacheSondeFreq is updated only for non-off
     * entries, so turning off keeps the last frequency for setFlagSonde(true) to restore.
     */
    public int moveToNextSonde() {
        if (mSondeListDirty) {
            initSondeList();
            mSondeListDirty = false;
        }
        // Captured before the index moves so refreshSondeAutoOffTimer can tell a frequency change
        // from a fresh switch-on.
        boolean wasEnabled = sondeEnabled();
        mSondeState += 1;
        if (mSondeState >= mSondeList.size()) {
            mSondeState = SONDE_OFF;
        }
        switch (mSondeList.get(mSondeState)) {
            case SONDE_512:
                cacheSondeFreq = 512;
                break;
            case SONDE_640:
                cacheSondeFreq = 640;
                break;
            case SONDE_33:
                cacheSondeFreq = 33000;
                break;
        }
        refreshSondeAutoOffTimer(wasEnabled);
        notifyTrack(38);
        notifyTrack(5);
        return mSondeList.get(mSondeState);
    }

    /**
     * Turns the sonde on at the cached frequency, or off. Example: with list [OFF, 640] and cache
     * 640, the state becomes SONDE_640 = 2, and indexOf(2) = 1 selects 640. With cache 512,
     * SONDE_512 = 1 is not in the list, so indexOf gives -1 and max clamps the index to 0, which
     * is off.
     */
    public synchronized void setFlagSonde(boolean enable) {
        if (mSondeListDirty) {
            initSondeList();
            mSondeListDirty = false;
        }
        boolean wasEnabled = sondeEnabled();
        if (!enable) {
            mSondeState = SONDE_OFF;
        } else {
            // Both 32768 and 33000 select the 33K entry, matching what getSondeFreq reports and
            // what moveToNextSonde caches.
            switch (cacheSondeFreq) {
                case 512:
                    mSondeState = SONDE_512;
                    break;
                case 640:
                    mSondeState = SONDE_640;
                    break;
                case 32768:
                case 33000:
                    mSondeState = SONDE_33;
                    break;
                default:
                    mSondeState = SONDE_OFF;
            }
        }
        // mSondeState is an index into mSondeList: a sonde that the settings leave out stays off
        mSondeState = Math.max(mSondeList.indexOf(mSondeState), SONDE_OFF);
        refreshSondeAutoOffTimer(wasEnabled);
        notifyTrack(38);
        notifyTrack(5);
    }

    /**
     * Only caches the frequency while the sonde is off; when it is on, setFlagSonde re-selects so
     * the new frequency takes effect immediately.
     */
    @Override
    public void setSondeFreq(int freq) {
        cacheSondeFreq = freq;
        if (sondeEnabled()) {
            setFlagSonde(true);
        }
    }

    @Override
    public void resetAll() {

    }

    @Override
    public int getLightsLevel() {
        return getCameraHeadLight();
    }

    @Override
    public void tuneLights(final int lightPwm) {
        setCameraHeadLight(lightPwm);
    }


    @Override
    public void coaxTurnAE(boolean on) {
    }

    @Override
    public boolean coaxAEOn() {
        return false;
    }

    @Override
    public boolean coaxSetReg(int coaxRegAddress, byte coaxRegValue) {
        return false;
    }

    @Override
    public int coaxReadReg(int coaxRegAddress) {
        return 0;
    }

    @Override
    public void setLineTrace(int mode) {
    }

    @Override
    public int getLineTrace() {
        return 0;
    }

    @Override
    public void setSonde(boolean e) {
        setFlagSonde(e);
    }

    /**
     * Set together by setDistance; getDistanceValue divides mDistance by 100, so a stored 1234 is
     * reported as 12.34.
     */
    private int mDistance = 0;
    private int mDistanceM = 0;
    private int mDistanceDM = 0;

    public void setDistance(int dis, int dism, int disdm) {
        mDistance = dis;
        mDistanceM = dism;
        mDistanceDM = disdm;
        broadcastNotification(31);
    }

    public int getDistance() {
        return mDistance;
    }

    public int getDistanceM() {
        return mDistanceM;
    }

    public int getDistanceDM() {
        return mDistanceDM;
    }

    private int cacheSondeFreq = 512;
    /**
     * null means not yet read; isWifiOn loads it from settings on first use and falls back to
     * false before init.
     */
    private Boolean isWifiEnabled = null;
    private boolean isWifiConnected = false;
    private boolean isHotspotConnected = false;

    @Override
    public void setWifiOn(final boolean on) {
        isWifiEnabled = on;
        if (mUserSetting != null) {
            mUserSetting.setWifiOn(isWifiEnabled);
        }
        notifyTrack(32);
    }

    /**
     * The SSID is kept only while connected and cleared on disconnect, so connectedWifiSSID
     * returns null when not connected.
     */
    public void setWifiConnected(boolean on, String ssid) {
        isWifiConnected = on;
        wifiConnectedSSID = on ? ssid : null;
        notifyTrack(49);
    }

    @Override
    public boolean isWifiOn() {
        if (isWifiEnabled == null) {
            if (mUserSetting != null) {
                isWifiEnabled = mUserSetting.isWifiOn();
            } else {
                isWifiEnabled = false;
            }
        }
        return isWifiEnabled;
    }

    public boolean isWifiConnected() {
        return isWifiConnected;
    }

    private String wifiConnectedSSID;

    public String connectedWifiSSID() {
        return wifiConnectedSSID;
    }

    public void wifiStartScan() {
        notifyTrack(33);
    }

    public void setHotspotConnected(boolean on) {
        isHotspotConnected = on;
        notifyTrack(49);
    }

    public boolean isHotspotConnected() {
        return isHotspotConnected;
    }

    /**
     * 0 until the first touch, so cdcCheckTimeValid reports false before any check has been
     * recorded.
     */
    private long cdcLastCheckTime = 0;

    public synchronized void touchCDCCheckTime() {
        cdcLastCheckTime = Calendar.getInstance().getTimeInMillis();
    }

    public static final int CDC_CHECK_LOOP = 10 * 1000;//10s

    /**
     * True for 10 seconds after the last touch. Example: a touch at 5,000 ms and a query at 14,999
     * ms gives a difference of 9,999, which is valid; at 15,000 ms it is not.
     */
    public synchronized boolean cdcCheckTimeValid() {
        return (Calendar.getInstance().getTimeInMillis() - cdcLastCheckTime) < CDC_CHECK_LOOP;
    }


    /*while the power key level is 1, the unit stays on*/
    public int powerIntLevel = 1;

    /**
     * Acts only on the transition from 1 to 0; the level stays 0 afterwards and nothing in this
     * class sets it back to 1, so later 0 readings are ignored.
     */
    public synchronized void setPowerIntLevel(Byte level) {
        if (level == 0 && 1 == this.powerIntLevel) {
            this.powerIntLevel = 0;
            Log.d(TAG, "The Power key is long pressed, the unit will shutdown.");
            // If a recording is running, observers are told before poweroff, which itself blocks
            // for 3 seconds before cutting power.
            if (isRecording()) {
                triggerPreShutdown();
                Log.d(TAG, "record stopped");
            }
            poweroff();
        }
    }

    private String mSdpString;

    public void setSdpString(String sdp) {
        mSdpString = sdp;
    }

    public String getSdpString() {
        return mSdpString;
    }

    /**
     * The output name and ids are not used; the request goes to the activity registered through
     * setRecordActivity and is dropped when none is registered.
     */
    @Override
    public void startRecord(String outputFileName, String id, String jobId) {
        // The field is copied once so the null check and the UI-thread lambda use the same
        // activity even if it is replaced meanwhile.
        RecordActivity ra = recordActivity;
        // The record button's path; a press while recording or starting would stop instead.
        if (ra != null) ra.runOnUiThread(() -> {
            if (!isRecording() && !ra.getRecordStarting()) ra.recordButtonPressed();
        });
    }

    public void setRecordingLastTime(Integer currentPosition) {
        notifyTrack(51);
    }

    @Override
    public void syncDisk(String filePath, SharedMachine.DoneCallback callback) {

    }

    @Override
    public String getSyncDiskOptId() {
        return null;
    }

    /**
     * The id and split flag are not used; stopping is delegated to the registered activity on its
     * UI thread.
     */
    @Override
    public void stopRecord(String id, boolean isAutoSplit) throws IOException {
        RecordActivity ra = recordActivity;
        if (ra != null) ra.runOnUiThread(ra::stopRecord);
    }

    /**
     * Does nothing unless an activity and its media container both exist at call time.
     */
    @Override
    public void pauseRecord() {
        RecordActivity ra = recordActivity;
        if (ra != null && ra.aviContainer != null) ra.runOnUiThread(ra.aviContainer::pause);
    }

    @Override
    public void resumeRecord() {
        RecordActivity ra = recordActivity;
        if (ra != null && ra.aviContainer != null) ra.runOnUiThread(ra.aviContainer::resume);
    }

    /**
     * A muted request turns voice-over off, which sends the microphone-off command to the MCU.
     */
    @Override
    public void muteRecord(String clientId, boolean mute) {
        // The voice-over switch that F9 toggles.
        setVoiceOver(!mute);
        checkWifiInterference(false);
    }

    @Override
    public void takeSnapshot(String path, String optId) {
        RecordActivity ra = recordActivity;
        // The snapshot path of the F7 key.
        if (ra != null) ra.runOnUiThread(() -> ra.onKeyDown(KeyEvent.KEYCODE_F7,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7)));
    }

    public void setMediaProcessID(String mediaProcessID) {

    }

    /**
     * Starts true and is changed only through setInCharge, which notifies observers only when the
     * value actually flips.
     */
    private boolean inCharge = true;

    public boolean isInCharge() {
        return inCharge;
    }

    public void setInCharge(boolean bat) {
        if (inCharge != bat) {
            Logger.INSTANCE.logI(Logger.Code.STATE_CHANGE, "In Charge: " + bat);
            inCharge = bat;
            notifyTrack(48);
            broadcastNotification(68);
            notifyTrack(46);
        }
    }

    private double batteryPercentage = 0.0d;

    public double getBatteryPercentage() {
        return batteryPercentage;
    }

    private boolean isBatteryReceived = false;

    public boolean isBatteryReceived() {
        return isBatteryReceived;
    }

    /**
     * The percentage is a fraction from 0 to 1; values above 0.98 snap to 1.0. The low-battery
     * state depends only on the ADC reading: 7 or below marks low and notifies once, and 2 or
     * below also powers off unless charging. Example: adc 2 while not charging calls poweroff on
     * every such report.
     */
    public void setBatteryPercentage(double percent, int adc) {
        Logger.INSTANCE.logI(Logger.Code.STATE_CHANGE, "Battery: " + percent + " " + adc);

        isBatteryReceived = true;

        // Snapping near-full readings to exactly 1.0 means batteryLevel reports 100 instead of 99.
        if (percent > 0.98d) {
            percent = 1.0f;
        }
        if (batteryPercentage != percent) {
            batteryPercentage = percent;
            notifyTrack(48);
            broadcastNotification(68);
        }
        // mBatteryLow makes the notification fire only on a change between low and not low, not on
        // each report.
        if (adc <= 7) {//electric quantity is low
            if (!mBatteryLow) {
                mBatteryLow = true;
                //electric quantity is low, should show the shutdown counter
                notifyTrack(46);
                Log.d(TAG, "nofify battery low");
            }
            if (adc <= 2) {
                if (!isInCharge()) {
                    Logger.INSTANCE.logI(Logger.Code.STATE_CHANGE, "Battery too low, shutdown");
                    poweroff();
                }
            }
        } else {
            if (mBatteryLow) {
                mBatteryLow = false;
                //electric quantity is high, should hide the shutdown counter
                notifyTrack(46);
                Log.d(TAG, "nofify battery high");
            }
        }
    }

    private boolean mShowShutdownCounter = false;

    private boolean mBatteryLow = false;

    /**
     * The counter shows only while the battery is low and not charging, so plugging in hides it
     * without a new battery report.
     */
    public boolean getShowShutdownCounter() {
        return mBatteryLow && !isInCharge();
    }

    /**
     * Runs the task on the shared single-thread executor, behind any earlier tasks, including the
     * USB service queries.
     */
    public void submitRunnable(Runnable runnable) {
        singleExecutor.submit(runnable);
    }

    /**
     * Blocks the caller for about 3 seconds: file systems are synced first, and the MCU is told to
     * cut power only after the wait so pending writes reach storage.
     */
    public void poweroff() {
        Logger.INSTANCE.logE(Logger.Code.STATE_CHANGE, "Power OFF", null);
        com.zalvetia.vcammini.utils.Utils.su("sync");

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            //empty
        }

        // Goes through writeToUsb, so with no MCU connection the command is only logged and the
        // unit stays on.
        writeToUsb(ControlProtocal.POWER_KILL);
    }

    private String dateFormat;
    private String timeFormat;

    private boolean voiceOver = false;

    /**
     * The local flag is updated even when no MCU connection exists, in which case the command is
     * only logged.
     */
    public void setVoiceOver(boolean val) {
        Logger.INSTANCE.logI(Logger.Code.SET_STATE, "setVoiceOver: " + val);
        voiceOver = val;
        if (val) {
            writeToUsb(ControlProtocal.MICROPHONE_ON);
        } else {
            writeToUsb(ControlProtocal.MICROPHONE_OFF);
        }
        notifyTrack(47);
    }

    public boolean isVoiceOver() {
        return voiceOver;
    }

    /**
     * Builds the argument for the shell date command; the English locale keeps the digits in ASCII
     * whatever the device language.
     */
    private SimpleDateFormat systemDateSetFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.ENGLISH);

    @Override
    public void updateSystemTime(Date time) {
        setTime(time);
    }

    /**
     * Only the patterns change: the current language and distance unit are passed back unchanged
     * to saveRegion.
     */
    @Override
    public void setDateTimeFormat(SimpleDateFormat d, SimpleDateFormat t) {
        String dateFormat = d.toPattern();
        String timeFormat = t.toPattern();
        saveRegion(getLanguage(), dateFormat, timeFormat, isMeter());
    }

    @Override
    public void distanceZeroOut() {
        writeToUsb(ControlProtocal.DISTANCE_RESET);
    }

    /**
     * Needs root through the su helper: the first command sets the system clock and the second
     * copies it to the hardware clock so it survives a reboot.
     */
    public void setTime(Date date) {
        String d = systemDateSetFormat.format(date);
        Log.d(TAG, "date -s " + d);
        com.zalvetia.vcammini.utils.Utils.su(new String[]{"date -s " + d, "busybox hwclock -w"}, 300);// write the system time back to the hardware clock
        notifyTrack(44);
    }

    @Override
    public void broadcastNotification(int what) {
        notifyTrack(what);
    }

    @Override
    public File[] listFiles() {
        return new File[0];
    }

    /**
     * Uses reflection on the hidden platform class ActivityManagerNative to fetch the global
     * configuration, mark the locale as user-set, and push it back. Any failure, such as a missing
     * method, is logged and the locale stays unchanged.
     */
    public void setLocal(Locale locale) {
        try {
            Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
            Method methodGetDefault = amnClass.getMethod("getDefault");
            methodGetDefault.setAccessible(true);
            Object amn = methodGetDefault.invoke(amnClass);
            Method methodGetConfiguration = amnClass.getMethod("getConfiguration");
            methodGetConfiguration.setAccessible(true);
            Configuration config = (Configuration) methodGetConfiguration.invoke(amn);
            // userSetLocale is set so the system treats the new locale as chosen by the user.
            Field f = config.getClass().getField("userSetLocale");
            f.setBoolean(config, true);
            config.locale = locale;
            Log.i(TAG, "Change locale to " + locale);
            Method methodUpdateConfiguration = amnClass.getMethod("updateConfiguration", Configuration.class);
            methodUpdateConfiguration.setAccessible(true);
            methodUpdateConfiguration.invoke(amn, config);
        } catch (Exception e) {
            Log.e(TAG, "Failed to change local.", e);
        }
    }

    public void setRecordActivity(RecordActivity rec) {
        recordActivity = rec;
    }

    public RecordActivity getRecordActivity() {
        return recordActivity;
    }

    /**
     * Passes only flags that share a bit with 0x23 (bits of value 1, 2 and 32). Example: flag 4
     * gives 4 & 0x23 = 0 and is dropped, while flag 34 gives 34 & 0x23 = 34 and notifies.
     */
    void notifyOthers(int flag) {
        if ((flag & 0x23) > 0) {
            notifyTrack(35);
        }
    }

    /**
     * Like the other settings pass-throughs in this class, the write is silently dropped before
     * init has loaded the user settings.
     */
    @Override
    public void setCameraBrightness(int brightness) {
        if (mUserSetting != null) {
            mUserSetting.setCameraBrightness(brightness);
        }
    }

    @Override
    public MXOsdState getOsdState() {
        return osdState;
    }

    /**
     * Client-state changes are forwarded unfiltered as notification codes to this object's
     * observers.
     */
    ClientsState clientsState = new ClientsState(flag -> {
        notifyTrack(flag);
        return null;
    });

    @Override
    public ClientsState getClientsState() {
        return clientsState;
    }

    @Override
    public boolean isDiskSynced() {
        return false;
    }

    @Override
    public boolean isDiskSyncing() {
        return false;
    }

    @Override
    public String getMachineName() {
        return "vCamMX";
    }

    @Override
    public void reboot() {

    }

    @Override
    public void logException(Throwable t) {
        Log.e(TAG, t.getLocalizedMessage(), t);
    }

    @Override
    public String getUsbStorageInfo() {
        if (USBDriver.getInstance().isMounted())
            return com.zalvetia.vcammini.system.MachineState.getPlatformDepts().getUsbRootPath();
        return null;
    }

    @Override
    public File getUsbWorkingFolder() {
        if (USBDriver.getInstance().isMounted())
            return new File(com.zalvetia.vcammini.system.MachineState.getPlatformDepts().getUsbRootPath());
        return null;
    }

    /**
     * Blocking call that reports progress through the callback: -1 for an unknown or unmounted
     * drive, 0 before formatting, then 100 or -1 after. Example: "FOO" gives no driver and is
     * reported as the HDD type with -1.
     */
    @Override
    public void storageFormat(String s, FormatHandler.FormatCb formatCb) {
        // Drives are named as getStorageInfo names them; the callback knows the SD card as HDD.
        StorageDriver driver = "USB".equals(s) ? mUSBDriver : "SDCARD".equals(s) ? mSDDriver : null;
        // An unknown name yields a null driver, which is not the USB driver, so its failure is
        // reported under the HDD type.
        KeyChanged.StorageType type = driver == mUSBDriver ? KeyChanged.StorageType.USB : KeyChanged.StorageType.HDD;
        if (driver == null || !driver.isMounted()) {
            formatCb.putJsonKeyFormat(type, -1);
            return;
        }
        formatCb.putJsonKeyFormat(type, 0);
        // As the storage screen does it: format, then recalculate the free space.
        boolean formatted = driver.formatToFat32();
        // Both drives are recalculated, not just the formatted one, so observers get fresh
        // free-space states for each mounted drive.
        calcuUsbFree();
        calcuSdcardFree();
        formatCb.putJsonKeyFormat(type, formatted ? 100 : -1);
    }

    /**
     * The callback runs once per mounted drive, so a caller may receive zero, one or two results.
     */
    @Override
    public void getStorageInfo(StorageInfoHandler.StorageInfoCB cb) {
        if (USBDriver.getInstance().isMounted()) {
            File usbFolder = new File(com.zalvetia.vcammini.system.MachineState.getPlatformDepts().getUsbRootPath());
            cb.getStorageInfoValue(StorageInfoHandler.Drive.USB, usbFolder.getTotalSpace(), usbFolder.getFreeSpace());
        }
        if (SDDriver.getInstance().isMounted()) {
            File sdFolder = new File(com.zalvetia.vcammini.system.MachineState.getPlatformDepts().getSdcardRootPath());
            cb.getStorageInfoValue(StorageInfoHandler.Drive.SDCARD, sdFolder.getTotalSpace(), sdFolder.getFreeSpace());
        }
    }

    /**
     * Rounds the stored fraction to a whole percent. Example: 0.456 × 100 = 45.6, which rounds to
     * 46.
     */
    @Override
    public int batteryLevel() {
        return (int) Math.round(getBatteryPercentage() * 100.0);
    }

    @Override
    public int batteryVoltage() {
        return 0;
    }

    @Override
    public int batteryTemperature() {
        return 0;
    }

    @Override
    public boolean batteryCharging() {
        return inCharge;
    }

    private final WifiSignalReader wifiSignalReader = new WifiSignalReader();

    @Override
    public int getWiFiSignalRSSI(String ip) {
        return wifiSignalReader.read(ip);
    }

    /**
     * Recording is read from the registered activity's media container; with no activity or no
     * container the answer is false.
     */
    @Override
    public boolean isRecording() {
        RecordActivity ra = recordActivity;
        if (ra != null) {
            IMediaContainer container = ra.aviContainer;
            return container != null && container.isStartted();
        }
        return false;
    }

    @Override
    public long getRecordVideoSize() {
        return 0;
    }

    @Override
    public long getRecordVideoLen() {
        return 0;
    }

    /**
     * Each value goes through its own setter, so each is dropped when the settings are not yet
     * loaded.
     */
    @Override
    public void setCameraSettings(int brightness, int contrast, int hue, int saturation) {
        setCameraBrightness(brightness);
        setCameraContrast(contrast);
        setCameraHue(hue);
        setCameraSatu(saturation);
    }

    @Override
    public void setCameraSharpness(int sharpness) {
        if (mUserSetting != null) {
            mUserSetting.setCameraSharpness(sharpness);
        }
    }

    @Override
    public int getCameraSharpness() {
        if (mUserSetting != null) {
            return mUserSetting.getCameraSharpness();
        }
        return 0;
    }

    @Override
    public int getCameraBrightness() {
        if (mUserSetting != null) {
            return mUserSetting.getCameraBrightness();
        }
        return 0;
    }

    @Override
    public void setCameraContrast(int contrast) {
        if (mUserSetting != null) {
            mUserSetting.setCameraContrast(contrast);
        }
    }

    @Override
    public int getCameraContrast() {
        if (mUserSetting != null) {
            return mUserSetting.getCameraContrast();
        }
        return 0;
    }

    @Override
    public void setCameraHue(int hue) {
        if (mUserSetting != null) {
            mUserSetting.setCameraHue(hue);
        }
    }

    @Override
    public int getCameraHue() {
        if (mUserSetting != null) {
            return mUserSetting.getCameraHue();
        }
        return 0;
    }

    @Override
    public void setCameraSatu(int satu) {
        if (mUserSetting != null) {
            mUserSetting.setCameraSatu(satu);
        }
    }

    @Override
    public int getCameraSatu() {
        if (mUserSetting != null) {
            return mUserSetting.getCameraSatu();
        }
        return 0;
    }

    @Override
    public void setDisplayHue(int hue) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayHue(hue);
        }
    }

    @Override
    public int getDisplayHue() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayHue();
        }
        return 0;
    }

    @Override
    public void setDisplaySaturation(int saturation) {
        if (mUserSetting != null) {
            mUserSetting.setDisplaySaturation(saturation);
        }
    }

    @Override
    public int getDisplaySaturation() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplaySaturation();
        }
        return 0;
    }

    @Override
    public void setDisplayLuminance(int l) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayLuminance(l);
        }
    }

    @Override
    public int getDisplayLuminance() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayLuminance();
        }
        return 0;
    }

    @Override
    public void setDisplayRed(int r) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayRed(r);
        }
    }

    @Override
    public int getDisplayRed() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayRed();
        }
        return 0;
    }

    @Override
    public void setDisplayGreen(int g) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayGreen(g);
        }
    }

    @Override
    public int getDisplayGreen() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayGreen();
        }
        return 0;
    }

    @Override
    public void setDisplayBlue(int b) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayBlue(b);
        }
    }

    @Override
    public int getDisplayBlue() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayBlue();
        }
        return 0;
    }

    @Override
    public void setDisplayHueDefault(final float val) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayHueDefault(val);
        }
    }

    @Override
    public float getDisplayHueDefault() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayHueDefault();
        }
        return 0.0f;
    }

    public void triggerPreShutdown() {
        notifyTrack(69);
    }

    public void triggerStopRecord() {
        notifyTrack(70);
    }

    @Override
    public void setDisplaySaturationDefault(final float val) {
        if (mUserSetting != null) {
            mUserSetting.setDisplaySaturationDefault(val);
        }
    }

    @Override
    public float getDisplaySaturationDefault() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplaySaturationDefault();
        }
        return 0.0f;
    }

    @Override
    public void setDisplayLuminanceDefault(final float val) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayLuminanceDefault(val);
        }
    }

    @Override
    public float getDisplayLuminanceDefault() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayLuminanceDefault();
        }
        return 0.0f;
    }

    @Override
    public void setDisplayRedDefault(final float val) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayRedDefault(val);
        }
    }

    @Override
    public float getDisplayRedDefault() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayRedDefault();
        }
        return 0.0f;
    }

    @Override
    public void setDisplayGreenDefault(final float val) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayGreenDefault(val);
        }
    }

    @Override
    public float getDisplayGreenDefault() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayGreenDefault();
        }
        return 0.0f;
    }

    @Override
    public void setDisplayBlueDefault(final float val) {
        if (mUserSetting != null) {
            mUserSetting.setDisplayBlueDefault(val);
        }
    }

    @Override
    public float getDisplayBlueDefault() {
        if (mUserSetting != null) {
            return mUserSetting.getDisplayBlueDefault();
        }
        return 0.0f;
    }

    @Override
    public int getCameraSaturation() {
        return getCameraSatu();
    }

    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public void setJobName(String jobName) {
        this.jobName = jobName;
        notifyTrack(1);
    }

    @Override
    public String getCurrentJob() {
        return jobName;
    }

    /**
     * Observable ignores notifyObservers unless setChanged was called first; observers run
     * synchronously on the calling thread and receive the code as the argument.
     */
    public void notifyTrack(int what) {
        setChanged();
        notifyObservers(what);
    }

    /**
     * Observers are notified only when the closed state actually changes.
     */
    public void setScreenClosed(boolean b) {
        if (closed != b) {
            closed = b;
            notifyTrack(59);
        }
    }

    public boolean isScreenClosed() {
        return closed;
    }

    private boolean closed = false;

    /**
     * Shared by all callers; getSN creates the file from the hotspot name when it is missing, and
     * changeSN overwrites it.
     */
    private static File mSnFile = new File("/data/sn");
    /**
     * Static cache of the serial number; once set, getSN skips the file until changeSN clears it.
     */
    private static String mSnCache = null;
    /**
     * Returns the cached value, or else the file's trimmed contents, or else, when the file is
     * missing, the hotspot name lowercased with its prefix stripped, which is then written to the
     * file. Returns null when there is no hotspot name or when reading or writing fails.
     */
    public String getSN() {
        if (mSnCache != null) {
            return mSnCache;
        }
        try {
            if (!mSnFile.exists()) {
                String hotspotSSID = getHotspotSSID();
                if (hotspotSSID == null) {
                    return null;
                }
                // Lowercasing first lets the lowercase prefixes match any letter case in the
                // hotspot name.
                String ssid = hotspotSSID.toLowerCase().trim();
                final String prefix1 = "vcammx-";
                final String prefix2 = "vcammx";
                if (ssid.startsWith(prefix1)) {
                    ssid = ssid.substring(prefix1.length());
                } else if (ssid.startsWith(prefix2)) {
                    ssid = ssid.substring(prefix2.length());
                }
                mSnFile.createNewFile();
                FileUtils.write(mSnFile, ssid, Charsets.UTF_8, false);
                mSnCache = ssid;
            } else {
                mSnCache = FileUtils.readFileToString(mSnFile, Charsets.UTF_8).trim();
            }
            return mSnCache;
        } catch (Exception e) {
            Log.e(TAG, "Failed to read the sn", e);
        }
        return null;
    }

    /**
     * Runs of whitespace become single dashes after trimming. Example: " AB 12  C " becomes
     * "AB-12-C". The file is written only when the result differs from the current number, and the
     * cache is cleared so the next getSN reads the new value.
     */
    @Override
    public void changeSN(String newSN) {
        String s = newSN.trim().replaceAll("\\s+", "-");
        String oldSN = getSN();
        if (!s.equals(oldSN)) {
            try {
                FileUtils.write(mSnFile, s, Charsets.UTF_8, false);
                mSnCache = null;
                notifyTrack(32);
            } catch (Exception e) {
                Log.e(TAG, "Failed to change the sn", e);
            }
        }
    }

    /**
     * null means not yet calculated. The SD flag starts at false instead, so its first query
     * returns that value directly until mount resets it to null or calcuSdcardFree overwrites it.
     */
    private Boolean usbIsFull = null;
    private Boolean sdcardIsFull = false;
    private long sdcardFreeSpace = 0;
    private long usbFreeSpace = 0;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public boolean pauseLight(boolean pause) {
        return false;
    }

    @Override
    public boolean isLightPaused() {
        return false;
    }

    @Override
    public void setPowerSavingMode(boolean sleep) {

    }

    @Override
    public boolean isPowerSavingMode() {
        return false;
    }

    @Override
    public boolean isMeter() {
        if (mUserSetting != null) {
            return mUserSetting.isMeter();
        }
        return true;
    }

    @Override
    public void setDistanceValue(double meters) {

    }

    /**
     * The raw distance is divided by 100, so 250 becomes 2.5.
     */
    @Override
    public double getDistanceValue() {
        return mDistance / 100.0;
    }

    @Override
    public boolean getSupportOtaUpdate() {
        return true;
    }

    @Override
    public boolean getSupportDriveUpdate() {
        return true;
    }

    /**
     * The cached date and time formats are replaced only when settings exist, keeping
     * getDateFormat and getTimeFormat in step with what was saved.
     */
    @Override
    public boolean saveRegion(String language_country, String dateFormat, String timeFormat, Boolean meter_otherwise_feet) {
        boolean changed = false;
        if (mUserSetting != null) {
            changed = mUserSetting.saveRegion(language_country, dateFormat, timeFormat, meter_otherwise_feet);
            this.dateFormat = dateFormat;
            this.timeFormat = timeFormat;
        }
        return changed;
    }

    public void setVersion(String version) {
    }

    /**
     * Appends ".1" to the trimmed contents of the firmware version file; getFirmwareRawVersion
     * returns the same file without the suffix. The fallback text needs the context from init.
     */
    @Override
    public String getVersion() {
        File version = new File("/system/firmware_version");
        if (version.exists() && version.isFile()) {
            try {
                return FileUtils.readFileToString(version).trim() + ".1";
            } catch (IOException e) {
                com.zalvetia.vcammini.utils.Utils.e(e);
            }
            return mCtx.getResources().getString(R.string.not_present);
        } else {
            return mCtx.getResources().getString(R.string.not_present);
        }
    }

    @Override
    public long getBuildTime() {
        return 0;
    }

    /**
     * Only the two known units are applied; any other value, including null, is ignored.
     */
    @Override
    public void setDistanceUnit(KeyChanged.DistanceUnit unit) {
        android.util.Log.i(TAG, "setDistanceUnit: ");
        if (unit == KeyChanged.DistanceUnit.METER) {
            setDistanceUnit(true);
        } else if (unit == KeyChanged.DistanceUnit.FEET) {
            setDistanceUnit(false);
        }
    }

    @Override
    public KeyChanged.DistanceUnit getDistanceUnits() {
        android.util.Log.d(TAG, "getDistanceUnits: ");
        return isMeter() ? KeyChanged.DistanceUnit.METER : KeyChanged.DistanceUnit.FEET;
    }

    @Override
    public void setReelType(KeyChanged.ReelType reelType) {

    }

    @Override
    public KeyChanged.ReelType getReelType() {
        return KeyChanged.ReelType.FT70;
    }

    @Override
    public void setRecordingDuration(String s) {
        if (mUserSetting != null) {
            mUserSetting.setRecordingDuration(s);
        }
    }

    @Override
    public String getRecordingDuration() {
        if (mUserSetting != null) {
            return mUserSetting.getRecordingDuration();
        }
        return "60";
    }

    @Override
    public int getCameraHeadLight() {
        if (mUserSetting != null) {
            return mUserSetting.getCameraHeadLight();
        }
        return 0;
    }

    /**
     * The notifications fire only when the value was actually stored in settings.
     */
    @Override
    public void setCameraHeadLight(int brightness) {
        if (mUserSetting != null) {
            mUserSetting.setCameraHeadLight(brightness);
            notifyTrack(40);
            broadcastNotification(26);
        }
    }

    /**
     * The list is only marked dirty here; it is rebuilt on the next sonde change, so the current
     * selection is kept until then.
     */
    @Override
    public void set512Enabled(boolean enabled) {
        if (mUserSetting != null) {
            mUserSetting.set512Enabled(enabled);
            mSondeListDirty = true;
        }
    }

    @Override
    public boolean is512Enabled() {
        if (mUserSetting != null) {
            return mUserSetting.is512Enabled();
        }
        return false;
    }

    @Override
    public void set640Enabled(boolean enabled) {
        if (mUserSetting != null) {
            mUserSetting.set640Enabled(enabled);
            mSondeListDirty = true;
        }
    }

    @Override
    public boolean is640Enabled() {
        if (mUserSetting != null) {
            return mUserSetting.is640Enabled();
        }
        return false;
    }

    @Override
    public void set33KEnabled(boolean enabled) {
        if (mUserSetting != null) {
            mUserSetting.set33KEnabled(enabled);
            mSondeListDirty = true;
        }
    }

    @Override
    public boolean is33KEnabled() {
        if (mUserSetting != null) {
            return mUserSetting.is33KEnabled();
        }
        return false;
    }

    @Override
    public boolean isSDCardBackup() {
        if (mUserSetting != null) {
            return mUserSetting.isSDCardBackup();
        }
        return false;
    }

    /**
     * Backup needs the setting on and both drives mounted with at least 500 MiB free each.
     */
    public boolean canBackup() {
        return isSDCardBackup() && isSdcardAvailable() && isUsbAvailable();
    }

    @Override
    public void setSDCardBackup(boolean backup) {
        if (mUserSetting != null) {
            mUserSetting.setSDCardBackup(backup);
            notifyTrack(43);
        }
    }

    @Override
    public void setRenameVideo(boolean rename) {
        if (mUserSetting != null) {
            mUserSetting.setRenameVideo(rename);
        }
    }

    @Override
    public boolean isRenameVideo() {
        if (mUserSetting != null) {
            return mUserSetting.isRenameVideo();
        }
        return true;
    }

    @Override
    public void setRenamePicture(boolean rename) {
        if (mUserSetting != null) {
            mUserSetting.setRenamePicture(rename);
        }
    }

    @Override
    public boolean isRenamePicture() {
        if (mUserSetting != null) {
            return mUserSetting.isRenamePicture();
        }
        return true;
    }

    @Override
    public boolean isHotspotOn() {
        /*the hotspot is always reported as on*/
        return true;
    }

    @Override
    public void setHotspotOn(boolean on) {
        if (mUserSetting != null) {
            mUserSetting.setHotspotOn(on);
            notifyTrack(32);
        }
    }

    @Override
    public String getHotspotSSID() {
        if (mUserSetting != null) {
            return mUserSetting.getHotspotSSID();
        }
        return null;
    }

    @Override
    public String setHotspotSSID(String ssid) {
        if (mUserSetting != null) {
            return mUserSetting.setHotspotSSID(ssid);
        }
        return "";
    }

    @Override
    public String getHotspotPass() {
        if (mUserSetting != null) {
            return mUserSetting.getHotspotPass();
        }
        return null;
    }

    @Override
    public void setHotspotPass(String pass) {
        if (mUserSetting != null) {
            mUserSetting.setHotspotPass(pass);
            notifyTrack(32);
        }
    }

    @Override
    public void setNormalWifi(String bssid, String ssid, String pass, String capacity) {
        if (mUserSetting != null && bssid != null) {
            mUserSetting.setNormalWifi(bssid, ssid, pass, capacity);
            notifyTrack(34);
        }
    }

    @Override
    public String getNormalWifiBSSID() {
        if (mUserSetting != null) {
            return mUserSetting.getNormalWifiBSSID();
        }
        return null;
    }

    @Override
    public String getNormalWifiSSID() {
        if (mUserSetting != null) {
            return mUserSetting.getNormalWifiSSID();
        }
        return null;
    }

    @Override
    public String getNormalWifiPass() {
        if (mUserSetting != null) {
            return mUserSetting.getNormalWifiPass();
        }
        return null;
    }

    @Override
    public String getNormalWifiCapacity() {
        if (mUserSetting != null) {
            return mUserSetting.getNormalWifiCapacity();
        }
        return null;
    }

    @Override
    public String getLanguage() {
        if (mUserSetting != null) {
            return mUserSetting.getLanguage();
        }
        return null;
    }

    @Override
    public MachineState setLanguage(String language) {
        if (mUserSetting != null) {
            mUserSetting.setLanguage(language);
        }
        return this;
    }

    /**
     * Loaded from settings once and then served from the field, which saveRegion refreshes; before
     * init it returns null without caching.
     */
    @Override
    public String getDateFormat() {
        if (mUserSetting != null) {
            if (dateFormat == null) {
                dateFormat = mUserSetting.getDateFormat();
            }
            return dateFormat;
        }
        return null;
    }

    @Override
    public String getTimeFormat() {
        if (mUserSetting != null) {
            if (timeFormat == null) {
                timeFormat = mUserSetting.getTimeFormat();
            }
            return timeFormat;
        }
        return null;
    }

    @Override
    public void setDistanceUnit(boolean isMeter) {
        if (mUserSetting != null) {
            mUserSetting.setDistanceUnit(isMeter);
        }
    }


    @Override
    public void clear() {
        if (mUserSetting != null) {
            mUserSetting.clear();
            notifyTrack(52);
        }
    }

    /**
     * The OSD is re-rendered before observers are told, so they see the new position already
     * drawn.
     */
    @Override
    public void setOSDPos(int pos) {
        if (mUserSetting != null) {
            mUserSetting.setOSDPos(pos);
            com.zalvetia.vcammini.system.MachineState.getInstance().osdState.renderOSD();
            notifyTrack(45);
        }
    }

    @Override
    public int getOSDPos() {
        if (mUserSetting != null) {
            return mUserSetting.getOSDPos();
        }
        return 0;
    }

    @Override
    public void setOSDColorIdx(int val) {
        if (mUserSetting != null) {
            mUserSetting.setOSDColorIdx(val);
        }
    }

    @Override
    public void setTextColorIdx(int val) {
        if (mUserSetting != null) {
            mUserSetting.setTextColorIdx(val);
        }
    }

    @Override
    public void setTextBgColorIdx(int val) {
        if (mUserSetting != null) {
            mUserSetting.setTextBgColorIdx(val);
        }
    }

    @Override
    public int getOSDColorIdx() {
        if (mUserSetting != null) {
            return mUserSetting.getOSDColorIdx();
        }
        return 0;
    }

    @Override
    public int getTextColorIdx() {
        if (mUserSetting != null) {
            return mUserSetting.getTextColorIdx();
        }
        return 0;
    }

    @Override
    public int getTextBgColorIdx() {
        if (mUserSetting != null) {
            return mUserSetting.getTextBgColorIdx();
        }
        return -1;
    }

    @Override
    public boolean isOSDDisabled(OsdState.Field id) {
        if (mUserSetting != null) {
            return mUserSetting.isOSDDisabled(id);
        }
        return false;
    }

    /**
     * Nothing is written or re-rendered when the field's state already equals the request.
     */
    @Override
    public void setOSDDisabled(OsdState.Field id, boolean b) {
        if (mUserSetting != null) {
            boolean isOSDDisabled = mUserSetting.isOSDDisabled(id);
            if (isOSDDisabled != b) {
                mUserSetting.setOSDDisabled(id, b);
                com.zalvetia.vcammini.system.MachineState.getInstance().osdState.renderOSD();
                notifyTrack(18);
            }
        }
    }

    @Override
    public void setReload(int val) {
        if (mUserSetting != null) {
            mUserSetting.setReload(val);
        }
    }

    @Override
    public int getReload() {
        if (mUserSetting != null) {
            return mUserSetting.getReload();
        }
        return 0;
    }

    /**
     * Holds at most one subscriber. The same client, by equals, keeps the stored object but takes
     * the newer video and audio ports, while a different client replaces it. Either way the kept
     * subscriber is touched, which hasSubscriber's validity check relies on.
     */
    public void touchSubscriber(MobileClient subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (subscriberLock) {
            if (this.subscriber == null) {
                this.subscriber = subscriber;
            } else if (this.subscriber.equals(subscriber)) {
                // Same client: take over its current stream ports.
                this.subscriber.setVideoPort(subscriber.getVideoPort());
                this.subscriber.setAudioPort(subscriber.getAudioPort());
            } else {
                this.subscriber = subscriber;
            }
            this.subscriber.touch();
        }
    }

    public boolean hasSubscriber() {
        return subscriber != null && subscriber.isValid();
    }

    /**
     * The iterator covers a copy holding zero or one entry, so a later change of subscriber
     * doesn't affect it.
     */
    public Iterator<MobileClient> getValidSubscribers() {
        List<MobileClient> list = new ArrayList<MobileClient>(1);
        MobileClient s = subscriber;
        if (s != null && s.isValid()) {
            list.add(s);
        }
        return list.iterator();
    }

    /**
     * The null check outside the lock is only a shortcut; the check is repeated inside the lock
     * before the subscriber is cleared, and only a matching IP clears it.
     */
    public void removeSubscriber(String ip) {
        if (subscriber == null) {
            return;
        }
        synchronized (subscriberLock) {
            if (subscriber != null && subscriber.getIP().equals(ip)) {
                subscriber = null;
            }
        }
    }

    private MobileClient subscriber = null;
    private Object subscriberLock = new Object();

    /**
     * Returns the first non-loopback address in the platform's interface order, which may be IPv4
     * or IPv6, or null when none exists or enumeration fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // iterate the addresses of this interface
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            com.zalvetia.vcammini.utils.Utils.e(ex);
        }
        return null;
    }

    private String[] timeDistanceDate = {"", "", ""};

    /**
     * Only arrays of exactly three entries are accepted, and the caller's array itself is stored,
     * not a copy.
     */
    public void setTimeDistanceDate(String[] td) {
        if (td != null && td.length == timeDistanceDate.length) {
            timeDistanceDate = td;
        }
    }

    public String[] getTimeDistanceDate() {
        return timeDistanceDate;
    }

    private byte lastScreenshot[];
    private long lastScreenshotAt = 0;

    /**
     * Stores a copy so later reuse of the caller's buffer can't change the saved screenshot; the
     * timestamp is in wall-clock milliseconds.
     */
    public void setLastScreenshot(byte[] screenshot) {
        if (screenshot != null) {
            try {
                byte[] last = new byte[screenshot.length];
                System.arraycopy(screenshot, 0, last, 0, last.length);
                lastScreenshot = last;
                lastScreenshotAt = System.currentTimeMillis();
            } catch (Exception e) {
                com.zalvetia.vcammini.utils.Utils.e(e);
            }
        }
    }

    public byte[] getLastScreenshot() {
        return lastScreenshot;
    }

    public long getLastScreenshotAt() {
        return lastScreenshotAt;
    }

    public boolean checkWifiInterference(boolean autoEnable) {
        return true;
    }

    private void writeFrameToNetwork(byte[] data) {
        ByteBuf byteBuf = Unpooled.wrappedBuffer(data);
        StreamFrame frame = new StreamFrame(byteBuf);
        StreamHub.writeLiveFrame(frame);
    }

    /* prefixes the frame with its length as a 4-byte big-endian header */
    public void sendFrameData(byte[] data, int length) {
        // duplicate shares the bytes but has its own position, so the caller's buffer view is not
        // advanced by the read below.
        ByteBuffer encodedData = ByteBuffer.wrap(data);
        ByteBuffer bfToSend = encodedData.duplicate();
        // Four extra bytes in front hold the length. Example: length 300 (0x12C) gives header
        // bytes 00 00 01 2C followed by the 300 data bytes. A length larger than the array makes
        // get throw BufferUnderflowException.
        byte[] dataToSend = new byte[length + 4];
        bfToSend.get(dataToSend, 4, length);
        dataToSend[3] = (byte) (length & 0xff);
        dataToSend[2] = (byte) (length >> 8 & 0xff);
        dataToSend[1] = (byte) (length >> 16 & 0xff);
        dataToSend[0] = (byte) (length >> 24 & 0xff);
        writeFrameToNetwork(dataToSend);
    }

    /**
     * Clamped to 1 to 255 and kept in a field, so getScreenBacklight returns the last set value
     * even before settings exist.
     */
    @Override
    public void setScreenBacklight(int backlight) {
        if (backlight < 1) {
            backlight = 1;
        }
        if (backlight > 255) {
            backlight = 255;
        }
        mScreenBacklight = backlight;
        if (mUserSetting != null) {
            mUserSetting.setScreenBacklight(backlight);
        }
    }

    /**
     * Prefers the last value set in this process, then the saved setting, then 252.
     */
    @Override
    public int getScreenBacklight() {
        if (mScreenBacklight != null) {
            return mScreenBacklight.intValue();
        } else if (mUserSetting != null) {
            return mUserSetting.getScreenBacklight();
        } else {
            return 252;
        }
    }

    @Override
    public void refreshVideoRenderParameters() {
        RecordActivity ra = recordActivity;
        if (ra != null) {
            ra.refreshVideoParameters();
        }
    }

    private Integer mScreenBacklight = null;

    private boolean stopFakeProgress = false;

    /**
     * Each mounted drive is cleaned on the shared executor, so the call returns at once.
     */
    public void removeCorruptedFile() {
        if (isUsbMounted()) {
            Executor.getInstance().submit(mUSBDriver::removeCorruptedFiles);
        }
        if (isSdcardMounted()) {
            Executor.getInstance().submit(mSDDriver::removeCorruptedFiles);
        }
    }

    /**
     * Returns true with nothing added when no USB drive is mounted; otherwise it appends the
     * update files found at the USB root to the caller's list and returns false.
     */
    @Override
    public boolean checkFile(List<String> otaFiles) {
        if (!USBDriver.getInstance().isMounted()) {
            return true;
        } else {
            List<String> usbFileList = UpdateFileAdapter.getUpdateFileList(new File(getPlatformDepts().getUsbRootPath()));
            for (String f : usbFileList) {
                otaFiles.add(f);
            }
            return false;
        }
    }

    @Override
    public byte[] AACHeader() {
        return new byte[0];
    }

    @Override
    public void inputRawAudioData(float[] floats) {

    }

    @Override
    public int getFpgaUpdateProgress() {
        return 0;
    }

    @Override
    public void updateFpga() {

    }

    @Override
    public int getFpgaVersion() {
        return 0;
    }

    /**
     * Sets the shared stop flag and waits for the thread to end, which can take up to one sleep
     * interval.
     */
    void stopFake(Thread thread) {
        stopFakeProgress = true;
        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ticks the reported progress up by one per interval and holds it at 99. Example: 97, 98, 99,
     * 99 and so on until stopFake. A single flag is shared by all tickers, so stopFake ends any
     * running one.
     */
    Thread startFake(final int interval, final String message) {
        Thread fakeProgresss = new Thread() {
            public void run() {
                while (!stopFakeProgress) {
                    int newp = updateProgress + 1;
                    if (newp >= 100) {
                        newp = 99;
                    }
                    setUpdateProgressAndStatus(newp, message);
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // empty
                    }
                }
            }
        };
        // The flag is reset before the thread starts, so a stop from a previous ticker does not
        // end this one at once.
        stopFakeProgress = false;
        fakeProgresss.start();
        return fakeProgresss;
    }

    /**
     * Status is set before progress, and the change is announced directly through Observable with
     * the progress code.
     */
    private void setUpdateProgressAndStatus(int progress, String status) {
        updateStatus = status;
        updateProgress = progress;
        setChanged();
        notifyObservers(20);
    }

    /**
     * Detection rests only on whether the sysfs path exists.
     */
    public static boolean isRk805() {
        return new File("/sys/bus/i2c/devices/0-0018/regulator").exists();
    }

    /**
     * Both sysfs device paths present means a kernel configured for both power chips.
     */
    public static boolean isMachineAll() {
        boolean allConfig = new File("/sys/bus/i2c/devices/0-0018").exists() && new File("/sys/bus/i2c/devices/0-0034").exists();
        if (allConfig) {
            Log.i(TAG, "All config kernel. both RK805 and AXP enabled.");
        }
        return allConfig;
    }

    /**
     * Only a kernel configured for both chips proceeds: it writes a recovery command naming the
     * matching package and reboots into recovery through su.
     */
    public static void updateToCorrectMachineType() {
        if (!isMachineAll()) return;
        if (isRk805()) {
            Log.i(TAG, "Upgrade to rk805 version.");
            com.zalvetia.vcammini.utils.Utils.su(new String[]{
                    "echo --update_package=/mnt/internal_sd/updates/ota-rk805.zip > /cache/recovery/command",
                    "reboot recovery",
            }, 500);
        } else {
            Log.i(TAG, "Upgrade to axp version.");
            com.zalvetia.vcammini.utils.Utils.su(new String[]{
                    "echo --update_package=/mnt/internal_sd/updates/ota-axp.zip > /cache/recovery/command",
                    "reboot recovery",
            }, 500);
        }
    }

    /**
     * True only when the debug file exists and its trimmed contents equal "1"; a missing file or a
     * read error gives false.
     */
    public boolean isTp2825b() {
        File tp2825b = new File("/sys/kernel/debug/tp2825/version");
        if (tp2825b.exists()) {
            try {
                String v = FileUtils.readFileToString(tp2825b, "utf-8");
                return "1".equals(v.trim());
            } catch (Exception e) {
                Log.e(TAG, "Failed to read tp2825 version", e);
            }
        }
        return false;
    }

    @Override
    public void updateFile(String local, Map<String, Object> props) {
        if (local == null) {
            return;
        }
        new Thread() {

            @Override
            public void run() {
                Thread fakeProgresss = null;
                int interval = 500;
                File toUpdate = null;
                if (local.toLowerCase().startsWith("tcp://") && local.length() > 9) {
                    interval = 1800;
                    String path = local.substring("tcp://".length());
                    int colon = path.indexOf(":");
                    if (colon > 0 && (colon < path.length() - 1)) {
                        String ip = path.substring(0, colon);
                        String portStr = path.substring(colon + 1);
                        try {
                            int port = Integer.parseInt(portStr);
                            long fileSize = -1;
                            // FileSize is optional; -1 is passed to the download when it is
                            // absent.
                            if (props != null && props.containsKey("FileSize")) {
                                fileSize = ((Long) props.get("FileSize")).longValue();
                            }
                            // Progress is set to 0 and then 1, so observers see the download
                            // start.
                            setUpdateProgressAndStatus(0, recordActivity.getResources().getString(R.string.sentence_loading_file));
                            setUpdateProgressAndStatus(updateProgress + 1, recordActivity.getResources().getString(R.string.sentence_loading_file));
                            // If the folder can't be created normally, it is created through su
                            // and given to the system user; either way permissions are opened with
                            // chmod.
                            File folder = new File(getPlatformDepts().getUpgradeFileFolder());
                            if (!folder.exists() && !folder.mkdirs()) {
                                com.zalvetia.vcammini.utils.Utils.su("mkdir -p "
                                        + folder.getAbsolutePath() + " && chown system:system " + folder.getAbsolutePath());
                            }
                            com.zalvetia.vcammini.utils.Utils.su("chmod -R 755 " + folder.getAbsolutePath());

                            // A fixed target name is used; any earlier copy is force-deleted and a
                            // new empty file created before the download.
                            File targetLocal = new File(folder, "vcammx.mxip");
                            toUpdate = targetLocal;
                            if (targetLocal.exists()) {
                                FileDeleteStrategy.FORCE.delete(targetLocal);
                            }
                            targetLocal.createNewFile();

                            // Slow ticker at one step per 3.6 seconds while the download blocks
                            // this thread.
                            fakeProgresss = startFake(3600, recordActivity.getResources().getString(R.string.sentence_loading_file));
                            Log.d(TAG, "ip: " + ip + " port: " + port + " fileSize:" + fileSize);
                            // A failed download stops the ticker and throws, which the catch below
                            // turns into the error status and an early return.
                            if (!UtilsK.Companion.download(ip, port, targetLocal, fileSize)) {
                                if (fakeProgresss != null) {
                                    stopFake(fakeProgresss);
                                    fakeProgresss = null;
                                }
                                Log.w(TAG, "Failed to download.");
                                throw new Exception("Failed to download.");
                            } else {
                                Log.i(TAG, "Downlaod Firmware OK");
                            }
                            if (fakeProgresss != null) {
                                stopFake(fakeProgresss);
                                fakeProgresss = null;
                            }
                        } catch (Exception e) {
                            if (fakeProgresss != null) {
                                stopFake(fakeProgresss);
                                fakeProgresss = null;
                            }
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            setUpdateProgressAndStatus(-1,
                                    recordActivity.getResources().getString(R.string.sentence_update_error_updatezip_move_failed));
                            return;
                        } finally {
                            if (fakeProgresss != null) {
                                stopFake(fakeProgresss);
                            }
                        }
                    }
                } else if (local.toLowerCase().startsWith("usb://")) {
                    interval = 1800;
                    setUpdateProgressAndStatus(0, recordActivity.getResources().getString(R.string.sentence_loading_file));
                    String name = local.substring("usb://".length());
                    File usbLocation = new File(com.zalvetia.vcammini.system.MachineState.getPlatformDepts().getUsbRootPath());
                    File targetLocal = new File(usbLocation, name);
                    toUpdate = targetLocal;
                } else {
                    interval = 1800;
                    setUpdateProgressAndStatus(0, recordActivity.getResources().getString(R.string.sentence_loading_file));
                    File targetLocal = new File(local);
                    Log.i(TAG, "Start OTA: " + targetLocal.getAbsolutePath());
                    toUpdate = targetLocal;
                }
                // All three sources meet here; the update runs only when the resolved file exists.
                if (toUpdate != null && toUpdate.exists()) {
                    try {
                        fakeProgresss = startFake(interval, recordActivity.getResources().getString(R.string.sentence_loading_file));
                        // Parsing the update file can take time, so the ticker runs during
                        // construction.
                        UpdateFile f = new UpdateFile(toUpdate, recordActivity);
                        if (fakeProgresss != null) {
                            stopFake(fakeProgresss);
                            fakeProgresss = null;
                        }
                        // The downgrade check applies only on boards detected as RK805, comparing
                        // against the raw firmware version without the ".1" suffix.
                        boolean rk805 = isRk805();
                        if (rk805 && f.isOlder(getFirmwareRawVersion())) {
                            throw new Exception("Firmware should not be downgraded.");
                        }
                        fakeProgresss = startFake(interval, recordActivity.getResources().getString(R.string.sentence_updating_system));
                        f.upgradeSystem();
                        if (fakeProgresss != null) {
                            stopFake(fakeProgresss);
                            fakeProgresss = null;
                        }
                        // After reporting 100, the code pauses, resets the MCU, pauses again, then
                        // reboots into recovery to apply the update.
                        setUpdateProgressAndStatus(100, recordActivity.getResources().getString(R.string.sentence_updating_system_done));
                        sleep(2000);
                        com.zalvetia.vcammini.system.MachineState.getInstance().mMCU.reset();
                        sleep(1000);
                        com.zalvetia.vcammini.utils.Utils.su("reboot recovery");
                    } catch (Exception e) {
                        if (fakeProgresss != null) {
                            stopFake(fakeProgresss);
                            fakeProgresss = null;
                        }
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        setUpdateProgressAndStatus(-1,
                                recordActivity.getResources().getString(R.string.sentence_update_error_updatezip_move_failed));
                    } finally {
                        if (fakeProgresss != null) {
                            stopFake(fakeProgresss);
                        }
                    }
                } else {
                    // Reached when no file was resolved or the resolved file does not exist.
                    setUpdateProgressAndStatus(-1,
                            recordActivity.getResources().getString(R.string.sentence_update_error_updatezip_move_failed));
                }
            }
        }.start();
    }

    /**
     * Falls back to "0.0" when the file is missing or unreadable, so the downgrade check then
     * compares against that value.
     */
    public String getFirmwareRawVersion() {
        File version = new File("/system/firmware_version");
        if (version.exists() && version.isFile()) {
            try {
                return FileUtils.readFileToString(version, "utf-8").trim();
            } catch (Exception e) {
                return "0.0";
            }
        } else {
            return "0.0";
        }
    }

}
