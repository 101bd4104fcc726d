/*
 * Runs the region settings screen with four pickers (language, measurement, date/time format and a
 * date/time panel) and one input focus moved by the menu buttons or the D-pad. Left and right
 * first let the focused picker move inside itself, and focus moves to the neighbouring picker only
 * when that call returns false. The panel observes the format picker so it can redraw when the
 * format changes. Confirming saves the region settings, then sets the clock and the locale through
 * asyncSubmit, and a pending result message id is kept across recreation.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.setup.SetupBaseActivity;
import com.zalvetia.vcammini.system.MachineState;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * 系统设定子界面：
 * 区域语言设置
 *
 */
public class RegionActivity extends SetupBaseActivity implements Observer {

	
	//0 --> Language Picker, 1 --> measurem Picker, 2 --> time format Picker
	//3 --> time date picker
	private IPicker[] mPickers;
	
	/**
	 * Index into mPickers of the picker that receives arrow and roll input, kept within 0..3.
	 */
	private int currentField = 0;
	
	private final MachineState mMachineState = MachineState.getInstance();
	
	/**
	 * Taken when the panel is built. The panel replaces its Date on each change instead of editing
	 * this one, so updateSetting compares the two to tell whether the clock was adjusted.
	 */
	private Date screenOpenTime;
	/**
	 * Language codes, read with the language picker's selected index.
	 */
	private List<String> mLangValues;
	/**
	 * Entries of the form date pattern, '#', time pattern, read with the format picker's selected
	 * index.
	 */
	private List<String> mDateFormatValues;
	
	private static final String TAG = "RegionActivity";
	
	protected void focusPicker() {
		getCurrentFocused()
			.requestFocusMe();
	}
	
	protected void moveFocusedToRight() {
		if( !getCurrentFocused().rollToRight()
		) {
			// Past the last picker (index 3), focus wraps back to index 0.
			currentField ++;
			if(currentField >= mPickers.length)
				currentField = 0;
			focusPicker();
		}
	}
	
	protected void moveFocusedToLeft() {
		if(!getCurrentFocused().rollToLeft()) {
			currentField --;
			// Unlike moving right, moving left past index 0 stays at 0 and focuses the first
			// picker again.
			if(currentField < 0)
				currentField = 0;
			focusPicker();
		}
	}
	
	protected IPicker getCurrentFocused() {
		return mPickers[currentField];
	}
	
	@Override
	protected void setupSixButtons() {
		//左移
		menuBtnSetup(0, 0, null, R.drawable.icon_menu_arrow_left, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveFocusedToLeft();
			}
		});
		//右移
		menuBtnSetup(0, 1, null, R.drawable.icon_menu_arrow_right, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveFocusedToRight();
			}
		});
		//下
		menuBtnSetup(0, 2, null, R.drawable.icon_menu_arrow_down, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCurrentFocused()
					.rollDown();
			}
		});
		//上
		menuBtnSetup(0, 3, null, R.drawable.icon_menu_arrow_up, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCurrentFocused()
					.rollUp();
			}
		});
		//确认
		menuBtnSetup(0, 4, null, R.drawable.icon_menu_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateSetting();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstancestate) {
		super.onCreate(savedInstancestate);
		
		Log.d(TAG, "onCreate");
		
		// Must be loaded before any picker init calls savedLangIdx or savedDateFormatIdx.
		mLangValues = Arrays.asList(getResources().getStringArray(R.array.language_values));
		mDateFormatValues = Arrays.asList(getResources().getStringArray(R.array.dateformat_values));
		setContentView(R.layout.activity_region);
		statusSetLabel(R.drawable.icon_status_setting, 
				R.string.setting_status, R.string.region);
		
		// After recreation, this reopens the message whose id onSaveInstanceState stored, and -1
		// or a missing key means no message. Posting on the status bar runs the popup from the UI
		// queue after onCreate returns.
		if(savedInstancestate != null) {
			final View bar = findViewById(R.id.status_bar);
			int messId = savedInstancestate.getInt(SV_POPUP_MESS_ID, -1);
			if(bar != null && messId >= 0) {
				bar.post(() -> popupInfoMessage(messId, true));
			}
		}
	}
	
	@Override
	public void initViews() {
		super.initViews();
		
		mPickers = new IPicker[4];
		
		mPickers[0] = (IPicker) findViewById(R.id.language_picker);
		mPickers[0].init(savedLangIdx());
		
		mPickers[1] = (IPicker) findViewById(R.id.measurement_picker);
		mPickers[1].init(savedMeasurementIdx());
		
		mPickers[2] = (IPicker) findViewById(R.id.time_format_picker);
		mPickers[2].init(savedDateFormatIdx());
		
		mPickers[3] = (IPicker) findViewById(R.id.time_picker);
		// The panel is registered so it follows later format changes, and the starting format is
		// passed to init directly below.
		mPickers[2].addObserver(mPickers[3]);
		screenOpenTime = new Date();
		// The panel's init expects the Date first, then the 'date#time' format string.
		mPickers[3].init(screenOpenTime, mPickers[2].getSelectedValue());
		
		// currentField is 0 here, so the language picker gets focus first.
		focusPicker();
	}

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
	public void onResume() {
		super.onResume();
		setMenuStyle(1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveFocusedToLeft();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveFocusedToRight();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			getCurrentFocused()
				.rollDown();
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			getCurrentFocused()
				.rollUp();
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_INSERT:
			updateSetting();
			return true;
		case KeyEvent.KEYCODE_BREAK:
			if(isInfoMessageVisible()) {
				hideInfoMessage();
				return true;
			}
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Each picker's index is mapped through the value lists. For example, a format entry
	 * 'yyyy-MM-dd#HH:mm:ss' is split at '#' into the date and time patterns that are passed to
	 * saveRegion.
	 */
	protected void updateSetting() {
		final ViewDateTimePanel dateTimePicker = (ViewDateTimePanel) mPickers[3];
		final String lang = mLangValues.get(mPickers[0].getSelectedIdx());
		//检查语言是否改变，如果改变，则设置重新加载标志
		if(!Objects.equals(mMachineState.getLanguage(), lang)) {
			// The reload flag is set only when the chosen code differs from the stored language,
			// and Objects.equals treats two nulls as equal.
			mMachineState.setReload(1);
		}
		// Index 0 means metric, matching savedMeasurementIdx.
		final boolean useMeter = mPickers[1].getSelectedIdx() == 0;
		final String dateTime = mDateFormatValues.get(mPickers[2].getSelectedIdx());
		
		//是否更新了未区域设置
		final boolean settingChanged = machineState.saveRegion(
				lang, dateTime.split("#")[0], dateTime.split("#")[1], useMeter);
		
		// Only the millisecond values are compared, so rolling a field up and then back down
		// counts as unchanged.
		final boolean dateTimeChanged = screenOpenTime.getTime() 
				!= dateTimePicker.getDateTime().getTime();
		if(settingChanged || dateTimeChanged) {
			//提示界面
			popupInfoMessage(R.string.updating, false);
		}
		// Cleared before the task runs, so a recreation during the update shows nothing, and the
		// success id is set only after the clock has been set.
		popupMessId = -1;
		// The clock is set only when the panel's time was adjusted, and hiding the message is
		// posted back to the status bar view's queue.
		asyncSubmit(() -> {
			//设置系统时间
			if(dateTimeChanged)
				mMachineState.setTime(dateTimePicker.getDateTime());
			//线程等待化
			try {
				// Keeps the updating message up for a short pause before it is hidden, and an
				// interrupt only ends the pause early.
				Thread.sleep(300L);
			} catch(InterruptedException e) {
				//DO NOTHING
			}
			// The success message and the new locale apply only when a setting or the time
			// changed.
			if(settingChanged || dateTimeChanged) {
				popupMessId = R.string.succ_updating;
				//设置本地化
				mMachineState.setLocal(new Locale(lang));
			}
			findViewById(R.id.status_bar)
				.post(this::hideInfoMessage);
		});
	}
	
	protected int savedLangIdx() {
		return calcuIdx(mLangValues, machineState.getLanguage());
	}
	
	/**
	 * Rebuilds the 'date#time' key from the stored formats so that it can be found in
	 * mDateFormatValues.
	 */
	protected int savedDateFormatIdx() {
		return calcuIdx(mDateFormatValues, machineState.getDateFormat() 
				+ "#" + machineState.getTimeFormat());
	}
	
	/**
	 * -1 means no message to restore, and any other value is a string resource id for
	 * popupInfoMessage.
	 */
	private int popupMessId = -1;
	private static final String SV_POPUP_MESS_ID = "popupMessId";
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(SV_POPUP_MESS_ID, popupMessId);
	}
	
	protected int savedMeasurementIdx() {
		// Index 0 is meters, matching the check in updateSetting.
		return machineState.isMeter() ? 0 : 1;
	}
	
	/**
	 * A null element maps to the first entry (0), and an element missing from the list gives -1
	 * from indexOf.
	 */
	private int calcuIdx(List lst, Object ele) {
		return ele == null ? 0 : lst.indexOf(ele);
	}

	@Override
	public void update(Observable observable, Object o) {
		if(o == null)
			return;
		// Notifications carry an Integer flag, and only 20 closes this screen, so a non-Integer
		// argument would throw ClassCastException.
		Integer flag = (Integer) o;
		if(flag.intValue() == 20) {
			finish();
		}
	}
}
