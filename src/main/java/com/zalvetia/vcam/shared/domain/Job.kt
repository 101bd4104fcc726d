/*
 * Represents a named collection of media files, built either from a JSON object received remotely
 * or from a local directory. fromDirectory and refreshFromDir scan a directory for .mp4 and .jpg
 * files, turn each into a MediaFile and keep them newest first. listJobsFromDirectory does the
 * same for every visible subdirectory and flags the file currently being recorded. toJson writes
 * the name and files back in the shape that fromJson reads.
 */
package com.zalvetia.vcam.shared.domain

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Job(val name: String, var mediaFiles: MutableList<MediaFile>) {
    var lastModified: Long = 0L
    var createdAt: Long = 0L
    var directory: File? = null
    var isLocal: Boolean = true

    companion object {
        const val TAG = "Job"
        /**
         * Any missing key or malformed entry, including one thrown by MediaFile.fromJson, discards
         * the whole object. The result is then a job with an empty name and no files, still marked
         * local.
         */
        fun fromJson(jsonObject: JSONObject): Job {
            var rs = Job("", mutableListOf())
            try {
                val jobName = jsonObject.getString("JobName")
                val jobsArray = jsonObject.getJSONArray("Files")
                val files = mutableListOf<MediaFile>()
                for (i in 0 until jobsArray.length()) {
                    val file = MediaFile.fromJson(jobsArray.getJSONObject(i), jobName)
                    files.add(file)
                }
                rs = Job(jobName, files)
                rs.isLocal = false
            } catch (e: Exception) {
                // malformed input yields an empty job
            }
            return rs
        }

        fun fromDirectory(d: File, quick: Boolean = false): Job {
            val name = d.name
            val job = Job(name, mutableListOf())
            job.directory = d
            job.refreshFromDir(quick)
            // isLocal is set only after refreshFromDir, which relies on the constructor default of
            // true so that the scan runs.
            job.isLocal = true
            return job
        }

        fun listJobsFromDirectory(
            parent: File,
            currentRecordingFile: File?,
            quick: Boolean
        ): List<Job> {
            val jobs = mutableListOf<Job>()
            if (parent.exists()) {
                val files: Array<File> = parent.listFiles() ?: emptyArray()
                files.forEach { d ->
                    if (d.isDirectory && !d.name.startsWith(".")) {
                        val job = fromDirectory(d, quick)
                        // Directories with no qualifying media are skipped; the in-progress flag
                        // matches on the absolute path that fromFile stored.
                        if (job.mediaFiles.size > 0) {
                            if (currentRecordingFile != null) {
                                job.mediaFiles.forEach { mediaFile ->
                                    if (mediaFile.path == currentRecordingFile.absolutePath) {
                                        mediaFile.inProgress = true
                                    }
                                }
                            }
                            jobs.add(job)
                        }
                    }
                }
            }
            return jobs
        }
    }

    fun toJson(): JSONObject {
        val job = JSONObject()
        job.put("JobName", name)

        val files = JSONArray()
        mediaFiles.forEach {
            files.put(it.toJson())
        }

        job.put("Files", files)
        return job
    }

    fun refreshFromDir(quick: Boolean = false) {
        // Remote jobs have no directory to scan, so their files stay as parsed.
        if (!isLocal) {
            return
        }
        mediaFiles.clear()
        directory?.let { dir ->
            lastModified = dir.lastModified()
            createdAt = 0L
            val files: Array<File> = dir.listFiles() ?: emptyArray()
            for (f in files) {
                if (f.isFile && !f.name.startsWith(".") && (f.path.endsWith(".mp4") || f.path.endsWith(
                        ".jpg"
                    ))
                ) {
                    MediaFile.fromFile(f, name, quick)?.let { mediaFile ->
                        mediaFiles.add(mediaFile)
                        // createdAt tracks the earliest file start time in seconds, with 0 meaning
                        // unset; files starting at 300 and then 200 give 200.
                        if (createdAt == 0L || mediaFile.fileStartedTime < createdAt) {
                            createdAt = mediaFile.fileStartedTime
                        }
                    }
                }
            }
            // sort from newest to oldest
            this.mediaFiles =
                mediaFiles.sortedByDescending { it.fileStartedTime }.toMutableList()
        }
    }
}
