/*
 * Finds Wi-Fi access points whose SSID equals a fixed name or starts with a prefix, joins one of
 * them, and reports connection changes to the caller. registerWifiScan must run first: it stores
 * the context, ConnectivityManager and WifiManager as weak references, collects scan results into
 * ssidList through a broadcast receiver, and schedules a scan every 5 seconds while needWifiScan
 * allows it. connect uses connectQ on Android 10 and later, which sends a NetworkSpecifier
 * request, and connectP on older versions, which saves a WifiConfiguration. Both paths report
 * through connectivityCallback, which sets currentSsid, binds the process to the network and
 * queues notifications on a single worker thread. disconnect and unregisterWifiScan release the
 * connection and the registrations.
 */
package com.zalvetia.vcam.shared.android.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.ScanResult
import android.os.Build
import android.os.PatternMatcher
import android.util.Log
import androidx.annotation.RequiresApi

import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * ssidMatch takes precedence over prefix when building a request, and a null passwd means an open
 * network with no key.
 */
class AndroidWifi(val prefix: String?, val ssidMatch: String?, val passwd: String?) {
    /**
     * Every access goes through get(), so once a referent is cleared, calls on it do nothing.
     */
    private var context: WeakReference<Context?>? = null
    private var wifiManager: WeakReference<WifiManager?>? = null
    /**
     * Non-null only while a matching network is available; isConnected and the notifications
     * depend on it.
     */
    private var currentSsid: String? = null
    private var osSsid: String? = null
    /**
     * Not cleared on disconnect, so connectQ can prefer rejoining the same access point later.
     */
    private var lastConnectedSsid: String? = null
    /**
     * Replaced as a whole on each scan broadcast and read by getSSIDList.
     */
    private var ssidList: List<ScanResult> = emptyList()
    private var connectivityManager: WeakReference<ConnectivityManager?>? = null

    /**
     * Called on the receiver's thread right after ssidList has been replaced.
     */
    var ssidListRefreshed: () -> Unit = {}
    /**
     * Polled by the 5-second scan task; returning false skips that scan.
     */
    var needWifiScan: () -> Boolean = { true }
    // the 5-second scan task, cancelled by unregisterWifiScan
    private var scanTask: ScheduledFuture<*>? = null

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            intent!!.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            ssidList = wifiManager?.get()?.scanResults ?: emptyList()
            ssidListRefreshed()
        }
    }

    /**
     * A single thread delivers notifications in the order they were queued and keeps them off the
     * system callback thread.
     */
    private val excutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Receives (true, dotted IP) when a matching network comes up and (false, "") when it goes
     * away.
     */
    var connectivityNotifier: (connected: Boolean, ip: String) -> Unit = { _, _ -> }

    private val connectivityCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            // Check if it is necessary and implement it if it is necessary
            Log.d(TAG, "onBlockedStatusChanged: $blocked")
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            // Check if it is necessary and implement it if it is necessary
            Log.d(TAG, "onLinkPropertiesChanged, dns: ${linkProperties.dnsServers}")
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Check if it is necessary and implement it if it is necessary
            Log.d(TAG, "onCapabilitiesChanged: $networkCapabilities")
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            val actSsid = wifiManager?.get()?.connectionInfo?.ssid ?: ""
            osSsid = ssidUnwrap(actSsid)
            // Up to Android 10, a network whose SSID lacks the prefix is ignored. Otherwise, when
            // ssidMatch is set, any other SSID is ignored. This keeps currentSsid limited to
            // target networks.
            if (prefix != null && !osSsid!!.startsWith(prefix) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return
            } else if (ssidMatch != null && osSsid != ssidMatch) {
                return
            }

            // Retrieve ssid returned by wifi manager
            currentSsid = ssidUnwrap(wifiManager?.get()?.getConnectionInfo()?.ssid ?: "")
            lastConnectedSsid = currentSsid

            Log.i(TAG, "Network Available: $currentSsid")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i(TAG, "bind the process to network")
                // Binding routes the process's sockets over this Wi-Fi network, even though the
                // request does not require internet access and the system default network may be
                // another one.
                connectivityManager?.get()?.bindProcessToNetwork(network)
            }
            connectivityManager?.get()?.requestBandwidthUpdate(network)

            // Format the little-endian IP address as a dotted quad
            var ipAddress = wifiManager?.get()?.connectionInfo?.ipAddress
            if (ipAddress != null) {
                val ipStr = String.format(
                    "%d.%d.%d.%d",
                    ipAddress and 0xff,
                    ipAddress shr 8 and 0xff,
                    ipAddress shr 16 and 0xff,
                    ipAddress shr 24 and 0xff
                )
                Log.d(TAG, "Get IP: $ipStr")

                excutor.execute {
                    Log.d(TAG, "Notify connected: $ipStr")
                    connectivityNotifier(true, ipStr)
                }
            }
        }

        override fun onUnavailable() {
            Log.i(TAG, "Network not available")
            // Notifying only when a connection existed avoids sending repeated "false" events.
            if (currentSsid != null) {
                currentSsid = null
                osSsid = null
                excutor.execute {
                    connectivityNotifier(false, "")
                }
            }

            super.onUnavailable()
        }

        override fun onLost(network: Network) {
            Log.i(TAG, "Network lost: $currentSsid")
            osSsid = null
            // The notifier runs only when currentSsid was set, so a lost non-matching network
            // produces no event.
            if (currentSsid != null) {
                currentSsid = null
               excutor.execute {
                    connectivityNotifier(false, "")
                }
            }
            super.onLost(network)
        }
    }

    /**
     * Returns false when nothing was connected before, or when the previous SSID is missing from
     * the prefix-filtered scan results.
     */
    private fun isLastSsidExisted(ssidPrefix: String): Boolean {
        val wifiList: List<ScanResult>? = wifiManager?.get()?.scanResults
        val filterWifiList = wifiList?.filter { it.SSID.startsWith(ssidPrefix) }

        return if (lastConnectedSsid == null) {
            false
        } else {
            filterWifiList?.any{it.SSID == lastConnectedSsid} == true
        }
    }

    /**
     * Sorts by level in dBm, so -40 ranks ahead of -70. With no match it returns the prefix
     * itself, which still gives connectQ a usable pattern.
     */
    private fun getStrongestSsidWithPrefix(ssidPrefix: String): String {
        val wifiList: List<ScanResult>? = wifiManager?.get()?.scanResults
        val filterWifiList = wifiList?.filter { it.SSID.startsWith(ssidPrefix) }?.sortedByDescending { it.level }
        val strongestSsid = filterWifiList?.firstOrNull()?.SSID

        Log.i(TAG, "ssidPrefix is: $ssidPrefix connect to strongest ssid: $strongestSsid")
        return filterWifiList?.firstOrNull()?.SSID ?: ssidPrefix
    }

    /**
     * Reads the cached scan list rather than starting a scan, and returns unique names in
     * alphabetical order.
     */
    fun getSSIDList(prefix: String) : List<String> {
        return ssidList
            .map{ ssidUnwrap(it.SSID) } // Remove quotes around SSID
            .toSet() // Remove duplicates
            .filter { it.startsWith(prefix) }
            .sorted()
    }

    fun getCurrentSSID(): String? {
        return currentSsid
    }

    // Connect to the best wifi, or to the given prefix when one is provided
    fun connect(localPrefix: String? = null) {
        // Below Android 10 nothing happens without localPrefix, because connectP needs a full
        // SSID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectQ(localPrefix)
        } else if (localPrefix != null) {
            connectP(localPrefix)
        }
    }

    /**
     * WifiConfiguration expects the SSID and key in quotes. enableNetwork with true disables the
     * other saved networks, and a negative id from addNetwork means nothing is enabled. The
     * outcome arrives through the default network callback registered in registerWifiScan.
     */
    private fun connectP(ssid: String) {
        val wm = wifiManager?.get() ?: return
        val WifiConfig = WifiConfiguration()
        WifiConfig.SSID = String.format("\"%s\"", ssid)

        if (passwd == null) {
            WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            WifiConfig.preSharedKey = String.format("\"%s\"", passwd);
            WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            WifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            WifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }
        val networkId = wm.addNetwork(WifiConfig)

        if (networkId>=0) {
            wm.enableNetwork(networkId, true)
            wm.reconnect()
        }
    }

    /**
     * Synchronized with disconnectQ. The choice order is ssidMatch, then localPrefix, then prefix,
     * and the method returns without a request if all are null. With prefix "CAM-", a visible last
     * SSID "CAM-12" is requested exactly. Otherwise the strongest, say "CAM-7", becomes a prefix
     * pattern that also matches "CAM-70".
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @Synchronized
    fun connectQ(localPrefix:String?=null) {
        var builder: WifiNetworkSpecifier.Builder = WifiNetworkSpecifier.Builder()
        if (passwd != null) {
            builder = builder.setWpa2Passphrase(passwd)
        }
        builder = if (ssidMatch != null) {
            // A SSID match has been provived
            builder.setSsid(ssidMatch)
        } else if (localPrefix != null || prefix != null) {
            val p = localPrefix ?: prefix ?: return

            // Reconnect to the last SSID if it is still visible
            (if (isLastSsidExisted(p)) {
                Log.i(TAG, "ssidPrefix is: $p connect to last ssid: $lastConnectedSsid")
                lastConnectedSsid?.let { builder.setSsid(it) }
            } else {
                builder.setSsidPattern(PatternMatcher(getStrongestSsidWithPrefix(p), PatternMatcher.PATTERN_PREFIX))
            }) as WifiNetworkSpecifier.Builder
        } else {
            return
        }

        val wifiNet = builder.build()
        // Removing the internet capability lets a local-only access point satisfy the request. The
        // same callback object then receives onAvailable or onUnavailable.
        val netReq = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNet)
            .build()

        connectivityManager?.get()?.requestNetwork(netReq, connectivityCallback)
        Log.d(TAG, "requestNetwork callback")
    }

    fun registerWifiScan(_context: Context) {
        context = WeakReference(_context)
        val conMan = context?.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = WeakReference(conMan)
        // The default-network callback is used only on Android 7 to 9; on 10 and later, connectQ
        // attaches the callback through requestNetwork.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            connectivityManager?.get()?.registerDefaultNetworkCallback(connectivityCallback)
            Log.d(TAG, "registerDefaultNetworkCallback")
        } 

        val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        context?.get()?.registerReceiver(broadcastReceiver, intentFilter)

        // The application context supplies the WifiManager.
        val wm = context?.get()?.getApplicationContext()?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager = WeakReference(wm)
        // Start scanning every 5 seconds while a scan is needed
        scanTask = com.zalvetia.vcam.shared.Executor.getInstance().scheduleAtFixedRate({
                if (needWifiScan()) {
                    wifiManager?.get()?.startScan()
                }
        }, 0L, 5L, TimeUnit.SECONDS)
    }

    fun unregisterWifiScan() {
        // Does nothing when context is null, that is, before registerWifiScan has run.
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                connectivityManager?.get()?.unregisterNetworkCallback(connectivityCallback)
                Log.d(TAG, "unregisterNetworkCallback in unregisterWifiScan")
            }

            context?.get()?.unregisterReceiver(broadcastReceiver)
            scanTask?.cancel(false)
        }
    }

    /**
     * Unbinding comes first so that process traffic leaves the network before the request is
     * released. Unregistering releases the request and may throw, for example when the callback is
     * not registered, so the exception is logged instead of propagated. The "false" notification
     * is always sent.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @Synchronized
    fun disconnectQ() {
        // Unbind the process before unregistering the callback
        Log.d(TAG, "Unbind the process from the old network")
        connectivityManager?.get()?.bindProcessToNetwork(null)

        try {
            connectivityManager?.get()?.unregisterNetworkCallback(connectivityCallback)
            Log.d(TAG, "unregisterNetworkCallback in disconnectQ")
        } catch (e: Exception) {
            e.message?.let { Log.e(TAG, it) }
        }

        osSsid = null
        currentSsid = null
        excutor.execute {
            connectivityNotifier(false, "")
        }
    }

    /**
     * Requires registerWifiScan to have run, because a missing WifiManager throws. Only the first
     * saved configuration whose unquoted SSID matches is removed before disconnecting.
     */
    @Synchronized
    fun disconnectP(ssid: String) {
        val wm = wifiManager?.get()!!
        for (c in wm.getConfiguredNetworks()) {
            if (c.SSID!=null) {
                if (ssidUnwrap(c.SSID) == ssid) {
                    wm.removeNetwork(c.networkId)
                    wm.disconnect()
                    break
                }
            }
        }
    }

    /**
     * currentSsid is captured before queueing because callbacks or disconnectQ may clear it before
     * the task runs. Running on the executor keeps the work ordered with notifications.
     */
    fun disconnect() {
        val ssidTmp = currentSsid
        excutor.execute {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                disconnectQ()
                Log.d(TAG, "disconnect from $currentSsid")
            } else {
                ssidTmp?.let {
                    disconnectP(it)
                    Log.d(TAG, "disconnect from $currentSsid")
                }

            }
        }
    }

    fun isConnected(): Boolean {
        return currentSsid != null
    }

    companion object {
        const val TAG = "AndroidWifi"

        /**
         * Strips one pair of surrounding quotes, turning "\"CAM\"" into "CAM"; an SSID without
         * quotes is returned unchanged.
         */
        fun ssidUnwrap(ssid: String): String {
            // Remove quotes around SSID
            return if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid.substring(1, ssid.length - 1) else ssid
        }
    }
}
