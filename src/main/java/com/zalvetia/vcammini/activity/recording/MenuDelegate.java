/*
 * Wires up the recording screen's on-screen menu by giving each button a click handler through the
 * activity's menuBtnSetup, which takes a row, a column, an optional label, an optional icon and a
 * listener. The row passed to menuBtnSetup matches the number later passed to activeMenuLevel, so
 * a handler moves the user to another row by calling activeMenuLevel and usually setMenuStyle.
 * Handlers read and change shared settings in the MachineState singleton and start the setup and
 * browse activities. Storage entries first check aviContainer and refuse while a recording is
 * running. The last row confirms or cancels formatting an unsupported USB or SD drive, which runs
 * on a background task.
 */
package com.zalvetia.vcammini.activity.recording;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.browsing.BrowseActivity;
import com.zalvetia.vcammini.activity.setup.FeatureActivity;
import com.zalvetia.vcammini.activity.setup.StorageActivity;
import com.zalvetia.vcammini.activity.setup.SystemActivity;
import com.zalvetia.vcammini.activity.setup.WifiSetupActivity;
import com.zalvetia.vcammini.activity.setup.region.RegionActivity;
import com.zalvetia.vcammini.system.Logger;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.PlatformDeptsGetter;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.StorageDriver;
import com.zalvetia.vcammini.system.USBDriver;

import java.io.File;

/**
 * Has no views of its own; every handler works through the fields and methods of the
 * RecordActivity it was built with.
 */
class MenuDelegate {
    /**
     * The owning activity, set once in the constructor and used by every listener for resources,
     * views and menu control.
     */
    RecordActivity thiz;
    /**
     * Static, so it is fetched once when the class loads and shared by all instances; it supplies
     * the USB and SD card root paths handed to BrowseActivity.
     */
    private static PlatformDepts platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts();
    /**
     * Singleton holding camera, display and OSD settings, read and written directly by the
     * display, OSD and format handlers.
     */
    private final MachineState machineState = MachineState.getInstance();

    MenuDelegate(RecordActivity act){this.thiz = act;}

    /**
     * Only registers listeners; no handler runs here. Each listener reads recording, mount and
     * keyboard state when it is clicked, not when it is registered.
     */
    void setupSixButtons() {
        //l1
        thiz.menuBtnSetup(0, 0, R.string.files, R.drawable.icon_menu_files, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.files));
                // A null aviContainer counts as not recording, so the files menu opens before any
                // recording container exists.
                if (null == thiz.aviContainer || !thiz.aviContainer.isStartted()) {
                    // Shows the USB/SD chooser and switches to row 1, where the USB and SD card
                    // buttons live.
                    thiz.mUsbOrSdcardWindow.setVisibility(View.VISIBLE);
                    thiz.setMenuStyle(2);
                    thiz.activeMenuLevel(1);
                } else {
                    thiz.popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                }
            }
        });
        thiz.menuBtnSetup(0, 1, R.string.display, R.drawable.icon_menu_display, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.display));
                // Row 4 holds the arrow and reset buttons, which all act on mDisplayBarsView.
                thiz.activeMenuLevel(4);
                thiz.setMenuStyle(1);
                thiz.mDisplayBarsView.setVisibility(View.VISIBLE);
                // Highlights the selected line so the first arrow press acts on a known line.
                thiz.mDisplayBarsView.focusCurrentLine();
            }
        });

        thiz.getResources().getColor(R.color.dark_yellow);
        thiz.menuBtnSetup(0, 2, R.string.osd, R.drawable.icon_menu_osd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.osd));
                thiz.setMenuStyle(2);
                // KEYBOARD_NOKEYS means the device reports no hardware keyboard. The keyboard
                // button at row 5, column 4 is drawn active only then, since its handler opens the
                // soft keyboard only in that case.
                if (thiz.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS){
                    //show keyboard at line 5,incolor-blue
                    thiz.menuActiveBtn(5,4);
                }else{
                    thiz.menuInactiveBtn(5,4);
                }
                thiz.activeMenuLevel(5);
            }
        });
        thiz.menuBtnSetup(0, 3, R.string.lights, R.drawable.icon_menu_lights, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.lights));
                thiz.activeMenuLevel(2);
                thiz.setMenuStyle(1);
                // Row 2 holds only the down and up buttons, which step mValueIndicator.
                thiz.mValueIndicator.touch();
            }
        });
        thiz.menuBtnSetup(0, 4, R.string.setup, R.drawable.icon_menu_setup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.setup));
                thiz.activeMenuLevel(3);
            }
        });

        //l2
        thiz.menuBtnSetup(1, 1, R.string.usb, R.drawable.menu_usb, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.usb));
                if (null == thiz.aviContainer || !thiz.aviContainer.isStartted()) {
                    if (null == thiz.aviContainer || !thiz.aviContainer.isStartted()) {
                        // Browsing starts only when the drive reports mounted; otherwise a warning
                        // is shown and the menu stays on row 1.
                        if(USBDriver.getInstance().isMounted()){
                            Intent intent = new Intent(thiz, BrowseActivity.class);
                            intent.putExtra(BrowseActivity.STORAGE_PATH_KEY,
                                    platformDeptsInstance.getUsbPath());
                            // The loading window is shown before the browse activity starts. Row 0
                            // and style 0 are set so the menu is back at the top level when the
                            // user returns.
                            thiz.showLoadingWin();
                            thiz.startActivity(intent);
                            thiz.setMenuStyle(0);
                            thiz.activeMenuLevel(0);
                        }else{
                            thiz.popupInfoMessage(R.string.sentence_no_usb_warning);
                        }
                    } else {
                        thiz.popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                    }
                } else {
                    thiz.popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                }
            }
        });
        thiz.menuBtnSetup(1, 0, R.string.sdcard, R.drawable.menu_sdcard, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.sdcard));
                if (null == thiz.aviContainer || !thiz.aviContainer.isStartted()) {
                    if (null == thiz.aviContainer || !thiz.aviContainer.isStartted()) {
                        // Same flow as the USB button, but it checks the SD driver and passes the
                        // SD card path.
                        if(SDDriver.getInstance().isMounted()){
                            Intent intent = new Intent(thiz, BrowseActivity.class);
                            intent.putExtra(BrowseActivity.STORAGE_PATH_KEY,
                                    platformDeptsInstance.getSdcardPath());
                            thiz.showLoadingWin();
                            thiz.startActivity(intent);
                            thiz.setMenuStyle(0);
                            thiz.activeMenuLevel(0);
                        }else{
                            thiz.popupInfoMessage(R.string.sentence_no_sdcard_warning);
                        }
                    } else {
                        thiz.popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                    }
                } else {
                    thiz.popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                }
            }
        });

        // Unlabelled icon button; a null label is accepted by menuBtnSetup here and in the other
        // icon-only rows.
        thiz.menuBtnSetup(2, 0, null, R.drawable.icon_menu_lights_down, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,"icon_menu_lights_down");
                thiz.mValueIndicator.decreaseValue();
            }
        });
        thiz.menuBtnSetup(2, 1, null, R.drawable.icon_menu_lights_up, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,"icon_menu_lights_up");
                thiz.mValueIndicator.increaseValue();
            }
        });
        // Region, storage, feature and wifi open while recording too; only the system screen below
        // checks aviContainer first.
        thiz.menuBtnSetup(3, 0, R.string.region, R.drawable.icon_menu_region, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.region));
                final Intent intent = new Intent(thiz, RegionActivity.class);
                thiz.startActivity(intent);
            }
        });
        thiz.menuBtnSetup(3, 1, R.string.storage, R.drawable.icon_menu_storage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.storage));
                final Intent intent = new Intent(thiz, StorageActivity.class);
                thiz.startActivity(intent);
            }
        });
        thiz.menuBtnSetup(3, 2, R.string.feature, R.drawable.icon_menu_feature, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.feature));
                final Intent intent = new Intent(thiz, FeatureActivity.class);
                thiz.startActivity(intent);
            }
        });
        thiz.menuBtnSetup(3, 3, R.string.system, R.drawable.icon_menu_system, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.system));
                if (null == thiz.aviContainer || !thiz.aviContainer.isStartted()) {
                    final Intent intent = new Intent(thiz, SystemActivity.class);
                    thiz.startActivity(intent);
                } else {
                    thiz.popupInfoMessage(R.string.sentence_menu_diabled_when_recording);
                }
            }
        });
        thiz.menuBtnSetup(3, 4, R.string.wifi, R.drawable.icon_menu_wifi_toggle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.wifi));
                final Intent intent = new Intent(thiz, WifiSetupActivity.class);
                thiz.startActivity(intent);
            }
        });

        //l5
        thiz.menuBtnSetup(4, 0, null, R.drawable.icon_menu_arrow_down, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Down and up move the selected line; left and right, below, lower and raise its
                // value.
                thiz.mDisplayBarsView.moveNext();
            }
        });
        thiz.menuBtnSetup(4, 1, null, R.drawable.icon_menu_arrow_up, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thiz.mDisplayBarsView.movePrevious();
            }
        });
        thiz.menuBtnSetup(4, 2, null, R.drawable.icon_menu_arrow_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thiz.mDisplayBarsView.decrease();
            }
        });
        thiz.menuBtnSetup(4, 3, null, R.drawable.icon_menu_arrow_right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thiz.mDisplayBarsView.increase();
            }
        });
        thiz.menuBtnSetup(4, 4, R.string.reset, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets all eight camera and display values to zero, then refreshes the bars so
                // they show the new values.
                machineState.setCameraContrast(0);
                machineState.setCameraSharpness(0);
                machineState.setDisplayHue(0);
                machineState.setDisplaySaturation(0);
                machineState.setDisplayLuminance(0);
                machineState.setDisplayRed(0);
                machineState.setDisplayGreen(0);
                machineState.setDisplayBlue(0);
                thiz.mDisplayBarsView.refresh();
            }
        });

        //l6
        thiz.menuBtnSetup(5, 0, R.string.color, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.color));

                // When date, distance and time are all hidden, all three are shown again before
                // the color changes. Otherwise the color would change on an overlay that shows
                // nothing.
                if (machineState.isOSDDisabled(OsdState.Field.Date) &&
                        machineState.isOSDDisabled(OsdState.Field.Distance) &&
                        machineState.isOSDDisabled(OsdState.Field.Time)) {
                    machineState.setOSDDisabled(OsdState.Field.Date, false);
                    machineState.setOSDDisabled(OsdState.Field.Distance, false);
                    machineState.setOSDDisabled(OsdState.Field.Time, false);
                }

                machineState.getOsdState().moveToNextColor();
            }
        });

        thiz.menuBtnSetup(5, 1, R.string.position, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.position));
                // getOSDPos is used as an ordinal into OsdState.Position.values(), so it must lie
                // within that array or the lookup throws.
                int pos = machineState.getOSDPos();
                OsdState.Position osdPos = OsdState.Position.values()[pos];
                // Each press cycles BOTTOM to TOP, TOP to NONE, and anything else to BOTTOM. For
                // example, three presses starting from BOTTOM give TOP, NONE, BOTTOM.
                if (OsdState.Position.TOP == osdPos) {
                    machineState.getOsdState().setPosition(OsdState.Position.NONE);
                } else if (OsdState.Position.BOTTOM == osdPos) {
                    machineState.getOsdState().setPosition(OsdState.Position.TOP);
                } else {
                    // Returning to BOTTOM also shows date, distance and time again if all three
                    // were hidden, as the color button does.
                    if (machineState.isOSDDisabled(OsdState.Field.Date) &&
                            machineState.isOSDDisabled(OsdState.Field.Distance) &&
                            machineState.isOSDDisabled(OsdState.Field.Time)) {
                        machineState.setOSDDisabled(OsdState.Field.Date, false);
                        machineState.setOSDDisabled(OsdState.Field.Distance, false);
                        machineState.setOSDDisabled(OsdState.Field.Time, false);
                    }

                    machineState.getOsdState().setPosition(OsdState.Position.BOTTOM);
                }
            }
        });
        thiz.menuBtnSetup(5, 2, R.string.page, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.page));
                // Moves the text overlay forward by one page.
                machineState.getOsdState().textOverlayPagging(1);
            }
        });
        thiz.menuBtnSetup(5, 3, R.string.erase, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.erase));

                // With nothing to erase only a message is shown. Otherwise a confirmation is shown
                // and row 6 (Yes/No) becomes active, leaving the choice to those two buttons.
                if (!machineState.getOsdState().textOverlayCanErase()) {
                    thiz.popupInfoMessage(R.string.nothing_to_erase, true);
                } else {
                    /* 2D OSD: Erase text overlay pages */
                    thiz.popupInfoMessage(R.string.sentence_are_you_sure_to_erase, false);
                    thiz.activeMenuLevel(6);
                }
            }
        });
        thiz.menuBtnSetup(5, 4, R.string.keyboard, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN,thiz.getResources().getString(R.string.keyboard));
                thiz.runOnUiThread(()->{
                    if (thiz.getResources().getConfiguration().keyboard ==
                            Configuration.KEYBOARD_NOKEYS) {
                        // The hidden input view takes focus before showSoftInput so the keyboard
                        // attaches to it. inOSDSoftInput and menuDisable(true) then mark the
                        // screen as typing OSD text and lock the menu. With a hardware keyboard
                        // the press does nothing.
                        thiz.forKeyboard.requestFocus();
                        InputMethodManager imm = (InputMethodManager) thiz.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(thiz.forKeyboard, InputMethodManager.SHOW_FORCED);
                        thiz.inOSDSoftInput = true;
                        thiz.menuDisable(true);
                    }
                });
            }
        });

        //l7
        thiz.menuBtnSetup(6, 0, R.string.yes, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.yes));
                // Deletes the text overlay page, then returns to the OSD row with the keyboard
                // button shown the same way as when the OSD menu opens.
                machineState.getOsdState().textOverlayDeletePage();
                thiz.hideInfoMessage();
                if (thiz.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS){
                    //show keyboard at line 5,incolor-blue
                    thiz.menuActiveBtn(5,4);
                }else{
                    thiz.menuInactiveBtn(5,4);
                }
                thiz.activeMenuLevel(5);
            }
        });
        thiz.menuBtnSetup(6, 1, R.string.no, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.INSTANCE.logI(Logger.Code.MENU_RECORD_SCREEN, thiz.getResources().getString(R.string.no));
                // Leaves the overlay unchanged and only closes the confirmation before returning
                // to the OSD row.
                thiz.hideInfoMessage();
                if (thiz.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS){
                    //show keyboard at line 5,incolor-blue
                    thiz.menuActiveBtn(5,4);
                }else{
                    thiz.menuInactiveBtn(5,4);
                }
                thiz.activeMenuLevel(5);
            }
        });

        //l8
        thiz.menuBtnSetup(7, 0, R.string.yes, R.drawable.icon_menu_select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drive to format is chosen from the activity's unsupported-drive flags, with
                // USB checked first. If both flags are set, this press handles USB and leaves the
                // SD flag set. The chosen flag is cleared before the device node is searched.
                StorageDriver driverToFormat = null;
                String blockDev = "";
                if (thiz.getUnsupportedUSBDriver()) {
                    thiz.setUnsupportedUSBDriver(false);
                    driverToFormat = USBDriver.getInstance();
                    // first existing /dev/block/sdX1, X from 'a'
                    for (int i = 0; i < 20; i++) {
                        // Tries /dev/block/sda1, /dev/block/sdb1 and so on up to /dev/block/sdt1
                        // (i from 0 to 19), keeping the first that exists.
                        String path = String.format("/dev/block/sd%c1", 'a' + i);
                        if (new File(path).exists()) {
                            blockDev = path;
                            break;
                        }
                    }
                }else if (thiz.getUnsupportedSDDriver()) {
                    thiz.setUnsupportedSDDriver(false);
                    driverToFormat = SDDriver.getInstance();
                    // first existing /dev/block/mmcblkNp1, N from 1
                    for (int i = 1; i < 20; i++) {
                        // Tries mmcblk1p1 through mmcblk19p1; index 0 is never tried because the
                        // loop starts at 1.
                        String path = "/dev/block/mmcblk" + i + "p1";
                        if (new File(path).exists()) {
                            blockDev = path;
                            break;
                        }
                    }
                }

                // driverToFormat stays null when neither flag was set, and then the press has no
                // effect.
                if (null != driverToFormat) {
                    // Locks the menu and shows the format message and loading window until
                    // onPostExecute undoes them.
                    thiz.menuDisable(true);
                    thiz.popupInfoMessage(thiz.getResources().
                            getString(R.string.sentence_format), false);
                    thiz.showLoadingWin();
                    // Copied into final locals so the anonymous AsyncTask can capture them.
                    StorageDriver driver = driverToFormat;
                    String dev = blockDev;
                    new AsyncTask<Void, Void, Void>(){

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Runs off the UI thread. It formats the device, then recomputes free
                            // space for both USB and SD card, because the format changes what the
                            // drive reports.
                            driver.unSupportedFormatToFat32(dev);
                            machineState.calcuUsbFree();
                            machineState.calcuSdcardFree();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            thiz.menuDisable(false);
                            thiz.hideLoadingWin();
                            thiz.activeMenuLevel(0);
                            if (driver == USBDriver.getInstance()) {
                                thiz.setUsbFormatShow(false);
                            } else if (driver == SDDriver.getInstance()) {
                                thiz.setSdcardFormatShow(false);
                            }
                            // Ends with a message asking the user to reinsert the drive.
                            thiz.popupInfoMessage(R.string.drive_reinsert_after_format, true);
                        }
                    }.execute();
                }
            }
        });
        thiz.menuBtnSetup(7, 1, R.string.no, R.drawable.icon_menu_across, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the prompt and hides the format prompt for the flagged drive.
                // Unlike Yes, it leaves the unsupported-drive flag set, and USB is again checked
                // before SD.
                thiz.hideInfoMessage();
                thiz.activeMenuLevel(0);
                if (thiz.getUnsupportedUSBDriver()) {
                    thiz.setUsbFormatShow(false);
                } else if (thiz.getUnsupportedSDDriver()) {
                    thiz.setSdcardFormatShow(false);
                }
            }
        });
    }
}
