/*
 * Shows the system settings screen. It displays the app, MCU, TP2825B and camera-type details, and
 * lists the files found on a mounted SD card or USB drive. From that list the user can start an
 * update. A confirmation step resets the stored preferences while keeping the language. The
 * activity watches MachineState as an Observer, so it can close itself, reload the file list or
 * refresh the camera label when a flag is posted. The arrow menu buttons fake DPAD key presses,
 * which move the selection in the focused file list.
 */
package com.zalvetia.vcammini.activity.setup;

import android.app.Instrumentation;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.adapter.UpdateFileAdapter;
import com.zalvetia.vcammini.system.CameraChip;
import com.zalvetia.vcammini.system.MCU;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.USBDriver;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ingroup ui
 * @{
 */

/**
 * @ingroup ui_activity
 * @{
 */

/**
 * system configuration
 */
public class SystemActivity extends SetupBaseActivity implements Observer {
    private static final String TAG = "[SystemActivity] ";

    private static final boolean DEBUG = false;

    private UpdateFileAdapter mAdapter;
    private TextView mCameraHead;
    private String mCameraHeadLabel;
    private ListView mUpdateFiles;

    /**
     * A single worker thread runs the fake key presses one after another, off the UI thread, so
     * they arrive in the order the buttons were pressed.
     */
    protected final ExecutorService mExecutor = Executors
            .newSingleThreadExecutor();

    // singleton instances
    final MachineState machineState = MachineState.getInstance();

    final PlatformDepts platformDepts = MachineState
            .getPlatformDepts();
    /**
     * Instrumentation sends synthetic key events into this window, so the arrow buttons act like
     * hardware DPAD keys.
     */
    private Instrumentation mInst = new Instrumentation(); // for generating key
    // events
    private MCU mcu = MCU.getInstance();
    private boolean isTp2825b = false;

    private Object updateFileLock = new Object();

    // /////////////////////////////////////
    // Context flow

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);

        setMenuStyle(1);

        TextView version_label = findViewById(R.id.act_system_version_textview);
        String version = getResources().getString(R.string.version);
        String version_dig = machineState.getVersion();
        version_label.setText(version + " : " + version_dig);

        mCameraHead = findViewById(R.id.act_system_camera_textview);
        mCameraHeadLabel = getResources().getString(R.string.camera_type);

        // set up ListView
        mUpdateFiles = findViewById(R.id.act_system_update_files);
        mAdapter = new UpdateFileAdapter(this, R.layout.list_update_view);
        mUpdateFiles.setAdapter(mAdapter);

        // The list is filled once here and then again only on the update flags handled in
        // update().
        fillAdapter();

        statusSetLabel(R.drawable.icon_status_setting, R.string.setting_status,
                R.string.system);

        // The observer is added here and again in onStart. Observable.addObserver skips an
        // observer that is already registered, so this never causes double notifications.
        machineState.addObserver(this);

        isTp2825b = machineState.isTp2825b();
        TextView mcuTextView = findViewById(R.id.act_system_mcu);
        // The MCU line appears only for a positive version number; zero or a negative value hides
        // the view completely.
        if(machineState.getMcuVersion() > 0){
            mcuTextView.setText("MCU : " + machineState.getMcuVersion());
            mcuTextView.setVisibility(View.VISIBLE);
        }else{
            mcuTextView.setVisibility(View.GONE);
        }

        TextView tp2825TextView = findViewById(R.id.act_system_tp2825);
        tp2825TextView.setText("TP2825B : "+getString( isTp2825b ? R.string.yes : R.string.no));
    }

    // /////////////////////////////////////////////
    // Private methods

    private String getCameraTypeName() {
        // HD is checked first, so an HD chip reports "HD" whatever its NTSC flag says.
        if (CameraChip.getInstance().isHD())
            return "HD";
        else {
            return CameraChip.getInstance().isNTSC() ? "NTSC" : "PAL";
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        machineState.addObserver(this);
        // Mount changes are not observed while stopped, so the file list is reloaded here.
        fillAdapter();

        // The camera label is rebuilt on every start, because the chip mode may have changed while
        // the activity was stopped.
        mCameraHead.setText(mCameraHeadLabel + " : " + getCameraTypeName());

    }

    @Override
    public void onStop() {
        // The observer is removed on both stop and destroy. Removing an observer that is not
        // registered does nothing, so the second call is harmless.
        machineState.deleteObserver(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        machineState.deleteObserver(this);
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The file list must hold focus, or the DPAD events sent by the arrow buttons would not
        // move its selection.
        mUpdateFiles.requestFocus();
    }

    @Override
    protected void setupSixButtons() {

        menuBtnSetup(0, 0, null,
                R.drawable.icon_menu_arrow_down, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

                        // sendKeyDownUpSync waits for the event to be handled, so it is handed to
                        // the executor instead of being called on the UI thread.
                        mExecutor.submit(() ->
                            mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN)
                        );

					}});
        menuBtnSetup(0, 1, null,
                R.drawable.icon_menu_arrow_up, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        mExecutor.submit(() ->
                            mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_UP)
                        );
                    }});

		menuBtnSetup(0, 2, R.string.update, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final File updateFile;
						try {
							// With nothing selected, the position is -1. An
							// IndexOutOfBoundsException from this lookup is treated as having
							// no file to update.
							updateFile = mAdapter.getItem(mUpdateFiles
									.getSelectedItemPosition());
						} catch (IndexOutOfBoundsException e) {
							// no any file
							return;
						}
						if (updateFile == null) {
							return;
						}

						// The full path goes to MachineState, and the menu is then disabled so no
						// second update can start while this one runs.
						machineState.updateFile(updateFile.getAbsolutePath(), null);
		
						menuDisable(true);
						return;
					}
				});
	
		menuBtnSetup(0, 3, R.string.reset, null, new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Reset takes two steps: this shows the question and moves to menu level 1. There,
				// the select button confirms and the cross button cancels.
				popupInfoMessage(R.string.sentence_are_you_sure_to_reset, false);
				activeMenuLevel(1);					
			}			
		});	

		menuBtnSetup(1, 0, null, R.drawable.icon_menu_select, new View.OnClickListener(){

			// The language is read before clear() and written back after it, so a reset wipes
			// every preference except the language.
			@Override
			public void onClick(View view) {

				//1.get language
				String local = machineState.getLanguage();
				//2.clear system preference
				machineState.clear();
				//3.save language
				machineState.setLanguage(local); 
				popupInfoMessage(R.string.sentence_reset_done);
				activeMenuLevel(0);

                // After the reset, one shell command force-stops the app package and then starts
                // its launcher screen (am start -S), so no stop ends this process before the
                // start is asked for. Any failure is printed and otherwise ignored.
                try{
				    // force stop, then start app
                    Runtime.getRuntime().exec("am start -S -n com.zalvetia.vcammini/.activity.recording.RecordActivity");
                }catch(Exception e){
                    e.printStackTrace();
                }

			}
		});
		menuBtnSetup(1, 1, null, R.drawable.icon_menu_across, new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				activeMenuLevel(0);
				hideInfoMessage();
			}
		});
	
	}

    @Override
    public void update(Observable observable, Object data) {
        // Only Integer flags are handled. A null notification is ignored, and flag 20 closes the
        // screen before any other check.
        if (data == null)
            return; // nothing

        Integer flag = (Integer) data;
        if (flag == 20) {
            finish();
            return;
        }

        // case for updated
        if ((flag != null)
                && ((flag == 61)|| (flag == 54))) {
            // For flags 61 and 54, the refill is posted back to the UI thread, because fillAdapter
            // changes the adapter behind the visible ListView.
            asyncSubmit(new Runnable() {
                @Override
                /*
                 * avoid block the UI thread
                */
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillAdapter();
                        }
                    });
                }
            });
        }

        // Flags 50 and 37 only rebuild the camera-type label.
        if (flag == 50 || flag == 37) {
            mCameraHead.setText(mCameraHeadLabel + " : " + getCameraTypeName());
        }
    }

    private void fillAdapter() {
        // Clearing first means a medium that has been removed drops out of the list. When neither
        // medium is mounted, the list stays empty.
        mAdapter.clear();

        if (SDDriver.getInstance().isMounted()) {
            // SD card entries are added before USB entries, so SD files always come first in the
            // list.
            mAdapter.fillWith(new File(platformDepts.getSdcardRootPath()));
        }

        if (USBDriver.getInstance().isMounted()) {
            mAdapter.fillWith(new File(platformDepts.getUsbRootPath()));
        }
    }
}
