/*
 * Reads a text timing snapshot from a file, validates it and sends a one-line summary to the
 * report callback. poll is the entry point. It throttles reads, checks that the file exists, and
 * passes the text to Snapshot.parse, which builds an ordered field map and checks the version, the
 * stage, the status flag and each errno/value pair. details then renders those fields and, for the
 * complete stage, adds timing values combined from register pairs. Read and parse errors become a
 * report line instead of propagating.
 */
package com.zalvetia.vcammini.system

import java.io.File

class Tp2825OutputTimingMonitor(
    private val source: File,
    private val report: (String) -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    internal class Snapshot private constructor(
        private val fields: Map<String, String>,
    ) {
        fun details(): String {
            // Parses a field as hex and returns null for "unavailable"; getValue throws if the key
            // is absent.
            fun value(key: String): Int? = fields.getValue(key).takeIf { it != "unavailable" }?.toInt(16)

            return buildString {
                append(fields.entries.joinToString(" ") { (name, value) ->
                    "${name}=${if ((name == "page" || name in REGISTERS) && value != "unavailable") "" else ""}${value}"
                })
                // Stages other than complete only list their raw fields.
                if (fields["stage"] != "complete") return@buildString

                // Combine each low register with the bits taken from its high register, when both were read.
                val active = value("")?.let {
                    val low = value("reg17") ?: return@let null
                    // For example, a low byte of 0x80 with a high register of 0x05 gives 0x80 or
                    // 0x500 = 0x580 = 1408.
                    low or ((it and 0x0F) shl 8)
                }
                val line = value("")?.let {
                    val low = value("reg19") ?: return@let null
                    // Only the high nibble is used: a high register of 0x2A contributes 2 shl 8 =
                    // 0x200.
                    low or ((it ushr 4) shl 8)
                }
                val total = value("")?.let {
                    val low = value("") ?: return@let null
                    // The low five bits of the high register become bits 8 to 12 of the result.
                    low or ((it and 0x1F) shl 8)
                }
                append(
                    " decode_map=TP2825_JA B_revision_decode_verified=false " +
                        "ja_programmed_active_pixels=${active ?: "unavailable"} " +
                        "ja_programmed_active_lines=${line ?: "unavailable"} " +
                        "ja_programmed_total_pixels_per_line=${total ?: "unavailable"}",
                )
            }
        }

        companion object {
            internal val REGISTERS = listOf(
                "reg02", "reg15", "reg16", "reg17", "reg18", "reg19",
                "", "", "", "reg28",
                "reg29", "reg35", "reg42", "reg43", "reg44", "reg45",
                "", "", "", "", "regf3",
            )

            fun parse(text: String): Snapshot {
                val fields = LinkedHashMap<String, String>()
                text.trim().split("".toRegex()).forEach { token ->
                    val parts = token.split(*charArrayOf())
                    // Each token must yield exactly a name and a value. put returns the earlier
                    // value for a repeated name, so duplicates fail here.
                    require(parts.size == 2 && fields.put(parts[0], parts[1]) == null) {
                        "Invalid or duplicate timing field"
                    }
                }
                require(fields["version"] == "1") { "Unsupported timing snapshot version" }
                require(fields["stage"] in listOf("complete", "lock", "page_read", "page_guard")) {
                    "Invalid timing stage"
                }
                require(fields["snapshot_ok"] in listOf("0", "1")) { "Invalid timing status" }
                // The complete stage must carry the page and every listed register, lock needs
                // none, and page_read and page_guard need only the page.
                val names = if (fields["stage"] == "complete") listOf("page") + REGISTERS
                    else if (fields["stage"] == "lock") emptyList() else listOf("page")
                names.forEach { name ->
                    val errno = fields.getValue("${name}_errno").toInt()
                    val value = fields.getValue(name)
                    // A zero errno means the value is a hex byte in 0..255, and a negative errno
                    // means the value is the literal "unavailable". A non-numeric errno throws
                    // from toInt.
                    require(errno <= 0 && if (errno == 0) {
                        val parsed = value.toInt(16)
                        parsed in 0..255
                    } else value == "unavailable") { "Invalid timing value/errno for $name" }
                }
                if (fields["stage"] == "complete") {
                    // A complete snapshot must have read the page successfully, and its value must
                    // be 0.
                    require(fields["page"]!!.toInt(16) == 0 && fields["page_errno"] == "0") {
                        "Invalid decoder page"
                    }
                    val allRead = names.all { fields["${it}_errno"] == "0" }
                    // snapshot_ok must be "1" exactly when every listed errno is "0", so the flag
                    // and the per-field results cannot disagree.
                    require(fields["snapshot_ok"] == if (allRead) "1" else "0") {
                        "Inconsistent timing snapshot status"
                    }
                } else {
                    // Failure stages need snapshot_ok "0" and a negative top-level errno field.
                    require(fields["snapshot_ok"] == "0" && fields.getValue("errno").toInt() < 0) {
                        "Invalid timing failure"
                    }
                }
                return Snapshot(fields)
            }
        }
    }

    // Both hold nowMs timestamps and stay null until the first poll. Only the synchronized poll
    // changes them.
    private var lastReadAt: Long? = null
    private var lastImageAt: Long? = null

    @Synchronized
    fun poll(force: Boolean = false, reason: String = "periodic") {
        val now = nowMs()
        // With the last read at 10000 ms, a call at 14999 ms is skipped unless force is set. force
        // does not bypass the image limit below.
        if (!force && lastReadAt?.let { now - it < 5_000 } == true) return
        if (reason.startsWith("image_")) {
            // Reasons starting with "image_" are also limited to one read per second.
            lastImageAt?.let { if (now - it < 1_000) return }
            lastImageAt = now
        }
        // This is set before the existence check, so a missing file also starts the five-second
        // window.
        lastReadAt = now
        if (!source.exists()) {
            report("TP2825 output timing reason=$reason unavailable=true driver_update_required=true")
            return
        }
        val started = System.nanoTime()
        // The catch covers I/O errors, failed require checks, bad number formats and missing keys
        // from getValue.
        try {
            val snapshot = Snapshot.parse(source.readText(Charsets.US_ASCII))
            report("TP2825 output timing reason=$reason ${snapshot.details()} read_duration_us=${(System.nanoTime() - started) / 1_000}")
        } catch (e: Exception) {
            report("TP2825 output timing reason=$reason read_or_parse_failed=true error=${e.message} read_duration_us=${(System.nanoTime() - started) / 1_000}")
        }
    }
}
