/*
 * Setup screen for the three sonde frequency switches, the date, distance and time OSD fields, and
 * video/picture renaming. Each bottom-menu button toggles its switch and writes the new state into
 * the shared MachineState. onResume reads that state back into the switches. Menu level 0 holds
 * the frequency buttons plus OSD and Rename entries, which open level 2 and level 1 and show the
 * matching trigger-label row. BREAK steps back to level 0 or passes to the base class, which
 * closes the screen. The activity observes MachineState between onStart and onStop and finishes on
 * notification 20.
 */
package com.zalvetia.vcammini.activity.setup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.system.MachineState;

import java.util.Observable;
import java.util.Observer;

public class FeatureActivity extends SetupBaseActivity implements Observer {

    // top view
    private View triggerLevelZero;
    /**
     * Only one of the three trigger-label rows is visible at a time, matching the active menu
     * level.
     */
    private View triggerLevelOne;
    private View triggerLevelTwo;

    // switch
    private Switch m512hz, m640hz, m33khz;
    /**
     * A checked OSD switch means the field is shown, so MachineState receives the inverted value.
     */
    private Switch mDate, mDistance, mTime;
    private Switch mRenameVideo, mRenamePicture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature);
        // cast view
        m512hz = (Switch) findViewById(R.id.hz512_switch);
        m640hz = (Switch) findViewById(R.id.hz640_switch);
        m33khz = (Switch) findViewById(R.id.hz33k_switch);
        mDate = (Switch) findViewById(R.id.osd_date_switch);
        mDistance = (Switch) findViewById(R.id.osd_distance_switch);
        mTime = (Switch) findViewById(R.id.osd_time_switch);
        mRenameVideo = (Switch) findViewById(R.id.video_switch);
        mRenamePicture = (Switch) findViewById(R.id.picture_switch);
        triggerLevelZero = findViewById(R.id.triggers_level_0);
        triggerLevelOne = findViewById(R.id.triggers_level_1);
        triggerLevelTwo = findViewById(R.id.triggers_level_2);

        // listener
        mRenameVideo.setOnCheckedChangeListener((compoundButton, checked) -> machineState.setRenameVideo(checked));
        // The rename switches write MachineState through these listeners, so the level 1 buttons
        // only toggle them. The frequency and OSD switches have no listeners; their buttons write
        // the state directly.
        mRenamePicture.setOnCheckedChangeListener((compoundButton, checked) -> machineState.setRenamePicture(checked));

        // status bar
        statusSetLabel(R.drawable.icon_status_setting, R.string.setting_status, R.string.feature);
    }

    /**
     * Observer registration is paired with removal in onStop, so notifications only arrive while
     * the screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        machineState.addObserver(this);
    }

    @Override
    public void onStop() {
        machineState.deleteObserver(this);
        super.onStop();
    }

    @Override
    protected void setupSixButtons() {
        // toggle() runs first, so isChecked() returns the new state that gets stored.
        menuBtnSetup(0, 0, R.string.hz512, null,
                view -> {
                    m512hz.toggle();
                    machineState.set512Enabled(m512hz.isChecked());
                });
        menuBtnSetup(0, 1, R.string.hz640, null,
                view -> {
                    m640hz.toggle();
                    machineState.set640Enabled(m640hz.isChecked());
                });
        menuBtnSetup(0, 2, R.string.hz33k, null,
                view -> {
                    m33khz.toggle();
                    machineState.set33KEnabled(m33khz.isChecked());
        });

        // The OSD entry switches the menu to level 2 and shows only the third trigger row; Rename
        // does the same with level 1 and the second row.
        menuBtnSetup(0, 3, R.string.osd, null,
                view -> {
                    activeMenuLevel(2);
                    triggerLevelZero.setVisibility(View.GONE);
                    triggerLevelOne.setVisibility(View.GONE);
                    triggerLevelTwo.setVisibility(View.VISIBLE);
                });
        menuBtnSetup(0, 4, R.string.rename, null,
                view -> {
                    activeMenuLevel(1);
                    triggerLevelZero.setVisibility(View.GONE);
                    triggerLevelTwo.setVisibility(View.GONE);
                    triggerLevelOne.setVisibility(View.VISIBLE);
                });

        menuBtnSetup(1, 3, R.string.videos, null,
                view -> mRenameVideo.toggle());
        menuBtnSetup(1, 4, R.string.pictures, null,
                view -> mRenamePicture.toggle());

        menuBtnSetup(2, 2, R.string.osddate, null,
                view -> {
                    mDate.toggle();
                    // A switch that is now on stores disabled = false.
                    machineState.setOSDDisabled(OsdState.Field.Date, !mDate.isChecked());
                });
        menuBtnSetup(2, 3, R.string.osddistance, null,
                view -> {
                    mDistance.toggle();
                    machineState.setOSDDisabled(OsdState.Field.Distance, !mDistance.isChecked());
                });
        menuBtnSetup(2, 4, R.string.osdtime, null,
                view -> {
                    mTime.toggle();
                    machineState.setOSDDisabled(OsdState.Field.Time, !mTime.isChecked());
                });
    }

    /**
     * Refreshes every switch from MachineState each time the screen resumes, so changes made
     * elsewhere appear here.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMenuStyle(2);

        // 512hz
        m512hz.setChecked(machineState.is512Enabled());
        // 640hz
        m640hz.setChecked(machineState.is640Enabled());
        // 33khz
        m33khz.setChecked(machineState.is33KEnabled());
        // osd date
        mDate.setChecked(!machineState.isOSDDisabled(OsdState.Field.Date));
        // osd distance
        mDistance.setChecked(!machineState.isOSDDisabled(OsdState.Field.Distance));
        // osd time
        mTime.setChecked(!machineState.isOSDDisabled(OsdState.Field.Time));

        // rename video and picture
        mRenameVideo.setChecked(machineState.isRenameVideo());
        mRenamePicture.setChecked(machineState.isRenamePicture());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from level 1 or 2 returns to level 0 and consumes the key. The sonde switches are
        // re-read because their state may have changed while a sub-level was open.
        if (keyCode == KeyEvent.KEYCODE_BREAK && getMenuActiveLevel() != 0) {
            // return to level 0
            activeMenuLevel(0);
            triggerLevelZero.setVisibility(View.VISIBLE);
            triggerLevelOne.setVisibility(View.GONE);
            triggerLevelTwo.setVisibility(View.GONE);

            // for incoming event, update sonde switches
            m512hz.setChecked(machineState.is512Enabled());
            m640hz.setChecked(machineState.is640Enabled());
            m33khz.setChecked(machineState.is33KEnabled());

            return true;
        }

        // on menu level 0 with sonde enabled
        if (keyCode == KeyEvent.KEYCODE_BREAK && getMenuActiveLevel() == 0) {
            // At level 0 the key is not consumed here. After an optional sonde change it falls
            // through to the base class, which hides an open message or closes the screen.
            MachineState ms = MachineState.getInstance();
            if (ms.sondeEnabled()) {
                // check if current sonde is enabled, move to next enabled sonde
                final int currentSonde = ms.getCurrentSonde();
                boolean moveToNext = false;
                // Each sonde corresponds to its switch; any other value leaves moveToNext false.
                switch (currentSonde) {
                    case MachineState.SONDE_512:
                        moveToNext = !m512hz.isChecked();
                        break;
                    case MachineState.SONDE_640:
                        moveToNext = !m640hz.isChecked();
                        break;
                    case MachineState.SONDE_33:
                        moveToNext = !m33khz.isChecked();
                        break;
                }

                // Leaving this screen with the current sonde switched off advances MachineState to
                // its next sonde.
                if (moveToNext) {
                    // move to next sonde
                    MachineState.getInstance().moveToNextSonde();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null) {
            // Notification data is cast straight to Integer, so MachineState must send Integer
            // flags.
            Integer flag = (Integer) data;
            if (flag == 20) {
                finish();
                return;
            }
        }
    }
}
