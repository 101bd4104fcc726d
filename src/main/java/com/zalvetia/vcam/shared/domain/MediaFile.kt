/*
 * Describes one photo or video, either parsed from a JSON entry or read from a local file, and
 * converts it back to JSON. Times are in seconds. fromFile takes the start from the file's
 * creation or modification time and may read the video length through MediaMetadataRetriever.
 * fillDuration later fills the duration for local videos left at zero. inProgress is a mutable
 * flag that Job sets for the file still being recorded.
 */
package com.zalvetia.vcam.shared.domain

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import org.apache.commons.io.FilenameUtils
import org.json.JSONObject

open class MediaFile(
    val discTypeName: String,
    val discName: String,
    val extension: String,
    val fileName: String,
    val fileStartedTime: Long,
    val size: Long,
    var fileEndTime: Long,
    var duration: Long = 0L,
    val jobName: String,
    val isLocal: Boolean,
    val thumbnailPath: String?,
    val path: String?,
) {
    companion object {
        const val TAG = "MediaFile"
        /**
         * Thumbnail and Download are optional and fall back to empty strings; every other key is
         * required, and a missing one throws to the caller.
         */
        fun fromJson(jsonObject: JSONObject, jobName: String): MediaFile {
            val thumbnail = jsonObject.optString("Thumbnail", "")
            val download = jsonObject.optString("Download", "")
            val discTypeName = jsonObject.getString("DiscTypeName")
            val discName = jsonObject.getString("DiscName")
            val extension = jsonObject.getString("Extension")
            val fileName = jsonObject.getString("FileName")
            val startTime = jsonObject.getLong("StartTime")
            val endTime = jsonObject.getLong("EndTime")
            val size = jsonObject.getLong("Size")
            return MediaFile(
                discTypeName = discTypeName,
                discName = discName,
                extension = extension,
                fileName = fileName,
                fileStartedTime = startTime,
                fileEndTime = endTime,
                jobName = jobName,
                size = size,
                duration = 0L,
                isLocal = false,
                thumbnailPath = thumbnail,
                path = download
            )
        }

        fun fromFile(f: File, jobName: String, quick: Boolean = false): MediaFile? {
            val isVideo = f.path.endsWith(".mp4")
            // Creation time needs java.nio.file, available from API 26. Older devices, quick mode
            // or a failed attribute read use the modification time instead. Milliseconds are
            // divided by 1000, so 5123 ms becomes 5 s.
            val startTimeSeconds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !quick) {
                try {
                    val attr = Files.readAttributes(
                        Paths.get(f.path),
                        BasicFileAttributes::class.java
                    )
                    attr.creationTime().toMillis() / 1000
                } catch (ignored: Exception) {
                    f.lastModified() / 1000
                }
            } else {
                f.lastModified() / 1000
            }

            // Reading metadata opens the file, so quick mode and images skip it and keep 0.
            val duration = if (!quick && isVideo) {
                readDuration(f.path)
            } else {
                0L
            }

            // The end time includes any duration read above, but the duration field is left at 0,
            // so fillDuration can reread it later for local videos.
            return MediaFile(
                discTypeName = "USB",
                discName = "USB",
                extension = FilenameUtils.getExtension(f.name),
                fileName = FilenameUtils.getBaseName(f.name),
                fileStartedTime = startTimeSeconds,
                fileEndTime = startTimeSeconds + duration,
                jobName = jobName,
                size = f.length(),
                duration = 0L,
                isLocal = true,
                thumbnailPath = f.absolutePath,
                path = f.absolutePath
            )
        }

        /**
         * Returns the video length in whole seconds by truncating the millisecond metadata, so
         * 12999 ms gives 12. Blank paths, non-.mp4 paths and any failure to open or parse give 0.
         */
        fun readDuration(path: String): Long {
            if (path.isBlank()) {
                return 0L
            }
            var duration = 0L
            val isVideo = path.endsWith(".mp4")
            if (isVideo) {
                // use releases the retriever on every exit, including the early return when
                // setDataSource fails.
                MediaMetadataRetriever().use { r ->
                    try {
                        r.setDataSource(path)
                    } catch (e: Exception) {
                        Log.e(Job.TAG, e.localizedMessage)
                        return 0L
                    }
                    try {
                        duration =
                            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    ?.toLong()
                                    ?.div(1000) ?: 0L
                    } catch (e: Exception) {
                        Log.e(Job.TAG, e.localizedMessage, e)
                        duration = 0L
                    }
                }
            } else {
                duration = 0L
            }
            return duration
        }
    }

    var inProgress = false

    fun thumbnailUri(): String {
        return "http://192.168.43.1:8081/thumbnail/${Uri.encode(jobName)}/${Uri.encode("$fileName.$extension")}"
    }

    fun downloadUri(): String {
        return "http://192.168.43.1:8080/files/${Uri.encode(jobName)}/${Uri.encode("$fileName.$extension")}"
    }

    /**
     * Both checks ignore case and surrounding spaces, so " MP4" counts as a video.
     */
    fun isVideo(): Boolean {
        return extension.trim().lowercase() == "mp4"
    }

    fun isImage(): Boolean {
        return extension.trim().lowercase() == "jpg"
    }

    fun fullFileName(): String {
        return "$fileName.$extension"
    }

    /**
     * Thumbnail and Download are written as the URIs built above rather than the stored paths, so
     * a file read back through fromJson carries these URIs as its thumbnailPath and path.
     */
    fun toJson(): JSONObject {
        val file = JSONObject()
        file.put("DiscTypeName", discTypeName)
        file.put("DiscName", discName)
        file.put("Extension", extension)
        file.put("FileName", fileName)
        file.put("StartTime", fileStartedTime)
        file.put("EndTime", fileEndTime)
        file.put("Size", size)
        file.put("Thumbnail", thumbnailUri())
        file.put("Download", downloadUri())
        return file
    }

    /**
     * Only local videos whose file still exists and whose duration is unset are read. The end time
     * is then recomputed from the start, so a start of 100 plus a duration of 12 gives 112.
     */
    fun fillDuration() {
        if (isLocal && duration == 0L && isVideo() && path != null && File(path).exists()) {
            duration = readDuration(path)
            fileEndTime = fileStartedTime + duration
        }
    }
}
