/*
 * Polls TP2825 interrupt state from text files and turns it into report lines, calling onEvent
 * when a latched HLOCK or video-change bit appears. Each poll chooses a source: the diagnostics
 * file first, parsed by Tp2825RegisterSnapshot, then a full register snapshot, then the bare
 * masked status file. Counters and availability persist across polls, so heartbeats and errors are
 * reported about once per 5 seconds while IRQ events are always reported.
 */
package com.zalvetia.vcammini.system

import java.io.File

class Tp2825IrqMonitor(
    private val irqStatus: File,
    private val videoStatus: File,
    private val report: (String) -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onEvent: () -> Unit = {},
    private val snapshotFile: File = File(irqStatus.parentFile, "irq_snapshot"),
    private val diagnosticsFile: File = File(irqStatus.parentFile, "irq_diagnostics")
) {
    // Null until the first poll. It records whether the last poll got a usable reading, so a
    // change in availability is reported once.
    private var availability: Boolean? = null
    private var successfulReads = 0L
    private var failedReads = 0L
    private var b5SuccessfulReads = 0L
    private var lastHeartbeatAt: Long? = null
    private var lastErrorAt: Long? = null

    // IRQ bits: 0x10 = HLOCK changed, 0x01 = video changed.
    @Synchronized
    fun poll(force: Boolean = false) {
        if (diagnosticsFile.exists()) {
            pollDetailed(force)
            return
        }
        val now = nowMs()
        // Due when forced, when no heartbeat has been sent yet, or 5000 ms after the last one. For
        // example, a last heartbeat at 1000 makes a poll at 6000 due.
        val heartbeatDue = force ||
            lastHeartbeatAt?.let { now - it >= 5_000L } != false
        val useSnapshot = snapshotFile.exists()
        if (!useSnapshot && !irqStatus.exists()) {
            // Reported on the first poll that finds no source. While the source stays missing, it
            // is repeated only with the heartbeat.
            if (availability != false || heartbeatDue) {
                report("TP2825 IRQ monitoring unavailable: driver update required")
                lastHeartbeatAt = now
            }
            availability = false
            return
        }

        val irq: Int
        val details: String
        try {
            if (useSnapshot) {
                // Expects whitespace-separated name=hex pairs, and a duplicate name keeps its last
                // value. A field without exactly one '=', or with a value outside 0..ff, throws
                // into the catch below.
                val snapshot = snapshotFile.readText(Charsets.US_ASCII)
                    .trim()
                    .split(Regex("\\s+"))
                    .associate { entry ->
                        val parts = entry.split('=')
                        require(parts.size == 2) { "Invalid snapshot field" }
                        parts[0] to parseRegister(parts[1])
                    }
                val ordered = listOf("raw_b5", "b8", "b9", "ba", "status01", "status03", "reg06", "f4")
                // Exactly these eight names must be present, no more and no fewer.
                require(snapshot.keys == ordered.toSet()) { "Incomplete register snapshot" }
                irq = snapshot.getValue("raw_b5")
                // Requires the b8 low two bits set, the b9 bit 0x10 set and the ba bit 0x10 clear.
                // Anything else counts as a failed read.
                require(
                    snapshot.getValue("b8") and 0x03 == 0x03 &&
                        snapshot.getValue("b9") and 0x10 != 0 &&
                        snapshot.getValue("ba") and 0x10 == 0
                ) { "IRQ configuration readback mismatch" }
                details = ordered.joinToString(" ") { name ->
                    "$name=0x%02x".format(snapshot.getValue(name))
                } + " irq_config_verified=true"
            } else {
                val masked = readRegister(irqStatus)
                irq = masked
                details = "masked_b5=0x%02x raw_b5=unavailable irq_config_verified=unavailable driver_update_required=true"
                    .format(masked)
            }
        } catch (error: Exception) {
            failedReads += 1
            // Error reports are throttled to one per 5000 ms. lastErrorAt stays set until a
            // successful report clears it.
            if (lastErrorAt == null || now - lastErrorAt!! >= 5_000L) {
                report(
                    "TP2825 IRQ read failed: ${error.message} " +
                        "successful_reads=$successfulReads failed_reads=$failedReads"
                )
                lastErrorAt = now
            }
            availability = false
            return
        }
        successfulReads += 1
        if (availability != true) {
            report("TP2825 latched IRQ monitoring active")
            availability = true
        }
        // The first success after an error is always reported, which also resets the error
        // throttle.
        if (heartbeatDue || lastErrorAt != null || irq and 0x11 != 0) {
            report(
                "TP2825 IRQ read_ok=true source=${if (useSnapshot) "irq_snapshot" else "irq_status"} $details " +
                    "successful_reads=$successfulReads failed_reads=$failedReads"
            )
            lastHeartbeatAt = now
            lastErrorAt = null
        }
        // 0x11 covers both latched bits, so with neither bit set there is no event.
        if (irq and 0x11 == 0) return

        // A failed status01 read does not stop the event; it is logged as unavailable.
        val status01 = try {
            "0x%02x".format(readRegister(videoStatus))
        } catch (error: Exception) {
            "unavailable"
        }
        report(
            "TP2825 latched IRQ=0x%02x HLOCK_changed=%s video_changed=%s status01=%s".format(
                irq,
                irq and 0x10 != 0,
                irq and 0x01 != 0,
                status01
            )
        )
        onEvent()
    }

    private fun pollDetailed(force: Boolean) {
        val now = nowMs()
        val heartbeatDue = force || lastHeartbeatAt?.let { now - it >= 5_000L } != false
        try {
            val snapshot = Tp2825RegisterSnapshot.parse(diagnosticsFile.readText(Charsets.US_ASCII))
            val irq = snapshot.b5
            // A snapshot can parse yet not be good. It then counts as a failed read, but its b5
            // value is still used if present.
            if (snapshot.good) successfulReads += 1 else failedReads += 1
            if (irq != null) b5SuccessfulReads += 1
            val recovered = snapshot.good && availability != true
            if (heartbeatDue || recovered || irq != null && irq and 0x11 != 0) {
                report(
                    "TP2825 register snapshot source=irq_diagnostics ${snapshot.logDetails()} " +
                        "successful_reads=$successfulReads failed_reads=$failedReads " +
                        "b5_successful_reads=$b5SuccessfulReads"
                )
                lastHeartbeatAt = now
            }
            availability = snapshot.good
            lastErrorAt = if (snapshot.good) null else now
            if (irq == null || irq and 0x11 == 0) return
            val status01 = snapshot.status01?.let { "0x%02x".format(it) } ?: "unavailable"
            report(
                "TP2825 latched IRQ=0x%02x HLOCK_changed=%s video_changed=%s status01=%s irq_config_verified=%s ack_errno=%s".format(
                    irq,
                    irq and 0x10 != 0,
                    irq and 0x01 != 0,
                    status01,
                    snapshot.fields.getValue("irq_config_verified"),
                    snapshot.fields.getValue("ack_errno")
                )
            )
            onEvent()
        } catch (error: Exception) {
            failedReads += 1
            // A parse failure is reported the first time after a good or unset state, and
            // afterwards only with the heartbeat.
            if (heartbeatDue || lastErrorAt == null) {
                report(
                    "TP2825 IRQ diagnostic read/parse failed: ${error.message} " +
                        "successful_reads=$successfulReads failed_reads=$failedReads " +
                        "b5_successful_reads=$b5SuccessfulReads"
                )
                lastHeartbeatAt = now
            }
            availability = false
            lastErrorAt = now
        }
    }

    private fun readRegister(file: File): Int = parseRegister(file.readText(Charsets.US_ASCII).trim())

    // Parses hex without a prefix, so "1f" gives 31. Non-hex text or a value outside 0..255
    // throws.
    private fun parseRegister(text: String): Int {
        val value = text.toInt(16)
        require(value in 0..0xff) { "Invalid register value" }
        return value
    }
}
