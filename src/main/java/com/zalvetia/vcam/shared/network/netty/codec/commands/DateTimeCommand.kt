/*
 * Carries a date and time setting. buildSetCmd writes Date, Time, a 12 or 24 hour flag and a date
 * order under DateTime with Instruction Set, and the getters read them back. getDate and is24Hr
 * return null or false unless isSetCmd matches, while getDateOrder reads DateFormat with no such
 * check. All formatting goes through the three shared SimpleDateFormat instances in the companion.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class DateTimeCommand(val json: JSONObject){

    fun getDate(): Date?{
        if(isSetCmd(json)) {
            val date = json.getJSONObject(KEY).getString("Date").trim()
            val time = json.getJSONObject(KEY).getString("Time").trim()
            // Date and Time are trimmed and joined with one space so the string matches the
            // yyyy/MM/dd HH:mm:ss pattern that built them.
            return synchronized(dateTimeFormater) { dateTimeFormater.parse("$date $time") }
        }
        return null
    }

    fun is24Hr(): Boolean{
        if(isSetCmd(json)){
            return json.getJSONObject(KEY).getString("TimeFormat")=="24"
        }
        return false
    }

    fun getDateOrder(): DateFormat {
        val df = json.getJSONObject(KEY).getString("DateFormat")
        if("MMDDYYYY" == df) return DateFormat.MDY
        if("DDMMYYYY" == df) return DateFormat.DMY
        // Any string other than the two recognised ones, including lowercase variants, maps to
        // YMD.
        return DateFormat.YMD //YYYYMMDD default
    }

    companion object{
        const val KEY: String = "DateTime"

        val dateTimeFormater = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        val timeFormater = SimpleDateFormat("HH:mm:ss")
        val dateFormater = SimpleDateFormat("yyyy/MM/dd")

        fun isSetCmd(json: JSONObject): Boolean{
            return json.has(KEY)
                    && json.optJSONObject(KEY)?.optString("Instruction") == "Set"
        }

        fun buildSetCmd(is24: Boolean, dateFormat: DateFormat, datetime: Date): JSONObject{
            val json = JSONObject()

            val inner = JSONObject()
            inner.put("Instruction", "Set")
            inner.put("Date", synchronized(dateFormater) { dateFormater.format(datetime) })
            // Time is always written in 24 hour HH form whatever is24 says; that choice travels
            // separately as TimeFormat.
            inner.put("Time", synchronized(timeFormater) { timeFormater.format(datetime) })
            inner.put("TimeFormat", if(is24) "24" else "12")

            when(dateFormat){
                DateFormat.YMD -> {
                    inner.put("DateFormat", "YYYYMMDD")
                }
                DateFormat.MDY -> {
                    inner.put("DateFormat", "MMDDYYYY")
                }
                DateFormat.DMY -> {
                    inner.put("DateFormat", "DDMMYYYY")
                }
            }

            json.put(KEY, inner)

            return json
        }
    }

    enum class DateFormat{
        YMD, MDY, DMY
    }

}
