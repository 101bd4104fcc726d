/*
 * Wraps an Android ScanResult and reads its SSID, BSSID, capabilities and signal level.
 */
package com.zalvetia.vcammini.domian;

import android.net.wifi.ScanResult;

public class WifiAP {

    private ScanResult mScanResult;

    public WifiAP(ScanResult sr) {
        mScanResult = sr;
    }

    public String getSSID() {
        return mScanResult.SSID;
    }

    public String getBSSID() {
        return mScanResult.BSSID;
    }

    public boolean isWPA() {
        // A substring match, so any capabilities text containing WPA, such as WPA2, counts.
        return mScanResult.capabilities.contains("WPA");
    }

    public boolean isWEP() {
        return mScanResult.capabilities.contains("WEP");
    }

    public boolean isPublic() {
        // Public only when neither WEP nor WPA appears in the capabilities text.
        return !isWEP() && !isWPA();
    }

    public String getCapacity() {
        return mScanResult.capabilities;
    }

    public int getLevel() {
        return mScanResult.level;
    }

}
