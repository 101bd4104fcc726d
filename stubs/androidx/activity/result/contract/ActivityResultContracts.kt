/*
 * Stands in for androidx.activity.result.contract.ActivityResultContracts (AndroidX Activity
 * library), with only RequestPermission: one runtime permission asked for by name, answered with
 * whether the platform granted it.
 */
package androidx.activity.result.contract

import android.content.pm.PackageManager

class ActivityResultContracts {
    class RequestPermission {
        fun parseResult(grantResults: IntArray): Boolean =
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }
}
