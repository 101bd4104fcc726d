/*
 * Defines the copy-to-USB exchange under one Copy key. buildCopyCommand sends project/file entries
 * with sizes and times, and buildCopyProgress reports progress back. On the receiving side
 * getFileList turns entries into (project, fileName, size) triples, and isProgress tells a
 * progress report from a command by its Progress field.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import com.zalvetia.vcam.shared.domain.MediaFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class CopyCommand (val json: JSONObject){

    fun getProgress(): Int{
        return json.optJSONObject(KEY).optInt("Progress", -1)
    }

    fun getFrom(): String{
        return json.getJSONObject(KEY).optString("From", "")
    }

    fun getTo(): String{
        return json.getJSONObject(KEY).optString("To", "")
    }

    fun getFileList(): List<Triple<String, String, Long>>{
        //project, fileName, size
        val list = json.getJSONObject(KEY).optJSONArray("Files")?: return emptyList()
        val rs = mutableListOf<Triple<String, String, Long>>()
        for(i in 0 until list.length()){
            val f = list.get(i) as JSONObject
            val filePath = f.optString("File")
            // The File value is expected as project/name, written by buildCopyCommand from jobName
            // and fullFileName; only the first two slash-separated parts are used.
            val project = filePath.split("/")[0]
            val fileName = filePath.split("/")[1]
            val size = f.optLong("Size", 0)
            // Entries of size 0 or less are dropped; File.length() returns 0 for a missing file,
            // so such files never reach the list.
            if(size>0) rs.add(Triple(project, fileName, size))
        }
        return rs
    }

    fun getStatus(): String{
        return json.getJSONObject(KEY).optString("Status", "")
    }

    companion object{
        const val KEY: String = "Copy"

        fun isProgress(msg: JSONObject): Boolean{
            val obj = msg.optJSONObject(KEY) ?: return false
            return obj.has("Progress")
        }

        fun buildCopyProgress(p: Int, mess: String): JSONObject{
            val json = JSONObject()
            json.put("Progress", p)
            // A negative p carries the caller's message as Status, 100 gives Done, and any other
            // value such as 42 gives Copying, so mess is ignored unless p is negative.
            when{
                p < 0 -> json.put("Status", mess)
                p == 100 -> json.put("Status", "Done")
                else -> json.put("Status", "Copying")
            }
            val wrapper = JSONObject()
            wrapper.put(KEY, json)
            return wrapper
        }

        fun buildCopyCommand(from: String, files: List<MediaFile>): JSONObject{
            val json = JSONObject()
            json.put("From", from)
            json.put("To", "USB")

            val filesJson = JSONArray()
            for(mf in files){
                val fileObj = JSONObject()
                // Files with no path are left out entirely rather than sent with a zero size.
                if(mf.path!=null) {
                    fileObj.put("File", mf.jobName + "/" + mf.fullFileName())
                    fileObj.put("Size", File(mf.path).length())
                    fileObj.put("StartTime", mf.fileStartedTime)
                    fileObj.put("EndTime", mf.fileEndTime)
                    filesJson.put(fileObj)
                }
            }

            json.put("Files", filesJson)

            val wrapper = JSONObject()
            wrapper.put(KEY, json)

            return wrapper
        }

    }

}
