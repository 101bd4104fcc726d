/*
 * Copies bytes from a TCP peer into a local file through one companion function, reusing a 1 MiB
 * buffer. Failed reads or writes in the sized loop are logged and end the transfer, so the return
 * value shows whether the expected count arrived.
 */
package com.zalvetia.vcammini.utils

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.Socket

class UtilsK {
    companion object {
        // Receives fileSize bytes over TCP into saveTo (until end of stream when fileSize <= 0);
        // returns true when no expected bytes remain.
        fun download(ip: String, port: Int, saveTo: File, fileSize: Long): Boolean {
            val bufferSize = 1024 * 1024
            val buffer = ByteArray(bufferSize)
            var size = fileSize
            Socket(ip, port).use { socket ->
                socket.soTimeout = 1000
                socket.getInputStream().use { ins ->
                    FileOutputStream(saveTo).use { ous ->
                        if (fileSize > 0) {
                            while (size > 0) {
                                val readBytes = try {
                                    ins.read(buffer)
                                } catch (e: Exception) {
                                    Log.e("MachineState", e.message, e)
                                    break
                                }
                                if (readBytes < 0) break
                                size -= readBytes
                                if (readBytes <= 0) continue
                                try {
                                    ous.write(buffer, 0, readBytes)
                                } catch (e: Exception) {
                                    Log.e("MachineState", e.message, e)
                                    break
                                }
                            }
                        } else ins.copyTo(ous, bufferSize)

                        ous.flush()
                    }
                }
            }
            // Example: fileSize 3000 with only 2000 bytes before end of stream leaves size 1000,
            // so this returns false.
            return size <= 0
        }
    }
}
