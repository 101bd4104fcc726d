/*
 * The bar across the top of every screen. The left side carries the screen label: an icon, a text
 * and an optional second text. The right side shows the machine state: battery and charging, USB
 * and SD card, Wi-Fi or hotspot, the active sonde, voice-over, recording with its elapsed time,
 * zoom and the text overlay page. Between startMonite and stopMonite the bar observes MachineState;
 * notifications arrive on whatever thread sent them, so the view changes are posted to the UI
 * thread.
 */
package com.zalvetia.vcammini.view.status_bar;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.filegene.IMediaContainer;
import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.util.Observable;
import java.util.Observer;

public class ViewStatusBar extends FrameLayout implements Observer {
    /**
     * How long flashBackupLabelIfNNecessary shows the backup label, in milliseconds.
     */
    private static final int BACKUP_LABEL_DURATION = 2000;

    private final MachineState mMachineState = MachineState.getInstance();

    private ImageView mLabelIcon;
    private TextView mLabel;
    private TextView mLabel2;

    private ImageView mBattery;
    private ImageView mUsb;
    private ImageView mSdcard;
    private ImageView mWifi;
    private View mSonde512;
    private View mSonde640;
    private View mSonde33k;
    private View mVoiceOver;
    private View mRecord;
    private View mPause;
    private TextView mLastTime;
    private View mZoom;
    private TextView mPage;
    private View mBackup;

    private final Runnable mHideBackup = new Runnable() {
        @Override
        public void run() {
            mBackup.setVisibility(View.GONE);
        }
    };

    public ViewStatusBar(Context context) {
        super(context);
        initViews();
    }

    public ViewStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ViewStatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.status_bar, this);
        mLabelIcon = (ImageView) findViewById(R.id.status_label_icon);
        mLabel = (TextView) findViewById(R.id.status_label);
        mLabel2 = (TextView) findViewById(R.id.status_label2);
        mBattery = (ImageView) findViewById(R.id.status_battery);
        mUsb = (ImageView) findViewById(R.id.status_usb);
        mSdcard = (ImageView) findViewById(R.id.status_sdcard);
        mWifi = (ImageView) findViewById(R.id.status_wifi_normal);
        mSonde512 = findViewById(R.id.status_sonde_512);
        mSonde640 = findViewById(R.id.status_sonde_640);
        mSonde33k = findViewById(R.id.status_sonde_33k);
        mVoiceOver = findViewById(R.id.status_voiceover);
        mRecord = findViewById(R.id.status_record);
        mPause = findViewById(R.id.status_pause);
        mLastTime = (TextView) findViewById(R.id.status_last_time_label);
        mZoom = findViewById(R.id.status_zoom);
        mPage = (TextView) findViewById(R.id.status_page);
        mBackup = findViewById(R.id.status_backup);

        setLabel(null, null);
        setZoomLevel(1);
        mBackup.setVisibility(View.GONE);
    }

    public void startMonite() {
        mMachineState.addObserver(this);
    }

    public void stopMonite() {
        mMachineState.deleteObserver(this);
        removeCallbacks(mHideBackup);
        mBackup.setVisibility(View.GONE);
    }

    /**
     * Redraws every machine-state indicator. Call it on the UI thread.
     */
    public void refresh() {
        refreshBattery();
        refreshStorage();
        refreshWifi();
        refreshSonde();
        refreshVoiceOver();
        refreshRecording();
        refreshPage();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof Integer)) {
            return;
        }
        final Runnable r;
        switch ((Integer) data) {
            case 46: // battery low or high
            case 48: // battery level or charging changed
                r = this::refreshBattery;
                break;
            case 10: // free space recalculated
            case 54: // USB mounted or removed
            case 55: // SD card full flag changed
            case 56: // USB full flag changed
            case 61: // SD card mounted or removed
                r = this::refreshStorage;
                break;
            case 32: // Wi-Fi or hotspot switched
            case 49: // Wi-Fi or hotspot connected
                r = this::refreshWifi;
                break;
            case 5:  // sonde changed
            case 38:
                r = this::refreshSonde;
                break;
            case 47: // voice-over switched
                r = this::refreshVoiceOver;
                break;
            case 51: // recording time ticked, paused or resumed
            case 57: // recording started
            case 58: // recording stopped
                r = this::refreshRecording;
                break;
            case 39: // text overlay page or visibility changed
            case 62:
                r = this::refreshPage;
                break;
            default:
                return;
        }
        post(r);
    }

    /**
     * Level 1 is the full frame and hides the zoom icon; levels 2 and 3 show it.
     */
    public void setZoomLevel(int level) {
        mZoom.setVisibility(level > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the screen label. A null image or text hides that part, so (null, null) clears the
     * label.
     */
    public void setLabel(Integer imgResId, Integer normalResId) {
        if (imgResId != null) {
            mLabelIcon.setImageResource(imgResId);
            mLabelIcon.setVisibility(View.VISIBLE);
        } else {
            mLabelIcon.setVisibility(View.GONE);
        }
        if (normalResId != null) {
            mLabel.setText(normalResId);
            mLabel.setVisibility(View.VISIBLE);
        } else {
            mLabel.setVisibility(View.GONE);
        }
        mLabel2.setVisibility(View.GONE);
    }

    /**
     * Label plus a literal second text, such as a file name; a null text shows no second text.
     */
    public void setLabel(Integer imgResId, Integer normalResId, String text) {
        setLabel(imgResId, normalResId);
        if (text != null) {
            mLabel2.setText(text);
            mLabel2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Label plus a second text given as a string resource id.
     */
    public void setLabel(Integer imgResId, Integer normalResId, Integer targetResId) {
        setLabel(imgResId, normalResId);
        if (targetResId != null) {
            mLabel2.setText(targetResId);
            mLabel2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Briefly shows the backup label when a capture is also written to the SD card backup.
     */
    public void flashBackupLabelIfNNecessary() {
        if (!mMachineState.canBackup()) {
            return;
        }
        removeCallbacks(mHideBackup);
        mBackup.setVisibility(View.VISIBLE);
        postDelayed(mHideBackup, BACKUP_LABEL_DURATION);
    }

    private void refreshBattery() {
        // The percentage is a fraction from 0 to 1; the battery image takes it as a level from 0
        // to 100.
        double percentage = mMachineState.getBatteryPercentage();
        if (mMachineState.isInCharge()) {
            mBattery.setImageResource(R.drawable.icon_status_bar_battery_flash);
        } else if (percentage >= 1.0d) {
            mBattery.setImageResource(R.drawable.battery_full);
        } else {
            mBattery.setImageResource(R.drawable.battery);
            mBattery.setImageLevel((int) Math.round(percentage * 100));
        }
    }

    private void refreshStorage() {
        showDriver(mUsb, mMachineState.isUsbMounted(), mMachineState.isUsbFull(),
                R.drawable.icon_status_bar_usb, R.drawable.anim_status_bar_usb);
        showDriver(mSdcard, mMachineState.isSdcardMounted(), mMachineState.isSdcardFull(),
                R.drawable.icon_status_sdcard, R.drawable.anim_status_bar_sdcard);
    }

    /**
     * A mounted drive shows its icon, a full one the flashing animation; an absent one is hidden.
     */
    private void showDriver(ImageView icon, boolean mounted, boolean full, int normalRes, int fullRes) {
        if (!mounted) {
            icon.setVisibility(View.GONE);
            return;
        }
        icon.setImageResource(full ? fullRes : normalRes);
        Drawable d = icon.getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
        icon.setVisibility(View.VISIBLE);
    }

    private void refreshWifi() {
        // Connected to a normal network shows the Wi-Fi icon; otherwise the radio serves the
        // hotspot.
        if (!mMachineState.isWifiOn()) {
            mWifi.setVisibility(View.GONE);
            return;
        }
        mWifi.setImageResource(mMachineState.isWifiConnected() ? R.drawable.status_wifi : R.drawable.status_wifi_hotspot);
        mWifi.setVisibility(View.VISIBLE);
    }

    private void refreshSonde() {
        int sonde = mMachineState.getCurrentSonde();
        mSonde512.setVisibility(sonde == MachineState.SONDE_512 ? View.VISIBLE : View.GONE);
        mSonde640.setVisibility(sonde == MachineState.SONDE_640 ? View.VISIBLE : View.GONE);
        mSonde33k.setVisibility(sonde == MachineState.SONDE_33 ? View.VISIBLE : View.GONE);
    }

    private void refreshVoiceOver() {
        mVoiceOver.setVisibility(mMachineState.isVoiceOver() ? View.VISIBLE : View.GONE);
    }

    private void refreshRecording() {
        if (!mMachineState.isRecording()) {
            mRecord.setVisibility(View.GONE);
            mPause.setVisibility(View.GONE);
            mLastTime.setVisibility(View.GONE);
            return;
        }
        // setRecordingLastTime keeps no value, so the elapsed time is read from the recording
        // container: the duration recorded so far, without pauses.
        IMediaContainer container = MediaGene.getTheAviContainer();
        boolean paused = container.isPaused();
        mRecord.setVisibility(paused ? View.GONE : View.VISIBLE);
        mPause.setVisibility(paused ? View.VISIBLE : View.GONE);
        mLastTime.setText(Utils.formatTime(container.getLastDuration(), true));
        mLastTime.setVisibility(View.VISIBLE);
    }

    private void refreshPage() {
        // Pages are counted from 0, and the bar shows them from 1. A hidden overlay hides the page.
        if (mMachineState.isTextOverlayHide()) {
            mPage.setVisibility(View.GONE);
            return;
        }
        mPage.setText(getResources().getString(R.string.page) + " " + (mMachineState.getTextoverlayCurrentPage() + 1));
        mPage.setVisibility(View.VISIBLE);
    }
}
