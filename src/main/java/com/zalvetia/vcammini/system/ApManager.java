/*
 * Drives the device's Wi-Fi radio and its hotspot through one WifiManager kept for the object's
 * life. Hotspot state is read and changed by looking up WifiManager methods by name through
 * reflection. applyWifiSetting is the entry point: it picks hotspot mode, plain Wi-Fi or
 * everything off. Every path stops the hotspot before it touches the radio. The public mutators
 * are synchronized on this object, so one setting change finishes before the next one starts.
 */
package com.zalvetia.vcammini.system;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zalvetia.vcammini.utils.Utils;

import java.lang.reflect.Method;
import java.util.List;

class ApManager {
	private WifiManager mWifiManager;
	
	public ApManager(final WifiManager pWifiManager) {
		mWifiManager = pWifiManager;
	}
	
	public WifiManager getWifiManager() {
		return mWifiManager;
	}
	
	/**
	 * check whether wifi is enabled
	 */
	public boolean isWifiOn() {
		return mWifiManager.isWifiEnabled();
	}
	
	/**
	 * check whether wifi hotspot on or off
	 */
	public boolean isApOn() {
	    // When no method of that name exists, method is null and invoke throws; the catch turns
	    // that, and any other reflection failure, into false.
	    Method method = getReflectedMethod("isWifiApEnabled"); // 由于 isWifiApEnabled() 以及非 public 的
	    try {
	        return (Boolean) method.invoke(mWifiManager);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return false;
	}

	/**
	 * Searches only the methods declared on the manager's runtime class, not inherited ones, and
	 * returns the first name match made accessible, or null.
	 */
	private Method getReflectedMethod(String methodName) {
		Method[] wmMethods = mWifiManager.getClass().getDeclaredMethods();
		for (Method method : wmMethods){
			if (method.getName().equals(methodName)){
		        //set method as accessible
				method.setAccessible(true);
				return method;
			}
		}
		return null;
	}
	
	/**
	 * Enable(start) or disable a wifi hostspot with the given configuration.
	 * 
	 * @param enable
	 * @param wifiConfig
	 */
	protected synchronized void enableAp(boolean enable, WifiConfiguration wifiConfig) {
		try{

			Method method = getReflectedMethod("setWifiApEnabled");
			// Disabling passes a null configuration. Enabling first stops a running hotspot, so
			// the new configuration is applied by a fresh start.
			if(!enable){
				method.invoke(mWifiManager,null,false);
			} else{
				if(isApOn()){
					method.invoke(mWifiManager,null,false);
				}
				method.invoke(mWifiManager,wifiConfig,true);
			}
		} catch (Exception e){
			// Failures, including a null method lookup, are logged and swallowed, so callers get
			// no sign that the hotspot did not change.
			Utils.e(e);
		}
	}
	
	public synchronized void applyWifiSetting(boolean isWifiOn, boolean isHotspotModel, String htssid, String passwd) {
		// Logs only whether a password was given, never its value.
		Logger.INSTANCE.logI(Logger.Code.WIFI, " isWifiOn: " + isWifiOn + " isHotspotModel: " + isHotspotModel + " htssid:" + htssid + " passwd set: " + (passwd != null));
		if (isWifiOn) {
			if (isHotspotModel) {
				configWifiAp(true, htssid, passwd);
			} else {
				turnToNormalWifi();
			}
		} else {
			tearDown();
		}
	}
	
	public synchronized void turnToNormalWifi() {
		// Keeps configWifiAp's rule that the radio and the hotspot are not on together: the
		// hotspot is stopped before the radio is enabled.
		configWifiAp(false, null, null);
		mWifiManager.setWifiEnabled(true);
	}
	
	public synchronized void configWifiAp(boolean enable, String ssid, String key) {
		if (!enable) {
			enableAp(false, null);
		} else {
			// close the wifi to avoid ap conflict which use common hardware
			mWifiManager.setWifiEnabled(false);

			final WifiConfiguration wifiConfig = new WifiConfiguration();
			// ssid must be non-null here, and it is used without the quotes that connectTo adds.
			wifiConfig.SSID = ssid.toString();
		
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			enableAp(true, wifiConfig);
		}
	}
	
	/**
	 * destroy wifi hotspot
	 */
	public synchronized void tearDown() {
		configWifiAp(false, null, null);
		mWifiManager.setWifiEnabled(false);
	}
	
	/**
	 * create a WiFi network with the authentication key and connect to it
	 * 
	 * @param ssid network name
	 * @param networkPass authentication key
	 * @param capacity cipher type, e.g. containing "WPA" or "WEP"
	 * 
	 * @return whether the reconnect request succeeded
	 */
	public synchronized boolean connectTo(String ssid, String networkPass, String capacity) {

		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\""; // SSID 两侧需要有 双引号

		// capacity must be non-null. A string containing both "WPA" and "WEP" takes the WPA
		// branch.
		if (capacity.contains("WPA")) {
			conf.preSharedKey = "\"" + networkPass + "\""; // PSK 的密码两侧也需要 引号
		} else if (capacity.contains("WEP")) {
			conf.wepKeys[0] = "\"" + networkPass + "\"";
			conf.wepTxKeyIndex = 0;
			conf.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
		} else {
			// NONE for open network
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		mWifiManager.addNetwork(conf);

		// The id returned by addNetwork is not kept. The network is found again by its quoted
		// SSID, and the first match is enabled with the others disabled before reconnecting. A
		// null list gives false.
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list == null)
			return false;

		for (WifiConfiguration i : list) {
			if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
				mWifiManager.disconnect();
				mWifiManager.enableNetwork(i.networkId, true);

				return mWifiManager.reconnect();
			}
		}

		// No configured entry matched, for example when addNetwork was rejected.
		return false;
	}
}
