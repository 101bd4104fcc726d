/*
 * Stands in for androidx.core.content.ContextCompat (AndroidX Core library), with only
 * checkSelfPermission, answered by the platform's Context.checkSelfPermission.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
