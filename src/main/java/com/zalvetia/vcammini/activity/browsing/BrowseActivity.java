/*
 * Lists the .mp4 and .jpg files of one storage device's media folder, newest first, beside a
 * preview pane and usage summary, with a layered soft-key menu to play, select, delete or copy
 * files to the SD card or USB device. loadingFiles rebuilds this list; loadingUnSelectedDiskFiles
 * keeps the other device's files in unSlectedList for name-clash checks before copying. Moving to
 * an item submits a preview runnable to a single-thread executor, which is replaced on each reload
 * or hung video preview and stopped on pause. CopyFilesTask copies through copyFile, so
 * disableFileCopies can halt every copy; MachineState notifications trigger reloads.
 */
package com.zalvetia.vcammini.activity.browsing;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.UIUtilsActivity;
import com.zalvetia.vcammini.activity.play.PlayActivity;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.domian.MyLong;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.StorageDriver;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.utils.Utils;
import com.zalvetia.vcammini.view.PieView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public final class BrowseActivity extends UIUtilsActivity implements Observer {
    final MachineState machineState = MachineState.getInstance();
    final PlatformDepts platformDepts = MachineState.getPlatformDepts();
    /**
     * Chosen once in onCreate. loadingFiles asks it for this list's folder, and
     * loadingUnSelectedDiskFiles compares it with the USBDriver instance to find the other device.
     */
    private StorageDriver mStorageDriver;
    /**
     * Refetched from the storage driver at the start of every loadingFiles scan. CopyFilesTask and
     * CopyProgressCallback compare copy targets against it, so it has package visibility.
     */
    File mRoot;
    /**
     * Copy target kept by checkOverwrite so that the overwrite yes/no buttons, pressed after the
     * question, can pass it to copyFiles.
     */
    private File mDestRoot;
    FileListView mFileListView;
    FileListAdapter mFileListAdapter;
    /**
     * Read by CopyFilesTask when a target name already exists. Only the overwrite yes/no buttons
     * set it, so a copy started without the question uses whatever value was set last.
     */
    boolean overwrite = false;
    /**
     * Files on the other device. loadingUnSelectedDiskFiles fills it, CopyFilesTask adds to it
     * after each copy there, and checkOverwrite searches it by name.
     */
    List<MediaFile> unSlectedList = null;

    /**
     * The starter must put the storage path as a String extra under this key. Any path that is not
     * the SD card path or its parent selects the USB driver.
     */
    public static final String STORAGE_PATH_KEY = "BrowseActivity_INTENT_EXTRA_1_KEY";

    private SurfaceView mSurfaceView;
    private ImageView mImageView;
    private FrameLayout mTextureViewContainer;
    private TextView surfaceFileInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        // Throws if the intent carries no extras bundle, because getExtras() is used without a
        // null check.
        String storagePath = (String) getIntent().getExtras().get(STORAGE_PATH_KEY);
        if (platformDepts.isSdcardPathOrParent(storagePath)) {
            statusSetLabel(R.drawable.icon_status_storage, R.string.storage_status, R.string.sdcard);
            mStorageDriver = SDDriver.getInstance();
        } else {
            statusSetLabel(R.drawable.icon_status_storage, R.string.storage_status, R.string.usb);
            mStorageDriver = USBDriver.getInstance();
        }

        mRoot = mStorageDriver.getMediaFolder();
        unSlectedList = new ArrayList<>();
        mFileListView = (FileListView) findViewById(R.id.file_list);
        mFileListView.setOnItemClickListener(new FileListItemSelectedListener());
        // Handles D-pad moves itself and returns false, so the event is not consumed here. The
        // list ends are the exception: with 5 items, DOWN at position 4 or UP at position 0
        // returns true and does nothing, so the selection stays put.
        mFileListView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyId, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int position = mFileListView.getSelectedItemPosition();
                    int size = mFileListAdapter.getCount();
                    int keyCode = keyEvent.getKeyCode();

                    if ((size > 0 && position == size - 1 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                            || (size > 0 && position == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                        return true;
                    } else {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            moveDown();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            moveUp();
                        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            select();
                        }
                    }
                }
                return false;
            }
        });
        mFileListAdapter = new FileListAdapter(this, R.layout.view_file_view_list_item);
        mFileListView.setAdapter(mFileListAdapter);

        mImageView = (ImageView) findViewById(R.id.act_browser_imageview);

        mSurfaceView = (SurfaceView) findViewById(R.id.act_browser_surfaceview);
        mSurfaceView.setBackgroundColor(getResources().getColor(R.color.black));
        // The callbacks are empty. The preview runnables receive the SurfaceView itself, and
        // getSurface exposes its surface.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder arg0) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder arg0) {
            }

        });

        mTextureViewContainer = (FrameLayout) findViewById(R.id.act_browser_textureViewContainer);

        initSurfaceFileInfo();

        // initSurfaceFileInfo has already put the caption at child index 0. Moving mImageView back
        // to index 0 places it beneath the caption, since FrameLayout draws lower indexes first,
        // so the caption stays visible over a photo.
        mTextureViewContainer.removeView(mImageView);
        mTextureViewContainer.addView(mImageView, 0);

        ImageView iconView = (ImageView) findViewById(R.id.act_browser_storage_icon);
        // The storage icon follows mRoot, the folder the driver reported, not the raw intent path.
        if (platformDepts.isSdcardPathOrParent(mRoot.getPath())) {
            iconView.setBackgroundResource(R.drawable.icon_sdcard);

        } else {
            iconView.setBackgroundResource(R.drawable.icon_usb);
        }
        // Stays registered until onDestroy, so update also runs while the activity is stopped.
        machineState.addObserver(this);
    }

    public Surface getSurface() {
        return mSurfaceView.getHolder().getSurface();
    }

    /**
     * Builds the caption line along the bottom of the preview area. The preview runnables receive
     * this view and set its text, and loadingFiles clears it on every reload.
     */
    private void initSurfaceFileInfo() {
        surfaceFileInfo = new TextView(this);
        FrameLayout.LayoutParams surfaceFileInfoLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        surfaceFileInfo.setLayoutParams(surfaceFileInfoLayout);
        surfaceFileInfo.setPadding(10, 3, 10, 3);
        surfaceFileInfo.setTextSize(20);
        surfaceFileInfo.setText("");
        surfaceFileInfo.setTextColor(getResources().getColor(R.color.white));
        surfaceFileInfo.setBackgroundResource(R.color.black_tp_50);
        surfaceFileInfo.setGravity(Gravity.CENTER);
        mTextureViewContainer.addView(surfaceFileInfo, 0);
    }

    /**
     * Single-worker executor for previews. It is null between stopExecutor and the next
     * submitPreviewExecuter, which recreates it lazily.
     */
    private ExecutorService previewExecutor;
    /**
     * Maps video preview futures to their submit time in milliseconds. cleanTimeoutFuture cancels
     * those older than 10 s, and waitForAllDone polls them. Photo and flagged-file previews are
     * not tracked here.
     */
    private Map<Future, Long> futures = new Hashtable<>();

    /**
     * One queue instance is reused by every executor that reNewExecutor creates and is also handed
     * to the preview runnables. Clearing it drops previews still waiting to run.
     */
    private BlockingQueue queue = new LinkedBlockingQueue();

    /**
     * Synchronized with reNewExecutor and submitPreviewExecuter, so the executor is not replaced
     * while a submit is in progress. shutdownNow interrupts the running preview and drops queued
     * ones, then the queue and futures are emptied and VideoPlayRunnable.release is called. Errors
     * are logged, not thrown, because this runs from lifecycle callbacks and from CopyFilesTask's
     * background thread.
     */
    final synchronized void stopExecutor() {

        try {

            if (previewExecutor != null) {
                previewExecutor.shutdownNow();
                previewExecutor = null;
            }

            queue.clear();
            futures.clear();
            VideoPlayRunnable.release();
        } catch (Exception e) {
            Utils.e(e);
        }
    }

    /**
     * One core and one maximum thread share the unbounded queue, so previews run one at a time in
     * submission order. The old executor is stopped first, which also clears the queue and
     * futures.
     */
    private synchronized void reNewExecutor() {
        stopExecutor();
        previewExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * Both lists are rescanned on every start. finishCalled is reset so that a later exit can
     * finish again, and copies are re-enabled after onStop disabled them.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadingFiles();
        loadingUnSelectedDiskFiles();
        finishCalled = false;
        enableFileCopies();
    }

    /**
     * disableFileCopies stops every FileCopy still running, so no copy continues after the
     * activity stops.
     */
    @Override
    public void onStop() {
        hideLoadingWin();
        stopExecutor();
        stopAsync();
        disableFileCopies();
        super.onStop();
    }

    /**
     * Only the previews stop here. The next submitPreviewExecuter recreates the executor.
     */
    @Override
    public void onPause() {
        hideLoadingWin();
        stopExecutor();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A value other than -1 stored in MachineState names a list position to return to. It is
        // centered, clicked to start its preview, and reset to -1, so this happens once per stored
        // value.
        int position = machineState.getPlayIndex();
        if (-1 != position) {
            // get the center for the selected item
            mFileListView.requestFocusFromTouch();
            mFileListView.setSelectionFromTop(position, mFileListView.getHeight() / 2);
            mFileListView.performItemClick(mFileListAdapter.getView(position, null, null), position,
                    mFileListAdapter.getItemId(position));
            machineState.setPlayIndex(-1);
        }
    }

    @Override
    public void onDestroy() {
        machineState.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Uses FileListView's getPosition and returns -1 for anything outside 0..count-1; for example,
     * it always returns -1 while the list is empty.
     */
    private int getListViewSelectedPosition() {
        int total = mFileListAdapter.getCount();
        int position = mFileListView.getPosition();

        if (position >= 0 && position < total) {
            return position;
        }

        return -1;
    }

    /**
     * Moves by adj and clamps to the list. With 3 items at position 2, adj 1 gives 3, which is
     * clamped to 2. With an empty list, -1 + 1 = 0 is clamped to count - 1 = -1, and the later
     * guard returns before clicking. moveCursor(0) re-selects and re-previews the current item.
     */
    private void moveCursor(int adj) {

        int position = getListViewSelectedPosition() + adj;

        if (position >= mFileListAdapter.getCount()) {
            position = mFileListAdapter.getCount() - 1;
        } else if (position < 0) {

            position = 0;
        }
        // get the center for the selected item
        mFileListView.requestFocusFromTouch();
        mFileListView.setSelectionFromTop(position, mFileListView.getHeight() / 2);

        if (position < 0 || position >= mFileListAdapter.getCount()) {
            return;
        }

        // performItemClick runs FileListItemSelectedListener, so every cursor move also starts a
        // preview of the new item.
        mFileListView.performItemClick(mFileListAdapter.getView(position, null, null), position,
                mFileListAdapter.getItemId(position));
    }

    private void moveDown() {
        moveCursor(1);

    }

    private void moveUp() {
        moveCursor(-1);

    }

    /**
     * Toggles the item at the list position and redraws. It shows menu level 1 while any item is
     * selected and level 0 once none is.
     */
    private void select() {
        if (mFileListAdapter.getCount() == 0) {
            return;
        }

        boolean selected = mFileListAdapter.getItem(mFileListView.getPosition()).toggleSelected();
        mFileListAdapter.getItem(mFileListView.getPosition()).setSelected(selected);
        mFileListAdapter.notifyDataSetChanged();

        if (getSelectedMediaFiles().size() > 0) {
            activeMenuLevel(1);
        } else {
            activeMenuLevel(0);
        }
    }

    /**
     * The levels passed to activeMenuLevel are: 0 while browsing, 1 once something is selected, 2
     * after Copy to pick the target, 3 after Delete for its confirmation, and 4 for the overwrite
     * question.
     */
    @Override
    protected void setupSixButtons() {

        // down
        menuBtnSetup(new int[] { 0, 1 }, 0, R.string.scroll_down, R.drawable.icon_menu_arrow_down,
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        moveDown();
                    }

                });

        // up
        menuBtnSetup(new int[] { 0, 1 }, 1, R.string.scroll_up, R.drawable.icon_menu_arrow_up, new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moveUp();
            }

        });

        // play
        menuBtnSetup(0, 4, R.string.play, R.drawable.icon_menu_play, new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                launchPlayScreen();
            }

        });

        // mark
        menuBtnSetup(new int[] { 0, 1 }, new int[] { 2, 2 }, R.string.select, R.drawable.icon_menu_select,
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        select();
                    }

                });

        // select all
        menuBtnSetup(0, 3, R.string.select_all, R.drawable.icon_menu_select_all, new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // If every item is already selected, the press clears all selections; otherwise it
                // selects all and shows level 1. Clearing leaves the menu level unchanged, and on
                // an empty list nothing changes.
                boolean deSelect = true;
                for (int i = 0; i < mFileListAdapter.getCount(); i++) {
                    if (!mFileListAdapter.getItem(i).isSelected()) {
                        deSelect = false;
                        break;
                    }
                }
                for (int i = 0; i < mFileListAdapter.getCount(); i++) {
                    mFileListAdapter.getItem(i).setSelected(!deSelect);
                }
                mFileListAdapter.notifyDataSetChanged();

                if (!deSelect) {
                    activeMenuLevel(1);
                }
            }

        });

        // copy
        menuBtnSetup(1, 3, R.string.copy, R.drawable.icon_menu_copy, new OnClickListener() {

            @Override
            public void onClick(View view) {
                activeMenuLevel(2);
            }

        });

        // delete
        menuBtnSetup(1, 4, R.string.delete, R.drawable.icon_menu_delete, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The delete question appears together with level 3, whose yes/no buttons answer
                // it.
                activeMenuLevel(3);
                popupInfoMessage(getResources().getString(R.string.sentence_are_you_sure_to_delete), false);
            }

        });

        // copy to USB
        menuBtnSetup(2, 1, R.string.usb, R.drawable.icon_menu_usb, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The SD and USB buttons pass the device path, not a media folder. checkOverwrite
                // verifies that the path belongs to a mounted device before anything is copied.
                checkOverwrite(new File(platformDepts.getUsbPath()));
            }

        });

        // copy to SD card
        menuBtnSetup(2, 0, R.string.sdcard, R.drawable.icon_menu_storage, new OnClickListener() {

            @Override
            public void onClick(View view) {
                checkOverwrite(new File(platformDepts.getSdcardPath()));
            }

        });
        // delete file yes
        menuBtnSetup(3, 0, R.string.yes, R.drawable.icon_menu_select, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Deletion runs off the UI thread behind the loading window. A file whose
                // forceDelete fails is only logged and is still added to the result. onPostExecute
                // rescans the folder instead of using that list, so the list shows what is really
                // left.
                showLoadingWin();
                new AsyncTask<Void, Void, List<MediaFile>>() {

                    @Override
                    protected List<MediaFile> doInBackground(Void... voids) {
                        List<MediaFile> toDel = new LinkedList<>();
                        for (MediaFile mf : getSelectedMediaFiles()) {

                            try {
                                FileUtils.forceDelete(mf.getFile());

                            } catch (IOException e) {
                                Utils.e(e);
                            }
                            toDel.add(mf);

                        }
                        return toDel;
                    }

                    @Override
                    protected void onPostExecute(List<MediaFile> mediaFiles) {
                        loadingFiles();
                        // Free-space figures are recomputed on a separate thread so the UI thread
                        // does not wait for them.
                        new Thread() {
                            @Override
                            public void run() {
                                machineState.calcuUsbFree();
                                machineState.calcuSdcardFree();
                            }
                        }.start();
                        activeMenuLevel(0);
                        hideInfoMessage();
                        hideLoadingWin();

                    }

                }.execute();

            }
        });

        // delete file no
        menuBtnSetup(3, 1, R.string.no, R.drawable.icon_menu_across, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Answering no leaves the files untouched, drops the selection and returns to
                // level 0.
                mFileListAdapter.clearSelection();
                activeMenuLevel(0);
                hideInfoMessage();
            }

        });

        // overwrite yes
        menuBtnSetup(4, 0, R.string.yes, R.drawable.icon_menu_select, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The message is hidden before copyFiles runs, so any warning copyFiles pops up
                // stays visible. Level 1 remains if copyFiles refused; level 0 follows once the
                // copy task has started.
                overwrite = true;
                activeMenuLevel(1);
                hideInfoMessage();
                if (copyFiles(mDestRoot)) {
                    activeMenuLevel(0);
                }
            }

        });

        // overwrite no
        menuBtnSetup(4, 1, R.string.no, R.drawable.icon_menu_across, new OnClickListener() {

            @Override
            public void onClick(View view) {
                // With overwrite false, CopyFilesTask writes to the first free name of the form
                // "name (n).ext" instead of replacing the file.
                overwrite = false;
                activeMenuLevel(1);
                hideInfoMessage();
                if (copyFiles(mDestRoot)) {
                    activeMenuLevel(0);
                }
            }

        });

    }

    /**
     * Refuses a null path or one on neither device, and warns when the device is not mounted; each
     * case falls back to level 1. Otherwise it asks about overwriting when the target equals
     * mRoot, or when any selected name also appears in unSlectedList. For example, selecting
     * clip.mp4 while the other device holds clip.mp4 shows level 4. With no clash the copy starts
     * at once.
     */
    private void checkOverwrite(File root) {

        if (root == null) {
            activeMenuLevel(1);
            return;
        }

        boolean isUsb = platformDepts.isUsbPathOrParent(root.getPath());
        boolean isSdcard = platformDepts.isSdcardPathOrParent(root.getPath());

        if (!isUsb && !isSdcard) {
            activeMenuLevel(1);
            return;
        } else if (isUsb && !USBDriver.getInstance().isMounted()) {
            popupInfoMessage(R.string.sentence_no_usb_warning);
            activeMenuLevel(1);
            return;
        } else if (isSdcard && !SDDriver.getInstance().isMounted()) {
            popupInfoMessage(R.string.sentence_no_sdcard_warning);
            activeMenuLevel(1);
            return;
        }

        mDestRoot = root;

        List<MediaFile> toCopy = getSelectedMediaFiles();

        Log.d("checkOverwrite", "mRoot: " + mRoot + " root: " + root);
        // File.compareTo compares path strings, so only an identical path counts as the same
        // folder.
        if (mRoot.compareTo(root) == 0) {
            activeMenuLevel(4);
            // query for overwrite confirmation
            popupInfoMessage(getResources().getString(R.string.sentence_would_you_like_to_overwrite), false);

        } else {

            // look for selected names already present on the other disk
            boolean identical = false;

            // Only file names are compared; size and modification time play no part.
            if (!unSlectedList.isEmpty()) {

                for (MediaFile mf : toCopy) {
                    for (MediaFile mfUnSelected : unSlectedList) {
                        if (mf.getFile().getName().equals(mfUnSelected.getFile().getName())) {
                            Log.d("checkOverwrite",
                                    "file " + mf.getFile().getName() + " already exist");
                            identical = true;
                            break;
                        }
                    }
                    if (identical) {
                        break;
                    }
                }
            }

            if (identical) {
                activeMenuLevel(4);
                // query for overwrite confirmation
                popupInfoMessage(getResources().getString(R.string.sentence_would_you_like_to_overwrite), false);
            } else {

                activeMenuLevel(1);
                hideInfoMessage();
                if (copyFiles(mDestRoot)) {
                    activeMenuLevel(0);
                }
            }
        }
    }

    /**
     * Repeats the device and mount checks of checkOverwrite, so a device removed while the
     * overwrite question was showing is caught here. Returns true only when a CopyFilesTask was
     * started. On false, it has already set level 1 and shown any warning.
     */
    protected boolean copyFiles(File root) {

        if (root == null) {
            activeMenuLevel(1);
            return false;
        }

        boolean isUsb = platformDepts.isUsbPathOrParent(root.getPath());
        boolean isSdcard = platformDepts.isSdcardPathOrParent(root.getPath());

        if (!isUsb && !isSdcard) {
            activeMenuLevel(1);
            return false;
        } else if (isUsb && !USBDriver.getInstance().isMounted()) {
            popupInfoMessage(R.string.sentence_no_usb_warning);
            activeMenuLevel(1);
            return false;
        } else if (isSdcard && !SDDriver.getInstance().isMounted()) {
            popupInfoMessage(R.string.sentence_no_sdcard_warning);
            activeMenuLevel(1);
            return false;
        }

        if (!root.exists()) {
            root.mkdirs();
        }

        List<MediaFile> toCopy = getSelectedMediaFiles();

        long totalBytes = totalSize(toCopy);
        // Free space must be strictly larger than the total, so 100 bytes free for 100 bytes to
        // copy is refused.
        if (root.getFreeSpace() <= totalBytes) {
            popupInfoMessage(R.string.sentence_no_enough_space);
            activeMenuLevel(1);
            return false;
        }

        // The menu stays disabled until CopyProgressCallback.end. isUsb lets that callback tell
        // whether the target is the same kind of device as this list.
        showProgressWin();
        menuDisable(true);
        new CopyFilesTask(this, totalBytes, isUsb, toCopy).execute(root);
        return true;
    }

    /**
     * Sums File.length over the selected files. A null list gives 0, and a missing file counts as
     * 0 because File.length returns 0 for it.
     */
    private long totalSize(List<MediaFile> toCopy) {
        if (toCopy == null) {
            return 0;
        }

        long rs = 0;
        for (MediaFile f : toCopy) {
            rs += f.getFile().length();
        }

        return rs;
    }

    /**
     * FileCopy objects started through copyFile, guarded by the list's own monitor. Entries leave
     * the list only when disableFileCopies clears it.
     */
    private List<FileCopy> fileCopies = new LinkedList<>();
    private boolean fileCopyDisabled = false;

    /**
     * Registers the copy under the lock, then runs it outside the lock, so disableFileCopies can
     * call stop on it meanwhile. The copy runs on the caller's thread, here CopyFilesTask's
     * background thread. Returns false without copying while copies are disabled.
     */
    protected boolean copyFile(File src, File dest, FileCopy.ProgressCallback callback) {
        FileCopy fc = new FileCopy(src, dest);

        synchronized (fileCopies) {
            if (fileCopyDisabled) {
                return false;
            }
            fileCopies.add(fc);
        }
        fc.copy(callback);
        return true;
    }

    /*
     * Stops all running copies and refuses new ones until enableFileCopies() is called.
     */
    private void disableFileCopies() {
        synchronized (fileCopies) {
            for (FileCopy fc : fileCopies) {
                fc.stop();
            }
            fileCopies.clear();
            fileCopyDisabled = true;
        }
    }

    /**
     * Called from onStart and from CopyProgressCallback.end.
     */
    final void enableFileCopies() {
        synchronized (fileCopies) {
            fileCopyDisabled = false;
        }
    }

    /**
     * Builds a new list in adapter order on every call; it is empty when nothing is selected.
     */
    protected List<MediaFile> getSelectedMediaFiles() {
        List<MediaFile> selected = new ArrayList<>();

        for (int i = 0; i < mFileListAdapter.getCount(); i++) {

            MediaFile item = mFileListAdapter.getItem(i);

            if (item.isSelected()) {
                selected.add(item);
            }
        }

        return selected;
    }

    /**
     * Set by finishSelf and cleared in onStart, so repeated exit keys call finish only once.
     */
    private boolean finishCalled = false;

    private synchronized void finishSelf() {
        if (finishCalled) {
            return;
        }

        finishCalled = true;
        finish();
    }

    /**
     * BREAK is always consumed. While the loading window shows, every other key is swallowed.
     * Otherwise UP and DOWN move the cursor, INSERT opens level 1 only when something is selected,
     * and NUMPAD_5 plays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BREAK) {
            // 1. info hint
            // 2. progress (copying ...)
            // 3. menu disabled
            // 4. menu action 2, 3, 4 : hide
            // 5. item selection
            // 6. exit activity
            if (isInfoMessageVisible()) {
                hideInfoMessage();
            } else if (isProgressWinVisible()) {
                // Stops the running copies and refuses new ones; the progress window itself is not
                // hidden here.
                disableFileCopies();
            } else if (isMenuDisabled()) {
                showLoadingWin();
                overridePendingTransition(0, 0);
                finishSelf();
            } else if (getMenuActiveLevel() > 1) {
                hideInfoMessage();
                activeMenuLevel(1);
            } else {

                List<MediaFile> selects;
                if ((selects = getSelectedMediaFiles()).size() > 0) {
                    for (MediaFile f : selects) {
                        f.setSelected(false);
                    }

                    // Goes one level back and never below 0: level 1 becomes 0, and level 0 stays
                    // 0.
                    int menuToActive = (getMenuActiveLevel() - 1);
                    if (menuToActive < 0) {
                        menuToActive = 0;
                    }

                    activeMenuLevel(menuToActive);
                    mFileListAdapter.notifyDataSetChanged();
                } else {
                    showLoadingWin();
                    overridePendingTransition(0, 0);
                    finishSelf();
                }
            }

            return true;
        }

        if (loadingWinShown()) {
            return true;
        }

        boolean doWork;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            moveUp();
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            moveDown();
            return true;
        case KeyEvent.KEYCODE_INSERT:
            doWork = false;
            for (int i = 0; i < mFileListAdapter.getCount(); i++) {
                MediaFile f = mFileListAdapter.getItem(i);
                if (f.isSelected()) {
                    doWork = true;
                    break;
                }
            }

            if (doWork) {
                activeMenuLevel(1);
                return true;
            }

            // With nothing selected, INSERT falls through to the base class.
            break;
        case KeyEvent.KEYCODE_NUMPAD_5:
            launchPlayScreen();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the loading window and waits in the background until every tracked video preview has
     * finished or timed out. It then acts on the selected item: a file flagged by isCauseCrashed
     * gets an error message, and an examined video or photo starts PlayActivity. Nothing happens
     * on an empty list.
     */
    private void launchPlayScreen() {
        if (mFileListAdapter.getCount() == 0)

        {
            return;
        }

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onProgressUpdate(Integer... values) {

                if (values.length > 0) {
                    int flag = values[0];
                    if (flag == 0) {
                        showLoadingWin();
                    } else if (flag == 1) {
                        hideLoadingWin();
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // The progress values are flags: 0 shows the loading window and 1 hides it. The
                // finally block sends 1 on every path, including the early return when no item is
                // selected.
                publishProgress(0);

                waitForAllDone();

                try {

                    final int position = getListViewSelectedPosition();

                    if (position < 0) {
                        return null;
                    }

                    MediaFile mf = mFileListAdapter.getItem(position);
                    if (mf.isCauseCrashed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingWin();
                                popupInfoMessage(R.string.sentence_file_corrupted);
                            }
                        });

                    } else if (mf.isExamed() && (mf.isVideo() || mf.isPhoto())) {

                        // The launch is queued on the preview executor, so it runs after previews
                        // already queued. It then moves to the UI thread for startActivity.
                        submitPreviewExecuter(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // clear in-active thread
                                        VideoPlayRunnable.release();

                                        // create PlayActivity for the selected file
                                        Intent launch = new Intent(BrowseActivity.this, PlayActivity.class);
                                        // The extra carries the list position as an int, not a
                                        // path.
                                        launch.putExtra(PlayActivity.PLAY_INDEX_KEY, position);
                                        startActivity(launch);
                                    }
                                });
                            }
                        });

                    }
                } catch (Exception e) {
                    Utils.e(e);
                } finally {
                    publishProgress(1);
                }
                return null;
            }

        }.execute();
    }

    /**
     * Expects an Integer flag; null is ignored and any other type fails the cast. 0x14 finishes
     * the activity. 60 and 53 reload this list when it is on USB and on SD respectively. 61
     * reloads this list if it is on SD and the other device's names if it is on USB; 54 does the
     * opposite.
     */
    @Override
    public void update(Observable observable, Object flagObject) {
        if (flagObject == null) {
            return;
        }

        Integer flag = (Integer) flagObject;

        if (flag == 0x14) {
            finish();
            return;
        }

        boolean trigger = false;
        boolean trigger_unselected = false;

        if (platformDepts.isUsbPathOrParent(mRoot.getAbsolutePath())
                && flag == 60) {
            trigger = true;
        } else if (platformDepts.isSdcardPathOrParent(mRoot.getAbsolutePath())
                && flag == 53) {
            trigger = true;
        }

        if (flag == 61) {

            if (platformDepts.isSdcardPathOrParent(mRoot.getAbsolutePath())) {
                trigger = true;
            }

            if (platformDepts.isUsbPathOrParent(mRoot.getAbsolutePath())) {
                trigger_unselected = true;
            }
        }

        if (flag == 54) {

            if (platformDepts.isUsbPathOrParent(mRoot.getAbsolutePath())) {
                trigger = true;
            }

            if (platformDepts.isSdcardPathOrParent(mRoot.getAbsolutePath())) {
                trigger_unselected = true;
            }
        }

        if (trigger) {
            loadingFiles();
        }

        if (trigger_unselected) {
            loadingUnSelectedDiskFiles();
        }
    }

    /**
     * Dispatches by file type and checks isCauseCrashed first, so a flagged file is never
     * previewed as a photo or video. Only video futures are recorded with their start time for the
     * timeout logic. Exceptions are logged, so one bad item does not break the list.
     */
    class FileListItemSelectedListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final MediaFile mediaFile = mFileListAdapter.getItem(position);
            try {

                if (mediaFile.isCauseCrashed()) {
                    submitPreviewExecuter(new CrashPhotoRunnable(BrowseActivity.this, mediaFile.getFile(), mImageView,
                            surfaceFileInfo, queue));
                } else if (mediaFile.isPhoto()) {
                    submitPreviewExecuter(new PhotoPlayRunnable(BrowseActivity.this, mediaFile.getFile(), mImageView,
                            surfaceFileInfo, queue, mSurfaceView));

                } else if (mediaFile.isVideo()) {

                    // clean all timed-out tasks
                    cleanTimeoutFuture();

                    Future<?> f = submitPreviewExecuter(new VideoPlayRunnable(BrowseActivity.this, mSurfaceView,
                            surfaceFileInfo, mImageView, mediaFile, queue));

                    futures.put(f, System.currentTimeMillis());
                }

            } catch (Exception e) {
                Utils.e(e);
            }
        }
    }

    /**
     * Drops finished futures and cancels, with interrupt, any still running more than 10 s after
     * submission; a video submitted at 0 ms is cancelled by a call at 10 001 ms. If any was
     * cancelled, the UI thread calls touchCameraFail and swaps in a fresh executor, since the old
     * worker may still be blocked.
     */
    private void cleanTimeoutFuture() {
        boolean trigerKill = false;
        synchronized (futures) {
        Iterator<Future> keyIter = futures.keySet().iterator();
        while (keyIter.hasNext()) {
            Future fk = keyIter.next();
            if (fk.isDone()) {
                keyIter.remove();
                continue;
            }

            int lastTime = (int) (System.currentTimeMillis() - futures.get(fk));

            // interrupt
            if (lastTime > 10 * 1000) {
                fk.cancel(true);
                keyIter.remove();
                trigerKill = true;
            }
        }
        }

        if (trigerKill) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    machineState.touchCameraFail();
                    reNewExecutor();
                }
            });

        }
    }

    /**
     * Recreates the executor when it is absent or shut down, so callers need not know whether
     * onPause or stopExecutor ran.
     */
    private synchronized Future<?> submitPreviewExecuter(Runnable toExec) {

        if (previewExecutor == null || previewExecutor.isTerminated() || previewExecutor.isShutdown()) {
            reNewExecutor();
        }
        return previewExecutor.submit(toExec);
    }

    /**
     * Blocks its thread, polling every 500 ms until no tracked future is running.
     * cleanTimeoutFuture removes futures past 10 s, so a hung preview delays this only about that
     * long. Interrupts are swallowed and polling continues. Only launchPlayScreen's background
     * work calls it.
     */
    private void waitForAllDone() {
        boolean done;
        while (true) {
            cleanTimeoutFuture();
            done = true;
            synchronized (futures) {
                for (Future f : futures.keySet()) {
                    if (!f.isDone()) {
                        done = false;
                        break;
                    }
                }
            }
            if (done) {
                break;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * 重新初始化文件清单和相关UI
     */
    final void loadingFiles() {

        // Replacing the executor first drops previews of the old list. The scan skips names
        // starting with a dot, keeps .mp4 and .jpg in any letter case, counts videos and photos
        // with their byte sizes, and sorts newest first by modification time in whole seconds.
        reNewExecutor();
        showLoadingWin();

        new AsyncTask<Void, Void, List<MediaFile>>() {

            private int mVideoNum = 0;
            private int mPicNum = 0;
            private long mVideoSize = 0;
            private long mPicSize = 0;

            @Override
            protected List<MediaFile> doInBackground(Void... voids) {

                try {

                    mRoot = mStorageDriver.getMediaFolder();

                    List<MediaFile> list = new ArrayList<>(0);

                    if (mRoot != null && mRoot.exists() && mRoot.list() != null) {
                        list = new ArrayList<>(mRoot.list().length);

                        for (String name : mRoot.list()) {
                            String lowerName = name.toLowerCase();
                            if (lowerName.startsWith(".")) {
                                continue;
                            }

                            if (lowerName.endsWith(".mp4") || lowerName.endsWith(".jpg")) {

                                File f = new File(mRoot, name);

                                if (f.isFile() && f.exists()) {
                                    MediaFile mediaFile = new MediaFile(f);

                                    if (mediaFile.isVideo()) {
                                        mVideoNum++;
                                        mVideoSize += mediaFile.getFile().length();
                                    } else if (mediaFile.isPhoto()) {
                                        mPicNum++;
                                        mPicSize += mediaFile.getFile().length();
                                    }

                                    list.add(mediaFile);
                                }

                            }
                        }

                        // compare returns rhs minus lhs. For lhs modified at 1000 s and rhs at
                        // 2000 s it returns 1000, so the newer file comes first.
                        Collections.sort(list, new Comparator<MediaFile>() {
                            @Override
                            public int compare(MediaFile lhs, MediaFile rhs) {

                                int rs = 0;
                                try {
                                    rs = (int) (rhs.getFile().lastModified() / 1000 - lhs.getFile()
                                            .lastModified() / 1000);
                                } catch (Exception e) {
                                    Utils.e(e);
                                }

                                return rs;
                            }
                        });
                    }

                    return list;
                } catch (Exception e) {
                    Utils.e(e);
                }

                // Any exception during the scan yields an empty list.
                return new ArrayList<>(0);
            }

            @Override
            protected void onCancelled() {
                hideLoadingWin();
                super.onCancelled();
            }

            // Shows the counts and shares, then setStorageSummary writes the same views again from
            // free space. The adapter is emptied and MachineState gets the full sorted list at
            // once. Inside the runnable given to asyncSubmit, snapshots are generated one file at
            // a time, and each file is appended in list order. The first append calls
            // moveCursor(0) to select and preview it.
            @Override
            protected void onPostExecute(final List files) {

                hideLoadingWin();

                if (mRoot != null) {
                    TextView textView = (TextView) findViewById(R.id.act_browser_free_space);
                    textView.setText(new MyLong(mRoot.getFreeSpace()).humanReadableByteCount(true));
                }

                TextView videoNum = (TextView) findViewById(R.id.act_browser_video_num);
                videoNum.setText(mVideoNum + "");
                TextView picNum = (TextView) findViewById(R.id.act_browser_picture_num);
                picNum.setText(mPicNum + "");

                PieView pieView = (PieView) findViewById(R.id.act_browser_percentview);
                pieView.setPercentage((float) (mVideoSize * 1.0 / mRoot.getTotalSpace()),
                        (float) (mPicSize * 1.0 / mRoot.getTotalSpace()));

                mFileListAdapter.clear();

                machineState.setPlayFileList(files);
                setStorageSummary();

                surfaceFileInfo.setText("");
                asyncSubmit(new Runnable() {
                    @Override
                    public void run() {

                        for (Object mfO : files) {

                            final MediaFile mf = (MediaFile) mfO;

                            mf.generateSnapshot();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mFileListAdapter.add(mf);

                                    if (mFileListAdapter.getCount() == 1) {
                                        moveCursor(0);
                                    }
                                }
                            });

                        }
                    }
                });
            }

            // Shares are taken of media bytes plus free space, not device capacity. For example,
            // 300 MB video, 100 MB photos and 600 MB free give a total of 1000 MB, so the shares
            // are 0.3 and 0.1. Any nonzero share below 1% is raised to 1% so its slice stays
            // visible; 5 MB of 1000 MB becomes 0.01.
            private void setStorageSummary() {

                long free = 0, total = 0;

                // The image view is reset to a visible black background, hiding the previous
                // item's preview.
                mImageView.setBackgroundColor(getResources().getColor(R.color.black));
                mImageView.setVisibility(View.VISIBLE);
                mImageView.invalidate();

                if ((platformDepts.isSdcardPathOrParent(mRoot.getPath()) && SDDriver.getInstance().isMounted())
                        || (platformDepts.isUsbPathOrParent(mRoot.getPath()) && USBDriver.getInstance().isMounted())) {

                    if (!mRoot.exists()) {
                        mRoot.mkdirs();
                    }

                    free = mRoot.getFreeSpace();
                    total = mPicSize + free + mVideoSize;

                    // A mounted device with no media and no free space would otherwise divide by
                    // zero; with a total of 1, both shares are 0.
                    if (total == 0) {
                        total = 1;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.act_browser_free_space);
                textView.setText(new MyLong(free).humanReadableByteCount(false));

                TextView videoNumT = (TextView) findViewById(R.id.act_browser_video_num);
                videoNumT.setText(mVideoNum + "");
                TextView picNumT = (TextView) findViewById(R.id.act_browser_picture_num);
                picNumT.setText(mPicNum + "");

                PieView pieView = (PieView) findViewById(R.id.act_browser_percentview);

                Log.d("BrowseActivity", "total: " + total + " mVideoSize: " + mVideoSize + " mPicSize: "
                        + mPicSize);
                float videoPercent = (float) (mVideoSize * 1.0 / total);
                float picPercent = (float) (mPicSize * 1.0 / total);

                if (videoPercent < 0.01 && videoPercent > 0) {
                    videoPercent = 0.01f;
                }

                if (picPercent < 0.01 && picPercent > 0) {
                    picPercent = 0.01f;
                }

                pieView.setPercentage(videoPercent, picPercent);

                // The video surface is hidden when the folder holds no videos.
                if (mVideoNum == 0) {
                    mSurfaceView.setVisibility(View.INVISIBLE);
                } else {
                    mSurfaceView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * The other device is the SD card when this list uses the USB driver, and the USB device
     * otherwise. unSlectedList is refilled in place with the same name filter as loadingFiles,
     * without sorting or counting, and is emptied on error or cancellation.
     */
    private void loadingUnSelectedDiskFiles() {
        // list the media files of the other disk
        new AsyncTask<Void, Void, List<MediaFile>>() {

            @Override
            protected List<MediaFile> doInBackground(Void... voids) {

                try {

                    File root;
                    if (mStorageDriver == USBDriver.getInstance()) {
                        root = SDDriver.getInstance().getMediaFolder();
                    } else {
                        root = USBDriver.getInstance().getMediaFolder();
                    }

                    List<MediaFile> list = new ArrayList<>();

                    if (root != null && root.exists() && root.list() != null) {

                        for (String name : root.list()) {
                            String lowerName = name.toLowerCase();
                            if (lowerName.startsWith(".")) {
                                continue;
                            }

                            if (lowerName.endsWith(".mp4") || lowerName.endsWith(".jpg")) {

                                File f = new File(root, name);

                                if (f.isFile() && f.exists()) {
                                    MediaFile mediaFile = new MediaFile(f);
                                    list.add(mediaFile);
                                }

                            }
                        }

                    }

                    return list;
                } catch (Exception e) {
                    Utils.e(e);
                }

                return new ArrayList<>(0);
            }

            @Override
            protected void onPostExecute(List<MediaFile> files) {
                unSlectedList.clear();
                unSlectedList.addAll(files);
            }

            @Override
            protected void onCancelled() {
                unSlectedList.clear();
                super.onCancelled();
            }
        }.execute();
    }

    private static final boolean DEBUG = false;

    /**
     * Exercises the name pattern: "20130304 (5)" loses its trailing " (5)", and 20130304 is
     * printed.
     */
    public static void main(String[] args) {

        String fileName = "20130304 (5)";
        String pattern = "\\s+\\(\\d+\\)$";

        fileName = fileName.replaceAll(pattern, "");
        System.out.println(fileName);
    }

}
