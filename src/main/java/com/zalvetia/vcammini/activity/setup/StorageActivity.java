/*
 * Storage setup screen that shows used space and a usage bar for the USB drive and the SD card,
 * plus an SD-backup switch. A Format button formats whichever bar holds focus. It first asks for
 * confirmation on menu level 1, then runs the format on a background task and refreshes the
 * display afterwards. Space figures are recomputed in onCreate, after formatting, and when
 * MachineState sends flag 54 or 61. Flag 20 closes the screen.
 */
package com.zalvetia.vcammini.activity.setup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.domian.MyLong;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.StorageDriver;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.view.BarView;
import com.zalvetia.vcammini.view.NiceSwitch;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class StorageActivity extends SetupBaseActivity implements Observer {

    private TextView usbAvailableSpace, sdcardAvailableSpace;
    private TextView usbTotalSpace, sdcardTotalSpace;
    private BarView usbBarView, sdcardBarView;
    private NiceSwitch backupSwitch;
    private TextView sdcardBackup;
    /**
     * Static, so every instance shares the single MachineState that also receives this activity as
     * an observer.
     */
    private static final MachineState machineState = MachineState.getInstance();
    private PlatformDepts platformDepts = MachineState.getPlatformDepts();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);

        usbAvailableSpace       = (TextView) findViewById(R.id.usb_available_space);
        sdcardAvailableSpace    = (TextView) findViewById(R.id.sdcard_available_space);
        usbTotalSpace           = (TextView) findViewById(R.id.usb_total_space);
        sdcardTotalSpace        = (TextView) findViewById(R.id.sdcard_total_space);
        usbBarView              = (BarView) findViewById(R.id.usb_barview);
        // Bars start empty until refreshSpaceValue fills them.
        usbBarView.setPercentage(0);
        sdcardBarView           = (BarView) findViewById(R.id.sdcard_barview);
        sdcardBarView.setPercentage(0);
        sdcardBackup            = (TextView) findViewById(R.id.sdcard_backup);
        backupSwitch            = (NiceSwitch) findViewById(R.id.backup_switch);
        // set backup state
        backupSwitch.setChecked(machineState.isSDCardBackup());
        // Backup state is stored immediately. The label changes only while both drives are
        // mounted; if either is missing, it keeps its current visibility.
        backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                machineState.setSDCardBackup(b);
                // change SDCARD backup label status
                if (machineState.isSdcardMounted() && machineState.isUsbMounted()) {
                    if (b) {
                        sdcardBackup.setVisibility(View.VISIBLE);
                    } else {
                        sdcardBackup.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // set storage data
        refreshSpaceValue();

        // status bar
        statusSetLabel(R.drawable.icon_status_setting, R.string.setting_status, R.string.storage);
    }

    /**
     * Reads total and free bytes straight from each mounted root path. An unmounted drive shows
     * "not present" and an empty bar.
     */
    private void refreshSpaceValue() {
        // runOnUiThread runs the block at once on the UI thread or posts it there otherwise, so
        // observer callbacks can call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (USBDriver.getInstance().isMounted()) {
                    File usbFile = new File(platformDepts.getUsbRootPath());
                    long total = usbFile.getTotalSpace();
                    long free = usbFile.getFreeSpace();
                    long used = total - free;

                    usbTotalSpace.setText(new MyLong(free).humanReadableByteCount(false));
                    usbAvailableSpace.setText(new MyLong(used).humanReadableByteCount(false));
                    // The bar shows the used fraction. For example, 8 GB total with 2 GB free
                    // gives 1 − 0.25 = 0.75.
                    usbBarView.setPercentage(1 - free * 1.0 / total);
                } else {
                    usbAvailableSpace.setText(R.string.not_present);
                    usbTotalSpace.setText(R.string.not_present);
                    usbBarView.setPercentage(0);
                }

                if (SDDriver.getInstance().isMounted()) {
                    File sdcardFile = new File(platformDepts.getSdcardRootPath());
                    long total = sdcardFile.getTotalSpace();
                    long free = sdcardFile.getFreeSpace();
                    long used = total - free;

                    sdcardTotalSpace.setText(new MyLong(free).humanReadableByteCount(false));
                    sdcardAvailableSpace.setText(new MyLong(used).humanReadableByteCount(false));
                    sdcardBarView.setPercentage(1 - free * 1.0 / total);
                } else {
                    sdcardTotalSpace.setText(R.string.not_present);
                    sdcardAvailableSpace.setText(R.string.not_present);
                    sdcardBarView.setPercentage(0);
                }

                // SDCARD backup label
                if (machineState.isSDCardBackup()) {
                    // The backup label shows only when backup is on and both the SD card and USB
                    // drive are mounted.
                    if (machineState.isSdcardMounted() && machineState.isUsbMounted()) {
                        sdcardBackup.setVisibility(View.VISIBLE);
                    } else {
                        sdcardBackup.setVisibility(View.INVISIBLE);
                    }
                } else {
                    sdcardBackup.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void initViews() {
        super.initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SD card bar then takes focus, so Format targets the SD card unless the USB button
        // moved focus.
        setMenuStyle(2);
        // focus the sdcard bar by default
        findViewById(R.id.sdcard_bar).requestFocus();
    }

    /**
     * Observer registration is paired with removal in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        machineState.addObserver(this);
        // Mount changes are not observed while stopped, so the space values are read again here.
        refreshSpaceValue();
    }

    @Override
    public void onStop() {
        machineState.deleteObserver(this);
        super.onStop();
    }

    /**
     * Format acts on whichever bar currently holds focus. The USB and SD card buttons only move
     * that focus.
     */
    @Override
    protected void setupSixButtons() {
        menuBtnSetup(0, 1, R.string.usb, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.usb_bar).requestFocus();
            }
        });
        menuBtnSetup(0, 0, R.string.sdcard, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.sdcard_bar).requestFocus();
            }
        });
        menuBtnSetup(0, 2, R.string.format, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if is recording, disable it
                if (MachineState.getInstance().isRecording()) {
                    // Formatting is refused outright while recording.
                    popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                    return;
                }

                // usb has focus
                if (findViewById(R.id.usb_bar).isFocused()) {
                    // A mounted drive gets a confirmation prompt and menu level 1 with Yes and No.
                    // An unmounted one gets a warning and the menu stays at level 0. If neither
                    // bar is focused, nothing happens.
                    if (USBDriver.getInstance().isMounted()) {
                        // pop up info message
                        popupInfoMessage(getResources().getString(R.string.sentence_are_you_sure_to_format) + " " +
                                getResources().getString(R.string.usb) + " ?", false);
                        // active menu level 1
                        activeMenuLevel(1);
                    } else {
                        // pop up information message
                        popupInfoMessage(R.string.sentence_no_usb_warning);
                    }
                    return;
                }
                // sdcard has focus
                if (findViewById(R.id.sdcard_bar).isFocused()) {
                    if (SDDriver.getInstance().isMounted()) {
                        // pop up info message
                        popupInfoMessage(getResources().getString(R.string.sentence_are_you_sure_to_format) + " " +
                                getResources().getString(R.string.sdcard) + " ?", false);
                        // active menu level 1
                        activeMenuLevel(1);
                    } else {
                        // pop up information message
                        popupInfoMessage(R.string.sentence_no_sdcard_warning);
                    }
                    return;
                }
            }
        });
        menuBtnSetup(0, 3, R.string.sd_backup, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // change backup switch state
                backupSwitch.toggle();
            }
        });

        // Yes re-resolves the target from focus and mount state, because either may have changed
        // since the prompt.
        menuBtnSetup(1, 0, R.string.yes, R.drawable.icon_menu_select, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // find driver to format
                StorageDriver driverToFormat = null;
                if (findViewById(R.id.usb_bar).isFocused()) {
                    if (USBDriver.getInstance().isMounted()) {
                        driverToFormat = USBDriver.getInstance();
                    }
                } else if (findViewById(R.id.sdcard_bar).isFocused()) {
                    if (SDDriver.getInstance().isMounted()) {
                        driverToFormat = SDDriver.getInstance();
                    }
                }
                // No mounted, focused drive means nothing is formatted and the menu stays at level
                // 1.
                if (driverToFormat == null) return;

                // disable bottom menu buttons
                menuDisable(true);

                // show formatting message
                popupInfoMessage(getResources().getString(R.string.sentence_format), false);
                // The menu stays disabled until onPostExecute re-enables it, so no second format
                // can start in the meantime.
                showLoadingWin();

                // format in background
                final StorageDriver driver = driverToFormat;
                // formatToFat32 runs off the UI thread; onPostExecute runs back on it, so the view
                // updates there are allowed.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        driver.formatToFat32();
                        // recalculate free space
                        MachineState.getInstance().calcuUsbFree();
                        // Free space is recomputed for both drives, not only the one formatted.
                        MachineState.getInstance().calcuSdcardFree();
                        return null;
                    }

                    // Restores the menu, redraws space values, returns to level 0 and tells the
                    // user to reinsert the drive.
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // enable button
                        menuDisable(false);
                        // refresh space text
                        refreshSpaceValue();
                        // hide
                        hideLoadingWin();
                        // deactive menu level 1
                        activeMenuLevel(0);
                        // show information dialog
                        popupInfoMessage(R.string.drive_reinsert_after_format, true);
                    }
                }.execute();
            }
        });
        // No dismisses the prompt and returns to level 0 without touching any drive.
        menuBtnSetup(1, 1, R.string.no, R.drawable.icon_menu_across, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoMessage();
                // deactive menu level 1
                activeMenuLevel(0);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // check input parameter
        if (data == null) return;

        // Data is cast directly, so non-null notifications must carry an Integer flag.
        Integer flag = (Integer) data;
        if (flag == 20) {
            finish();
            return;
        }

        // refresh space value
        if (flag == 54 || flag == 61) {
            // Flags 54 and 61 trigger a space refresh; any other flag is ignored.
            refreshSpaceValue();
        }
    }
}
