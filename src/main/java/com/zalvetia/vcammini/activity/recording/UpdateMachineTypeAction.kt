/*
 * A no-argument callback that asks MachineState to update to the correct machine type.
 */
package com.zalvetia.vcammini.activity.recording

import com.zalvetia.vcammini.system.MachineState

internal object UpdateMachineTypeAction : () -> Unit {
    override fun invoke() {
        MachineState.updateToCorrectMachineType()
    }
}
