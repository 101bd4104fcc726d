/*
 * Given a new name, hides the activity's loading window and then flashes the image info window
 * with the photo icon and that name.
 */
package com.zalvetia.vcammini.activity.recording

import com.zalvetia.vcammini.R

internal class HideAndFlashCallback(private val activity: RecordActivity) : (String) -> Unit {
    override fun invoke(newName: String) {
        activity.hideLoadingWin()
        activity.touchImageFlashInfoWin(R.drawable.icon_photo, newName)
    }
}
