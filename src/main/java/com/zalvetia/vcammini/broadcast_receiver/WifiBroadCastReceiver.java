/*
 * Turns Wi-Fi network-state and hotspot-state broadcasts into MachineState connectivity flags.
 * Network changes report connected with the current SSID, or disconnected with a null SSID.
 * Hotspot changes report enabled only for state 13. Work runs on a single background thread, so
 * updates reach MachineState in broadcast order.
 */
package com.zalvetia.vcammini.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalvetia.vcammini.system.MachineState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WifiBroadCastReceiver extends BroadcastReceiver {

    private MachineState machineState = MachineState.getInstance();
    private WifiManager wifiManager;
    /**
     * Because there is only one worker thread, the lazily set wifiManager field is only touched by
     * one runnable at a time.
     */
    private ExecutorService singleExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A network-state intent without NetworkInfo leaves the Wi-Fi flag unchanged.
                    if (info != null) {
                        if (info.isConnected()) {

                            // The WifiManager is fetched on first connect and reused for later
                            // events on this receiver instance.
                            if (wifiManager == null) {
                                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            }

                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            String sSID = wifiInfo.getSSID();

                            machineState.setWifiConnected(true,sSID);
                        } else {
                            machineState.setWifiConnected(false,null);
                        }
                    }

                }
                else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    // A missing extra reads as 0, which is not 13, so it is reported as hotspot
                    // off, as are any in-between states.
                    int state = intent.getIntExtra("wifi_state", 0);
                    // 13: hotspot enabled
                    machineState.setHotspotConnected(state == 13);
                }

            }
        });
    }
}
