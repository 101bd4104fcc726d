/*
 * Advertises this device over Bluetooth LE for a set number of seconds, and can also scan for
 * nearby LE devices and log each result. startAdvertising builds legacy, non-connectable,
 * high-power parameters whose payload carries only the device name. It starts an advertising set,
 * then starts a thread that calls stopAdvertising after the delay. The callback field links the
 * two: stopAdvertising uses it to name the set to stop and then clears it, so a second stop does
 * nothing. Each scanLeDevice call toggles scanning, and a Handler ends a started scan after
 * SCAN_PERIOD.
 */
package com.zalvetia.vcam.shared.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.util.Log;

public class BluetoothLE {
    private static final String TAG ="BluetoothLE";
    public static String UUID = "e54e369a-c4f8-11eb-8529-0242ac130003";

    /**
     * Holds the callback of the running advertising set; null means none is running or it has
     * already been stopped.
     */
    AdvertisingSetCallback callback = null;

    public void startAdvertising(int seconds){
        AdvertisingSetParameters parameters = (new AdvertisingSetParameters.Builder())
                .setLegacyMode(true)
                .setConnectable(false)
                .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                .build();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turns the adapter on if it is off. Enabling is asynchronous: until the adapter is on it
        // has no advertiser, and nothing is started.
        if(!adapter.isEnabled()){
            adapter.enable();
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if(advertiser == null){
            Log.w(TAG,"LE advertiser unavailable; adapter is not on yet");
            return;
        }
        Log.d(TAG,"adapter.isLe2MPhySupported(): "+adapter.isLe2MPhySupported());
        Log.d(TAG,"adapter.isLeCodedPhySupported(): "+adapter.isLeCodedPhySupported());
        Log.d(TAG,"adapter.isLeExtendedAdvertisingSupported(): "+adapter.isLeExtendedAdvertisingSupported());
        Log.d(TAG,"adapter.isLePeriodicAdvertisingSupported(): "+adapter.isLePeriodicAdvertisingSupported());
        // The maximum payload length is only logged; it does not limit the data built below.
        int maxDataLength = adapter.getLeMaximumAdvertisingDataLength();
        Log.d(TAG,"adv str maxDataLength: " + maxDataLength);

        // The payload carries only the device name, with no service data or manufacturer data.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build();


        stopAdvertising();
        callback = new AdvertisingSetCallback() {
            @Override
            public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
                Log.i(TAG, "onAdvertisingSetStarted(): txPower:" + txPower + " , status: "
                        + status);
            }
            @Override
            public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
                Log.i(TAG, "onAdvertisingDataSet() :status:" + status);
            }
            @Override
            public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
                Log.i(TAG, "onScanResponseDataSet(): status:" + status);
            }
            @Override
            public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
                Log.i(TAG, "onAdvertisingSetStopped():");
            }
        };
        // No scan response, periodic parameters or periodic data are passed; results arrive only
        // as log lines in the callback.
        advertiser.startAdvertisingSet(parameters,data,null,null,null,
                callback);
        final AdvertisingSetCallback started = callback;

        new Thread(){
            public void run(){
                try {
                    // seconds * 1000 is int arithmetic, so 5 gives a 5000 ms wait; values above
                    // 2147483 overflow. If the sleep is interrupted, stopAdvertising still runs
                    // early.
                    Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                }
                if (callback == started) {
                    stopAdvertising();
                }
            }
        }.start();

    }

    /**
     * Stops the set identified by callback, then clears the field so later calls are no-ops.
     */
    void stopAdvertising(){
        if(callback!=null){
            Log.d(TAG,"stopAdvertising");
            BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            advertiser.stopAdvertisingSet(callback);
            callback = null;
        }
    }
    static private final long SCAN_PERIOD = 10000L; // stops scanning after 10 seconds.
    private boolean scanning;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread must have one.
     */
    private Handler handler = new Handler();
    private void scanLeDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When idle, it schedules a stop after SCAN_PERIOD and then starts the scan; when already
        // scanning, it stops at once.
        if (!scanning) { // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    adapter.getBluetoothLeScanner().stopScan(leScanCallback);
                }
            }, SCAN_PERIOD);
            scanning = true;
            adapter.getBluetoothLeScanner().startScan(leScanCallback);
        } else {
            scanning = false;
            adapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
    }

    /**
     * Logs every scan result and keeps nothing.
     */
    private ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d(TAG,result.toString());
                }
            };
}
