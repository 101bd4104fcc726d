/*
 * Requests a list of Android runtime permissions for an activity and reports the result through
 * two callbacks. check counts the permissions already granted and launches a system request for
 * each missing one, adding every later grant to the same set. passHandler runs once that set
 * covers the list, and rejectHandler runs at most once per check call.
 */
package com.zalvetia.vcam.shared.android.permission

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AndroidPermission(val context: ComponentActivity, val permissions: List<String>) {
    private val excutor: Executor = Executors.newSingleThreadExecutor()
    fun check(
        passHandler: () -> Unit,
        rejectHandler: () -> Unit
    ) {
        val passed = mutableSetOf<String>()
        val launches = ArrayDeque<() -> Unit>()
        var rejectedCalled = false

        // Every request is registered here, while check runs; they are launched one at a time, as
        // the system handles a single request at once.
        fun register(permission: String) {
            val cl = context.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    passed.add(permission)
                    if (passed.size == permissions.size) {
                        passHandler()
                    }
                } else {
                    // only report the first rejection
                    if (!rejectedCalled) {
                        rejectedCalled = true
                        rejectHandler()
                    }
                }
                launches.removeFirstOrNull()?.invoke()
            }
            launches.add { cl.launch(permission) }
        }

        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                passed.add(permission)
            } else {
                register(permission)
            }
        }
        launches.removeFirstOrNull()?.invoke()

        // Handles the case where nothing had to be requested; otherwise the result callback above
        // makes this call when the last grant arrives.
        if (passed.size == permissions.size) {
            passHandler()
        }
    }
}
