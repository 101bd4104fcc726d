/*
 * Stands in for androidx.activity.ComponentActivity (AndroidX Activity library), with only
 * registerForActivityResult for a permission request. A launch asks the platform through
 * Activity.requestPermissions under the request code given at registration, and the platform's
 * answer in onRequestPermissionsResult goes back to that registration's callback.
 */
package androidx.activity

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    private val permissionCallbacks = mutableMapOf<Int, (Boolean) -> Unit>()

    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestPermission,
        callback: (Boolean) -> Unit
    ): ActivityResultLauncher<String> {
        val requestCode = permissionCallbacks.size + 1
        permissionCallbacks[requestCode] = callback
        return object : ActivityResultLauncher<String>() {
            override fun launch(input: String) {
                requestPermissions(arrayOf(input), requestCode)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks[requestCode]?.invoke(ActivityResultContracts.RequestPermission().parseResult(grantResults))
    }
}
