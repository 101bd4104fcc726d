/*
 * Tracks network clients by id with the wall-clock time each was last seen, and reports the client
 * count and whether a client is active. Adding or removing a client logs the new count and calls
 * eventNotifier with 25, while updateLastActiveTime only refreshes the timestamp and sends no
 * event. Every public method is synchronized on the instance, so reads and writes of the map never
 * interleave.
 */
package com.zalvetia.vcam.shared.states

import android.util.Log

import kotlin.math.abs

class ClientsState(val eventNotifier: (Int) -> Unit) {
    /**
     * Key is the client id and value is the last active time in epoch milliseconds; each id
     * appears once, and adding it again just overwrites its time.
     */
    private val mNetworkClients = mutableMapOf<String, Long>()

    /**
     * renew the last active time of a client
     */
    @Synchronized
    fun updateLastActiveTime(clientId: String) {
        mNetworkClients[clientId] = System.currentTimeMillis()
    }

    /**
     * check if a client was active within the given term.
     * A span of more than a day is treated as active as well.
     */
    @Synchronized
    fun isActive(clientId: String, time: Int): Boolean {
        if (mNetworkClients.containsKey(clientId)) {
            val now = System.currentTimeMillis()
            val span = abs(now - mNetworkClients[clientId]!!)
            // Example with time 5000: a client seen 3000 ms ago has span 3000 and is active, and
            // one seen 10000 ms ago is not. A client seen more than 86,400,000 ms (a day) ago
            // counts as active again. abs keeps a clock set backwards from producing a negative
            // span.
            return (span < time || span > 3600 * 24 * 1000)
        }
        // Ids that were never added, or were removed, are never active.
        return false
    }

    @Synchronized
    fun addNetworkClient(clientId: String) {
        synchronized(mNetworkClients) {
            mNetworkClients[clientId] = System.currentTimeMillis()
            Log.i(TAG, "new client $clientId added. Count: " + mNetworkClients.size)
            // notify that the client count changed
            eventNotifier(25)
        }
    }

    @Synchronized
    fun removeNetworkClient(clientId: String) {
        synchronized(mNetworkClients) {
            // Removing an unknown id leaves the map unchanged, but the count is still logged and
            // eventNotifier still runs.
            mNetworkClients.remove(clientId)
            Log.i(TAG, "Client $clientId removed. Count: " + mNetworkClients.size)
            // notify that the client count changed
            eventNotifier(25)
        }
    }

    @Synchronized
    fun getNetworkClientNum(): Int {
        return synchronized(mNetworkClients) {
            mNetworkClients.size
        }
    }

    companion object {
        const val TAG = "ClientsState"
    }
}
