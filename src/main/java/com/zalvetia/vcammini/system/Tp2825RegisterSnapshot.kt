/*
 * Parses a version 2 register diagnostic text into a validated, ordered field map and exposes
 * typed accessors. The constructor is private, so instances come only from parse. For the complete
 * stage, parse checks the write and acknowledge errnos, the B5 skip reason and read flag, and a
 * configuration flag recomputed from three register bits. It also checks that the success flag
 * matches. Failure stages need only a negative errno.
 */
package com.zalvetia.vcammini.system

class Tp2825RegisterSnapshot private constructor(
    val fields: Map<String, String>,
) {
    companion object {
        private val REGISTERS = listOf("page", "b8_before", "", "b9_before", "", "ba_before",
            "", "status01", "status03", "reg06", "", "raw_b5")

        fun parse(text: String): Tp2825RegisterSnapshot {
            val fields = LinkedHashMap<String, String>()
            text.trim().split("".toRegex()).forEach { token ->
                val parts = token.split(*charArrayOf())
                require(parts.size == 2 && fields.put(parts[0], parts[1]) == null) {
                    "Invalid or duplicate diagnostic field"
                }
            }
            require(fields["version"] == "2") { "Unsupported register diagnostic version" }
            require(fields["snapshot_ok"] in listOf("0", "1")) { "Missing snapshot status" }
            val complete = fields["stage"] == "complete"
            require(fields["stage"] in listOf("complete", "lock", "page_read", "page_guard")) {
                "Invalid diagnostic stage"
            }
            // Only the complete stage requires every register, lock requires none, and the page
            // stages require only page.
            val present = if (complete) REGISTERS else if (fields["stage"] == "lock") emptyList() else listOf("page")
            present.forEach { name ->
                val errno = fields.getValue("${name}_errno").toInt()
                require(errno <= 0) { "Invalid errno for $name" }
                val value = fields.getValue(name)
                // A zero errno needs a hex byte in 0..255, and a negative errno needs the literal
                // "unavailable".
                require(if (errno == 0) {
                    val parsed = value.toInt(16)
                    parsed in 0..255
                } else value == "unavailable") { "Invalid register value for $name" }
            }
            if (complete) {
                // These write and acknowledge errnos must be zero or negative.
                listOf("b8_write_errno", "b9_write_errno", "ba_write_errno", "ack_errno").forEach {
                    require(fields.getValue(it).toInt() <= 0) { "Invalid $it" }
                }
                require(fields["b5_skip_reason"] in listOf("none", "unsafe_clear_mode")) { "Missing B5 skip reason" }
                // b5_read_ok must be "1" exactly when raw_b5_errno is "0".
                require(fields["b5_read_ok"] == if (fields["raw_b5_errno"] == "0") "1" else "0") { "Inconsistent B5 status" }
                // This instance exists only so register() can be used for the configuration check
                // below. A fresh instance is returned at the end.
                val snapshot = Tp2825RegisterSnapshot(fields)
                // configured needs both low bits set in the first register, bit 0x10 set in the
                // second and bit 0x10 clear in the third. An unavailable register makes it false.
                val configured = snapshot.register("")?.let { it and 3 == 3 } == true &&
                    snapshot.register("")?.let { it and 0x10 != 0 } == true &&
                    snapshot.register("")?.let { it and 0x10 == 0 } == true
                require(fields["irq_config_verified"] == if (configured) "1" else "0") { "Inconsistent configuration status" }
                // A successful snapshot also requires that every field ending in _errno, including
                // the write and acknowledge ones, be exactly "0".
                if (fields["snapshot_ok"] == "1") require(
                    configured && fields["b5_read_ok"] == "1" &&
                        fields.filterKeys { it.endsWith("_errno") }.values.all { it == "0" },
                ) { "Invalid successful snapshot" }
            } else {
                require(fields["snapshot_ok"] == "0" && fields.getValue("errno").toInt() < 0) {
                    "Invalid failed snapshot"
                }
            }
            return Tp2825RegisterSnapshot(fields)
        }
    }

    val complete: Boolean get() = fields.getValue("stage") == "complete"
    val good: Boolean get() = fields.getValue("snapshot_ok") == "1"
    /**
     * b5 is null outside the complete stage or when raw_b5 is "unavailable".
     */
    val b5: Int? get() = if (complete) register("raw_b5") else null
    val status01: Int? get() = if (complete) register("status01") else null

    /**
     * getValue throws for a name that is not present, while "unavailable" yields null.
     */
    fun register(name: String): Int? = fields.getValue(name).takeIf { it != "unavailable" }?.toInt(16)

    /**
     * Fields keep input order because parse fills a LinkedHashMap.
     */
    fun logDetails(): String = fields.entries.joinToString(" ") { (name, value) ->
        "${name}=${if (name in REGISTERS && value != "unavailable") "" else ""}$value"
    }
}
