/*
 * Turns on-screen-display (OSD) JSON messages into typed requests, and builds the JSON replies
 * that describe the current OSD state. The constructor sorts the incoming object into one of four
 * CmdType values. The getters then read colour, position and enabled fields only for the update
 * types, and give fixed defaults for the rest. The companion's respond functions read
 * machine.osdState and map enum values to the strings that colorFromString and the position parser
 * read back in.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.states.OsdState
import org.json.JSONObject

class OsdTextCommand(val json: JSONObject) {
    val type: CmdType

    init {
        // The branches are tried in order, so an object with "OSD":"Get" always wins. For
        // {"Text":{"Color":"Red"}}, optString("OSD") gives "", optString("Text") gives the nested
        // object's text rather than "Get", the "OSD" object is absent, and the "Text" object has
        // Color, so the result is UpdateText.
        type = when {
            json.optString("OSD") == "Get" -> {
                CmdType.GetDateDistance
            }
            json.optString("Text") == "Get" -> {
                CmdType.GetText
            }
            json.optJSONObject("OSD")?.has("Color") == true -> {
                CmdType.UpdateDateDistance
            }
            json.optJSONObject("Text")?.has("Color") == true -> {
                CmdType.UpdateText
            }
            else -> {
                // Anything unrecognised is treated as a date/distance query, including an update
                // object that lacks a "Color" key.
                CmdType.GetDateDistance
            }
        }
    }

    companion object {
        private val KEYs = listOf(
            "OSD", "Text"
        )
        fun getKEYs(): List<String> {
            return KEYs
        }

        /**
         * Builds {"OSD":{"Color":…,"Position":…,"Enabled":…}}, where Enabled is the set of names
         * that getAllEnabledField reports as on.
         */
        fun respondOsdDateTime(machine: SharedMachine): JSONObject {
            val osd = JSONObject()
            val cmd = JSONObject()
            cmd.put("Color", colorToString(machine.getOsdState().getColor(OsdState.Type.DateDistance, true)))
            cmd.put("Position", positionToString(machine.getOsdState().getPosition()))
            cmd.put("Enabled", getAllEnabledField(machine.getOsdState()))
            osd.put("OSD", cmd)
            return osd
        }

        fun getAllEnabledField(osdState: OsdState): Set<String> {
            // The map keeps insertion order, so enabled names come out in the order Date,
            // Distance, Time, with disabled ones dropped. If all three are off, the set is empty.
            val allEnabledFields = mapOf<String, Boolean>(
                "Date" to osdState.isEnabled(OsdState.Field.Date),
                "Distance" to osdState.isEnabled(OsdState.Field.Distance),
                "Time" to osdState.isEnabled(OsdState.Field.Time),
            ).filter { (_, enabled) -> enabled }.keys

            return allEnabledFields
        }

        /**
         * Builds {"Text":{...}}. The true and false flags choose the colours placed under "Color"
         * and "BackgroundColor".
         */
        fun respondOsdText(machine: SharedMachine): JSONObject {
            val osd = JSONObject()
            val cmd = JSONObject()
            cmd.put("Color", colorToString(machine.getOsdState().getColor(OsdState.Type.Text, true)))
            cmd.put("BackgroundColor", colorToString(machine.getOsdState().getColor(OsdState.Type.Text, false)))
            osd.put("Text", cmd)
            return osd
        }

        /**
         * A null colour and Transparent both become "None". colorFromString maps "None" back to
         * Transparent, so a round trip keeps that value.
         */
        private fun colorToString(color: OsdState.Color?): String {
            return when(color) {
                OsdState.Color.Black -> {
                    "Black"
                }
                OsdState.Color.Grey -> {
                    "Grey"
                }
                OsdState.Color.Green -> {
                    "Green"
                }
                OsdState.Color.Red -> {
                    "Red"
                }
                OsdState.Color.White -> {
                    "White"
                }
                OsdState.Color.Yellow -> {
                    "Yellow"
                }
                OsdState.Color.Transparent, null -> {
                    "None"
                }
            }
        }

        private fun positionToString(position: OsdState.Position): String {
            return when(position) {
                OsdState.Position.BOTTOM -> {
                    "Bottom"
                }
                // NONE is sent as "Disappear". getPosition reads any string other than "Bottom" or
                // "Top" as NONE, so "Disappear" also round-trips.
                OsdState.Position.NONE -> {
                    "Disappear"
                }
                OsdState.Position.TOP -> {
                    "Top"
                }
            }
        }

        /**
         * Matching is exact and case-sensitive. Any other string, including "" and "black", yields
         * Transparent.
         */
        fun colorFromString(colorStr: String): OsdState.Color {
            return when(colorStr) {
                "Black" -> {
                    OsdState.Color.Black
                }
                "Green" -> {
                    OsdState.Color.Green
                }
                "Grey" -> {
                    OsdState.Color.Grey
                }
                "Red" -> {
                    OsdState.Color.Red
                }
                "Yellow" -> {
                    OsdState.Color.Yellow
                }
                "White" -> {
                    OsdState.Color.White
                }
                else -> {
                    OsdState.Color.Transparent
                }
            }
        }

        enum class CmdType {
            UpdateDateDistance,
            UpdateText,
            GetDateDistance,
            GetText
        }
    }

    /**
     * Only the two update types read a colour. Both Get types fall through to "", which
     * colorFromString turns into Transparent.
     */
    fun getColor(): OsdState.Color {
        val colorStr = when(type) {
            CmdType.UpdateDateDistance -> {
                json.optJSONObject("OSD")?.optString("Color") ?: ""
            }
            CmdType.UpdateText -> {
                json.optJSONObject("Text")?.optString("Color") ?: ""
            }
            else -> {
                ""
            }
        }
        return colorFromString(colorStr)
    }

    /**
     * Same lookup as getColor but for "BackgroundColor". A missing key gives optString's empty
     * string, and so Transparent.
     */
    fun getBackgroundColor(): OsdState.Color {
        val colorStr = when(type) {
            CmdType.UpdateDateDistance -> {
                json.optJSONObject("OSD")?.optString("BackgroundColor") ?: ""
            }
            CmdType.UpdateText -> {
                json.optJSONObject("Text")?.optString("BackgroundColor") ?: ""
            }
            else -> {
                ""
            }
        }
        return colorFromString(colorStr)
    }

    /**
     * Only UpdateDateDistance carries a position. UpdateText and the Get types always report NONE.
     */
    fun getPosition(): OsdState.Position {
        return when(type) {
            CmdType.UpdateDateDistance -> {
                when(json.optJSONObject("OSD")?.optString("Position") ?: "") {
                    "Bottom" -> {
                        OsdState.Position.BOTTOM
                    }
                    "Top" -> {
                        OsdState.Position.TOP
                    }
                    else -> {
                        OsdState.Position.NONE
                    }
                }
            }
            else -> {
                OsdState.Position.NONE
            }
        }
    }

    fun getEnabledFields(): List<OsdState.Field> {
        return when(type) {
            CmdType.UpdateDateDistance -> {
                // When the "OSD" object has no "Enable" array, all three fields count as enabled.
                val fields = json.optJSONObject("OSD")?.optJSONArray("Enable") ?: return listOf(
                    OsdState.Field.Distance, OsdState.Field.Time, OsdState.Field.Date
                )
                buildList {
                    // Names are lower-cased before matching, so "Time" and "TIME" both count. An
                    // unknown name, or a null element that maps to "", is skipped by the continue.
                    for (i in 0..<fields.length()) {
                        add(
                            when ((fields.get(i) as String?)?.lowercase() ?: "") {
                                "time" -> {
                                    OsdState.Field.Time
                                }
                                "date" -> {
                                    OsdState.Field.Date
                                }
                                "distance" -> {
                                    OsdState.Field.Distance
                                }
                                else -> {
                                    continue
                                }
                            }
                        )
                    }
                }.toList()
            }
            else -> {
                // The non-date types carry no field list, so the result is empty.
                listOf()
            }
        }
    }
}
