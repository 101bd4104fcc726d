/*
 * Maps a client IPv4 address to a signal value. It finds that address's ARP entry, takes the MAC
 * from it, and then searches each driver interface directory's all_sta_info file for that station.
 * The interface named in the ARP entry is tried first. Any failure along the way yields
 * UNAVAILABLE rather than an exception.
 */
package com.zalvetia.vcammini.system

import java.io.File
import java.io.IOException
import java.util.Locale

/** Reads the Wi-Fi signal of one client from the ARP table and the driver's station info in procfs. */
class WifiSignalReader(
    private val arpFile: File = File("/proc/net/arp"),
    private val driverRoot: File = File("/proc/net/rtl8188eu")
) {
    fun read(clientIp: String?): Int {
        if (!clientIp.isIpv4()) return UNAVAILABLE
        val arp = readFile(arpFile) ?: return UNAVAILABLE
        val interfaces = try {
            driverRoot.listFiles()?.filter { it.isDirectory && INTERFACE.matches(it.name) } ?: return UNAVAILABLE
        } catch (_: SecurityException) {
            return UNAVAILABLE
        }
        arp.lineSequence().forEach { line ->
            val fields = line.trim().split(WHITESPACE)
            // A row needs six columns, the exact IP, hardware type 1 and flag bit 0x2. Rows that
            // fail any check are skipped, not fatal.
            if (fields.size < 6 || fields[0] != clientIp || fields[1].hex() != 1) return@forEach
            if (((fields[2].hex() ?: 0) and 2) == 0) return@forEach
            val mac = fields[3].lowercase(Locale.US)
            if (!mac.isUnicastMac()) return@forEach
            // sortedBy is stable, so the ARP device's directory moves to the front and the others
            // keep their listing order.
            val preferred = interfaces.sortedBy { if (it.name == fields[5]) 0 else 1 }
            preferred.forEach { directory ->
                readFile(File(directory, "all_sta_info"))?.stationSignal(mac)?.let { signal ->
                    if (signal != UNAVAILABLE) return signal
                }
            }
        }
        return UNAVAILABLE
    }

    private fun readFile(file: File): String? = try {
        file.readText(Charsets.US_ASCII)
    } catch (_: IOException) {
        null
    } catch (_: SecurityException) {
        null
    }

    private fun String.stationSignal(mac: String): Int {
        var matchingStation = false
        lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            // A separator line ends the current station block, so an rssi line from a later
            // station is not credited to the matched MAC.
            if (line.startsWith("====")) matchingStation = false
            if (line.startsWith("sta's macaddr:")) {
                matchingStation = line.substringAfter(':').trim().equals(mac, ignoreCase = true)
            }
            if (matchingStation && line.startsWith("rssi=")) {
                val rssi = line.substringAfter('=').trim().toIntOrNull() ?: return UNAVAILABLE
                // Values from 1 to 100 are shifted down by 100, so rssi=60 returns -40. An
                // out-of-range value ends this file's search with UNAVAILABLE.
                return if (rssi in 1..100) rssi - 100 else UNAVAILABLE
            }
        }
        return UNAVAILABLE
    }

    private fun String.hex(): Int? = removePrefix("0x").removePrefix("0X").toIntOrNull(16)
    private fun String?.isIpv4(): Boolean = this?.split('.')?.let {
        it.size == 4 && it.all { octet -> OCTET.matches(octet) && octet.toInt() in 0..255 }
    } == true
    /**
     * Rejects the all-zero address and any address whose first octet has its low (multicast) bit
     * set.
     */
    private fun String.isUnicastMac(): Boolean =
        MAC.matches(this) && this != "00:00:00:00:00:00" && substring(0, 2).toInt(16) and 1 == 0

    companion object {
        const val UNAVAILABLE = -128
        private val WHITESPACE = Regex("\\s+")
        private val OCTET = Regex("[0-9]{1,3}")
        private val MAC = Regex("[0-9a-f]{2}(?::[0-9a-f]{2}){5}")
        private val INTERFACE = Regex("[a-zA-Z0-9][a-zA-Z0-9_.:-]{0,14}")
    }
}
