/*
 * Helpers for naming output files. One replaces characters that are unsafe in file names. The
 * other scans a folder for existing jobName_N files and returns the next free index with the
 * requested suffix.
 */
package com.zalvetia.vcam.shared

import android.util.Log
import java.io.File
import kotlin.io.nameWithoutExtension

class FileTools {
    companion object {
        const val TAG = "FileTools"

        fun safeFileName(name: String): String {
            // Whitespace and each listed punctuation character become '_', then runs of
            // underscores collapse to one. For example, 'a b/c' becomes 'a_b_c', and 'a  b'
            // becomes 'a__b', then 'a_b'.
            var newName: String = name.replace("[\\s\\~#%&*{}/:<>?|\"]".toRegex(), "_")
            while (newName.contains("__")) {
                newName = newName.replace("__", "_")
            }

            return newName
        }

        /**
         * Returns null when the folder does not exist.
         */
        fun getFreeFile(folder: File, jobName: String, suffix: String): File? {
            if (!folder.exists()) return null

            var maxIdx = 0
            for (f in folder.listFiles()!!) {
                if (f.nameWithoutExtension.startsWith(jobName)) {
                    // Skips jobName plus one separator, so 'job_7.mp4' with jobName 'job' yields
                    // '7'. Names whose remainder is not an integer are logged and ignored.
                    val numStr = f.nameWithoutExtension.drop(jobName.length + 1)
                    try {
                        val idx = numStr.toInt()
                        if (idx > maxIdx) {
                            maxIdx = idx
                        }
                    } catch (e: NumberFormatException) {
                        Log.e(TAG, "error when parsing file index in file name")
                    }
                }
            }

            // Starts one past the highest index seen and checks both .mp4 and .jpg, so videos and
            // photos share one numbering sequence.
            for (fileIdx in maxIdx + 1..<Int.MAX_VALUE) {
                val f1 = File(folder, "${jobName}_$fileIdx.mp4")
                val f2 = File(folder, "${jobName}_$fileIdx.jpg")
                if (!f1.exists() && !f2.exists()) {
                    return File(folder, "${jobName}_$fileIdx.$suffix")
                }
            }

            return null
        }
    }
}
