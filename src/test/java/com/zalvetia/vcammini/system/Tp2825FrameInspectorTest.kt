/*
 * Checks which rendered frames the inspector examines: only frames of the renderer bound to it,
 * only between start and stop, every 30th by default and every 3rd after a hardware hint. Its
 * results come back through the constructor's callbacks, which the two lists record.
 */
package com.zalvetia.vcammini.system

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Tp2825FrameInspectorTest {
    private val timings = mutableListOf<Boolean>()
    private val splits = mutableListOf<Int>()
    private val inspector = Tp2825FrameInspector({}, { splits += it }, { timings += it })

    /**
     * The second argument runs from 0 to count-1 and starts again at 0 on each call.
     */
    private fun frames(count: Int, owner: Any) = repeat(count) { inspector.onRenderedFrame(7, it.toLong(), owner) }

    @Test
    fun inspectsScheduledFramesOfTheBoundRendererWhileStarted() {
        val owner = Any()
        inspector.bindRenderer(owner)
        inspector.onGlContextCreated(owner)
        frames(30, owner)
        assertTrue(timings.isEmpty())

        inspector.start()
        // Frames from another owner are skipped even while the inspector is started.
        frames(30, Any())
        assertTrue(timings.isEmpty())
        // Every 30th frame; the readback here holds no pixels, which reads as a normal image.
        frames(30, owner)
        assertEquals(listOf(false), timings)
        // A hardware hint inspects every 3rd frame.
        inspector.onHardwareHint()
        frames(3, owner)
        assertEquals(listOf(false, false), timings)
        assertTrue(inspector.health().contains("inspection_interval_frames=3"))

        inspector.stop()
        // After stop, frames no longer produce any result.
        frames(30, owner)
        assertEquals(2, timings.size)
        assertTrue(splits.isEmpty())
        assertTrue(inspector.health().contains("decision=warming_up") && inspector.health().contains("gpu_consecutive_failures=0"))
    }
}
