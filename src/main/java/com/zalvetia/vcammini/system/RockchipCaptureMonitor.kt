/*
 * Reads a text snapshot of capture-driver state from a file and turns it into report lines. poll
 * throttles reads, checks the first line as a header of key=value fields and each later line as a
 * reset event, then reports the header and only those resets not reported before. A missing field,
 * a malformed number or a failed require throws inside the try and becomes one
 * read_or_parse_failed report. The throttles and the reset bookmark are shared state, so poll is
 * synchronized.
 */
package com.zalvetia.vcammini.system

import java.io.File

class RockchipCaptureMonitor(
    private val source: File,
    private val report: (String) -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    private var lastImageAt: Long? = null
    private var lastReadAt: Long? = null
    // Highest reset_sequence already reported; events at or below it are skipped.
    private var lastReset: Long = 0L

    @Synchronized
    fun poll(force: Boolean = false, reason: String = "periodic") {
        val now = nowMs()
        // Without force, the file is read at most once every 5 s.
        if (!force) {
            val last = lastReadAt
            if (last != null && now - last < 5_000L) return
        }
        // Reasons starting with image_ are also limited to one per second, even when forced, since
        // this check comes after the force check.
        if (reason.startsWith("image_")) {
            val imageLast = lastImageAt
            if (imageLast != null && now - imageLast < 1_000L) return
            lastImageAt = now
        }
        // Set before the file is read, so a missing or failed read also starts the 5 s wait.
        lastReadAt = now

        if (!source.exists()) {
            report(
                "Rockchip capture " +
                    "reason=$reason unavailable=true " +
                    "driver_update_required=true " +
                    "decoder_timing_polling=false"
            )
            return
        }

        try {
            val lines = source.readLines(Charsets.US_ASCII)
                .filter { it.isNotBlank() }

            require(lines.isNotEmpty()) { "Empty capture snapshot" }
            val header = fields(lines.first())

            require(
                header["version"] == "1" &&
                    header["source"] == "cached"
            ) { "Unknown capture protocol" }
            require(
                header["snapshot_valid"] in setOf("0", "1")
            ) { "Missing capture validity" }

            // reset_count is the upper bound for every event's reset_sequence below.
            val resets = header.getValue("reset_count").toLong()
            require(resets >= 0)

            for (name in listOf(
                "stream_requested",
                "now_ms",
                "frame_ms",
                "frame_irqs",
                "dma_irqs",
                "abnormal_frames"
            )) {
                require(header.getValue(name).toLong() >= 0)
            }

            if (header["snapshot_valid"] == "1") {
                for (name in listOf(
                    "current_ms",
                    "current_width",
                    "current_height",
                    "current_stride",
                    "current_last_pix",
                    "current_last_line"
                )) {
                    require(header.getValue(name).toLong() >= 0)
                }
            }

            // Each event line needs a reset_sequence from 1 to reset_count plus the reason and
            // stride keys; the whole line is kept for reporting.
            val events = lines.drop(1).map { line ->
                val event = fields(line)
                val sequence =
                    event.getValue("reset_sequence").toLong()

                require(sequence in 1..resets)

                require(
                    event.containsKey("reset_reason") &&
                        event.containsKey("before_stride") &&
                        event.containsKey("after_stride")
                )

                sequence to line
            }

            report(
                "Rockchip capture " +
                    "reason=$reason " +
                    "${lines.first()} " +
                    "decoder_timing_polling=false"
            )

            // A count below the bookmark means the counter started over, so every event counts as
            // new. Example: with bookmark 2 and reset_count 4, sequences 3 and 4 are reported and
            // the bookmark becomes 4.
            if (resets < lastReset) lastReset = 0L
            events.filter { (sequence, _) ->
                sequence > lastReset
            }.forEach { (_, line) ->
                report(
                    "Rockchip capture reset " +
                        "reason=$reason $line"
                )
            }

            lastReset = resets
        } catch (error: Exception) {
            report(
                "Rockchip capture " +
                    "reason=$reason " +
                    "read_or_parse_failed=true " +
                    "error=${error.message}"
            )
        }
    }

    private fun fields(
        line: String
    ): Map<String, String> {
        val result = linkedMapOf<String, String>()

        // A token is split at its first '=' only, so a value may itself contain '='.
        line.trim()
            .split(Regex("\\s+"))
            .forEach { token ->
                val parts =
                    token.split('=', limit = 2)

                // Each token must be key=value and keys must not repeat
                require(
                    parts.size == 2 &&
                        result.put(
                            parts[0],
                            parts[1]
                        ) == null
                ) { "Invalid capture field" }
            }

        return result
    }
}
