/*
 * Lets the user turn Wi-Fi on or off, pick an access point from scan results and connect to it, or
 * edit the hotspot fields when hotspot mode is on. The switch state decides which panel shows and
 * which menu level is active: 0 when Wi-Fi is off, 1 for the SSID list, 2 for the hotspot fields.
 * A broadcast receiver collects scan results on a background task. It removes duplicate SSIDs,
 * keeps only names not yet listed, and adds them to the list on the UI thread. The menuActive flag
 * blocks menu-button actions while a password is being typed, and the OK path or BREAK turns it
 * back on.
 */
package com.zalvetia.vcammini.activity.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.UIUtilsActivity;
import com.zalvetia.vcammini.adapter.SSIDListAdapter;
import com.zalvetia.vcammini.domian.WifiAP;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;
import com.zalvetia.vcammini.view.SSIDListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

// WiFi setup activity allows user to setup wifi
// related setting in the activity
public class WifiSetupActivity extends SetupBaseActivity implements Observer {
	private BroadcastReceiver bReceiver;

	final private MachineState mMachineState = MachineState.getInstance();

	/**
	 * controls whether menu button events are processed
	 **/
	private boolean menuActive = true;

    // UI elements
	private Switch mWifiSwitch;
	private EditText mSsidField;
	private LinearLayout mHotspotSsidPassword;
	private SSIDListView mSsidList;
	private SSIDListAdapter ssidListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifisetup);

		statusSetLabel(R.drawable.icon_status_setting, R.string.setting_status, R.string.wifi);
		mWifiSwitch = (Switch) findViewById(R.id.activity_wifisetup_wifi_switcher);
		mSsidField = (EditText) findViewById(R.id.act_wifisetup_ssid_field);
		mHotspotSsidPassword = (LinearLayout) findViewById(R.id.wifisetup_hotspot_ssidpasswd);

		mSsidList = (SSIDListView) findViewById(R.id.wifisetup_ssid_list);

		// create a simple list adapter with WifiAP
		ssidListAdapter = new SSIDListAdapter(this,
				R.layout.view_wifi_setup_ssid_view_list_item,
				new ArrayList<WifiAP>(0));
		mSsidList.setAdapter(ssidListAdapter);

		// This callback is given to initImmDepts for the SSID field. When input completes, it
		// calls changeSN with the edit on the worker and turns the menu buttons back on.
		final UIUtilsActivity.GetValueCallback serialNumberCallback = value -> asyncSubmit(() -> {
			machineState.changeSN(value);
			menuActive = true;

		});
		initImmDepts(mSsidField, serialNumberCallback);

		mSsidList.setShowHideCallback(new SSIDListView.ShowHideCallback() {
			@Override
			public void visibilitySet(int visibility) {
				// The loading indicator shows only while the list is visible and still has no
				// items. In every other case it is hidden.
				if (visibility == View.VISIBLE && ssidListAdapter.isEmpty()) {
					findViewById(R.id.loading_ssid)
							.setVisibility(visibility);
				} else {
					findViewById(R.id.loading_ssid).setVisibility(View.GONE);
				}
			}
		});

		// As the ListView's empty view, the same loading view also stands in for the list until
		// the first scan results arrive.
		mSsidList.setEmptyView(findViewById(R.id.loading_ssid));

		// The switch is set from the stored state before its listener is attached, so this first
		// setChecked does not call setWifiOn.
		mWifiSwitch.setChecked(MachineState.getInstance()
				.isWifiOn());
		mWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean wifiOn) {
						// The new state is saved first. Then the panels and menu level are chosen:
						// hotspot fields at level 2, the SSID list at level 1, or nothing shown at
						// level 0 when Wi-Fi is off.
						mMachineState.setWifiOn(wifiOn);

						if (wifiOn) {
							mMachineState.checkWifiInterference(true);
							if (mMachineState.isHotspotOn()) {
								mSsidList.setVisibility(View.GONE);
								mHotspotSsidPassword
										.setVisibility(View.VISIBLE);
								activeMenuLevel(2);
							} else {
								mSsidList.setVisibility(View.VISIBLE);
								mHotspotSsidPassword
										.setVisibility(View.GONE);
								activeMenuLevel(1);
							}
						} else {
							mSsidList.setVisibility(View.GONE);
							mHotspotSsidPassword
									.setVisibility(View.GONE);
							activeMenuLevel(0);
						}

					}
				});

		// The starting visibility follows the same rule as the switch listener: the list shows
		// when Wi-Fi is on and hotspot is off, and the hotspot fields show when both are on.
		mSsidList.setVisibility(MachineState.getInstance()
				.isWifiOn() && !machineState.isHotspotOn() ? View.VISIBLE
				: View.GONE);
		mHotspotSsidPassword.setVisibility(MachineState
				.getInstance().isWifiOn() && machineState.isHotspotOn() ? View.VISIBLE
				: View.GONE);

		// The receiver listens only for scan-result broadcasts. It is registered in onCreate and
		// unregistered in onDestroy, so the pair stays balanced across stop and restart.
		bReceiver = new SsidReceiver();
		registerReceiver(bReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		// register observer
		mMachineState.addObserver(this);
        log("After oncreate");
	}

	@Override
	public void onStart() {
		super.onStart();

		machineState.addObserver(this);

		mWifiSwitch.requestFocusFromTouch();

		// A new scan is requested on every start. Its results reach the list through SsidReceiver.
		mMachineState.wifiStartScan();
		menuActive = true;

		// setup menu depth
		if (MachineState.getInstance().isWifiOn()) {
			if (machineState.isHotspotOn()) {
				// The menu depth is worked out again here, because Wi-Fi or hotspot state may have
				// changed while the activity was stopped.
				activeMenuLevel(2);
			} else {
				activeMenuLevel(1);
			}
		} else {
			activeMenuLevel(0);
		}

		// The SSID field is filled with the value of getSN() each time the screen starts,
		// replacing any text typed earlier.
		String serialNumber = machineState.getSN();
		mSsidField.setText(serialNumber);
        log("After onStart");

	}

	@Override
	public void onStop() {
		machineState.deleteObserver(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
        //keep it in onDestroy
        unregisterReceiver(bReceiver);
        mMachineState.deleteObserver(this);
        super.onDestroy();
        log("After onDestroy");
	}

	@Override
	protected void setupSixButtons() {

		// The toggle button is set up for both menu levels 0 and 2, so it is reachable whether
		// Wi-Fi is off or hotspot mode is showing.
		menuBtnSetup(new int[] { 0, 2 }, 4,
				R.string.wifi, R.drawable.icon_menu_wifi_toggle,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (menuActive)
							mWifiSwitch.toggle();
					}
				});

		// submenu 1 : items 2 ~ 4
		menuBtnSetup(1, 2, null,
				R.drawable.icon_menu_arrow_down, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (menuActive) {
							mSsidList.requestFocusFromTouch();
							mSsidList.requestFocus();
							// Moves the selection by hand. With no selection the position is -1,
							// so the down button selects item 0.
							mSsidList.setSelection(mSsidList
									.getSelectedItemPosition() + 1);
						}
					}
				});
		menuBtnSetup(1, 3, null,
				R.drawable.icon_menu_arrow_up, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (menuActive) {
							mSsidList.requestFocusFromTouch();
							mSsidList.requestFocus();
							mSsidList.setSelection(mSsidList
									.getSelectedItemPosition() - 1);
						}
					}
				});
		menuBtnSetup(1, 4, null, R.drawable.icon_menu_ok,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (menuActive)
							performOK();
					}
				});


		setMenuStyle(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BREAK closes the screen only when neither the SSID field nor the input window is
        // active. Otherwise it closes the input and turns the menu back on. INSERT acts as OK.
        switch (keyCode){
            case KeyEvent.KEYCODE_BREAK:
                if (!mSsidField.isFocused() && !inputWindowVisible()) {
                    finish();
                } else {
                    menuActive = true;
                    clearInputFieldFocus();
                }
                return true;
            case KeyEvent.KEYCODE_INSERT:
                performOK();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == null)
			return; // nothing
		Integer flag = (Integer) data;
		if (flag == 20) {
			finish();
			return;
		}

		// For flag 49, the connection state is checked and the success message is posted to the UI
		// thread. A disconnect is only logged.
		if (flag == 49) {
            if (mMachineState.isWifiConnected()) {
                log("in update wifi connected.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        popupInfoMessage(R.string.wifi_connect_success);
                    }
                });
            } else {
                log("in update wifi disconnected.");
            }

        }
	}

	private void performOK() {
        log("in perform OK");
		// A connect attempt needs a visible list, a selected item and no open input window. Any
		// other OK press just closes input focus.
		if (mSsidList.getVisibility() == View.VISIBLE
				&& mSsidList.getSelectedItem() != null
				&& mInputWin.getVisibility() != View.VISIBLE) {

			final WifiAP ap = (WifiAP) mSsidList.getSelectedItem();

			if (ap.isPublic()) {
				asyncSubmit(new Runnable() {
					@Override
					public void run() {
						// The request uses the item that was selected when OK was pressed.

						// Public access points are joined with a null password, off the UI thread.
						mMachineState.setNormalWifi(ap.getBSSID(),
								ap.getSSID(), null, ap.getCapacity());
					}
				});
				popupInfoMessage(R.string.wifi_connectting);
			} else {

				// The menu stays inactive until the password callback sends a request. If no item
				// is selected by then, it stays inactive until BREAK or a later OK press.
				menuActive = false;

				// call input window if no password
				popupInputField(R.string.password, "",
						new UIUtilsActivity.GetValueCallback() {
							@Override
							public void inputed(String password) {
								WifiAP ap = (WifiAP) mSsidList
										.getSelectedItem();
								if (ap != null) {
									mMachineState.setNormalWifi(ap.getBSSID(),
											ap.getSSID(), password,
											ap.getCapacity());
									popupInfoMessage(R.string.wifi_connectting);
									menuActive = true;
								}
							}
						});
			}

		} else {
			// if not scan or password, it should be the OK button
			// if inputwindow visible, this clear input field
			clearInputFieldFocus();
			menuActive = true;
		}
	}
	
	class SsidReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {

			// Scan results are ignored while hotspot mode is on, so the list is not filled in that
			// mode.
			if (machineState.isHotspotOn())
				return;

			// The listed SSIDs are copied on the UI thread so the worker never reads the adapter.
			final List<String> listedSsids = new ArrayList<String>();
			for (int i = 0; i < ssidListAdapter.getCount(); i++) {
				listedSsids.add(ssidListAdapter.getItem(i).getSSID());
			}

            AsyncTask<Intent, Void, List<ScanResult>> getScanRes = new AsyncTask<Intent, Void, List<ScanResult>>(){

                @Override
                protected List<ScanResult> doInBackground(Intent... intents) {

                    // Null means there is nothing to add. This happens for other actions or when
                    // an exception was logged, and onPostExecute then skips every change.
                    List<ScanResult> toAdd = null;
                    Intent in = intents[0];

                    String action = in.getAction();

                    log("In receiver doInBackground:"+action);

                    WifiManager wifiManager = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    try {
                        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {

                            String str = "Wifi: "
                                    + in.getBooleanExtra("connected",
                                    false);

                        }
                        else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
                                .equals(action)) {

                            List<ScanResult> scanResults = wifiManager
                                    .getScanResults();

                            // Example: scans of "Home" at -70 and at -50 leave a single "Home"
                            // entry at -50. The list is also ordered from strongest to weakest.
                            List<ScanResult> scanResults1 = removeDuplicates(scanResults);

                            toAdd = new LinkedList<ScanResult>();

                            // check for un-added APs
                            for (ScanResult scr : scanResults1) {

                                boolean toadd=true;

                                // Only SSIDs not already listed are collected. Entries
                                // already listed keep their old data and position.
                                for (String listed : listedSsids) {

                                    // not add if find equal item
                                    if ( listed.equals(scr.SSID) ) {
                                        toadd = false;
                                        break;
                                    }
                                }

                                if(toadd){
                                    toAdd.add(scr);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Utils.e(e);
                    }
                    return toAdd;

                }



                @Override
                protected void onPostExecute(List<ScanResult> toAdd) {

                    if(toAdd != null){
                        // The current selection is noted before adding items and restored only if
                        // that index still falls inside the list.
                        int selectIdx = mSsidList.getSelectedItemPosition();
                        for (ScanResult sr : toAdd) {
                            boolean listed = false;
                            for (int i = 0; i < ssidListAdapter.getCount(); i++) {
                                if (ssidListAdapter.getItem(i).getSSID().equals(sr.SSID)) {
                                    listed = true;
                                    break;
                                }
                            }
                            if (!listed) {
                                ssidListAdapter
                                        .add(new WifiAP(sr));
                            }
                        }
                        // Focus is not taken back from the password window while it is showing.
                        if (!inputWindowVisible()){
                            mSsidList.requestFocusFromTouch();
                            if(selectIdx>=0 && selectIdx<ssidListAdapter.getCount()) {
                                mSsidList.setSelection(selectIdx);
                            }
                        }
                    }
                }
            };
            getScanRes.execute(intent);
        }

		// remove the SSID duplicates, keeping the strongest signal, sorted by level
		private List<ScanResult> removeDuplicates(List<ScanResult> scanResults) {
			Map<String, ScanResult> reMap = new HashMap<String, ScanResult>();

			for (ScanResult scanRes : scanResults) {
				ScanResult previous = reMap.get(scanRes.SSID);

				// A strict comparison keeps the first result seen when two levels are equal.
				if (previous == null || scanRes.level > previous.level) {
					reMap.put(scanRes.SSID, scanRes);
				}
			}

			List<ScanResult> rs = new ArrayList<ScanResult>(reMap.values());

			Collections.sort(rs, new Comparator<ScanResult>() {
				@Override
				public int compare(ScanResult sr1, ScanResult sr2) {
					// This sorts in descending order. For levels -40 and -60 it returns -60 -
					// (-40) = -20, so -40 comes first.
					return sr2.level - sr1.level;
				}

			});

			return rs;

		}
	}

	/**
	 * The body is empty, so every log call in this class does nothing.
	 */
	private void log(String mess) {
	}
}
