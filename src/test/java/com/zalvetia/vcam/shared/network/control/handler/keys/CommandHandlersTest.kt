/*
 * Calls the record, OSD, sonde and unit key handlers directly with JSONObject requests. A
 * FakeMachine serves as the machine, so each test checks both the handler's reply and the calls
 * recorded on the fake. A handler returns either a JSON reply or null, and the tests take null to
 * mean a command that sends nothing back. Failures are injected by mapping a method name to an
 * exception in the fake's answers. The private Osd class stands in for the OSD state with plain
 * in-memory collections that the assertions read back.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.FakeMachine
import com.zalvetia.vcam.shared.KeyChanged
import com.zalvetia.vcam.shared.states.OsdState

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.IOException

/**
 * Control requests as JsonHandler passes them to their key handlers, which parse them with the
 * command classes and act on the machine.
 */
@RunWith(RobolectricTestRunner::class)
class CommandHandlersTest {

    private fun json(text: String) = JSONObject(text)

    @Test
    fun recordStartStopAndErrors() {
        val fake = FakeMachine()
        // The address given here comes back as the last argument of startRecord and as the first
        // argument of stopRecord.
        val handler = RecordHandler("10.0.0.7", fake.machine)
        val start = json("""{"Record":{"Action":"Start","Path":"/Job1/a.mp4","AudioUrl":"rtp://x"}}""")
        assertEquals("StartSuccess", handler.handle(start)!!.getString("Record"))
        // Trace: startRecord receives the request's Path, then its AudioUrl, then the handler's
        // address.
        assertEquals(listOf(listOf("/Job1/a.mp4", "rtp://x", "10.0.0.7")), fake.callsOf("startRecord"))
        assertNull(handler.handle(json("""{"Record":"Pause"}""")))
        assertEquals("StopSuccess", handler.handle(json("""{"Record":"Stop"}"""))!!.getString("Record"))
        // drop(1) skips the startRecord call, which leaves the Pause and Stop calls in their
        // order.
        assertEquals(listOf("pauseRecord", "stopRecord"), fake.calls.map { it.first }.drop(1))
        assertEquals(listOf("10.0.0.7", false), fake.callsOf("stopRecord")[0])

        // The machine's failures come back as the reply text; a started recording left running is
        // stopped when the connection's handlers are released.
        val failing = FakeMachine(mapOf("stopRecord" to IOException("disk gone")))
        val other = RecordHandler("10.0.0.8", failing.machine)
        other.handle(start)
        assertEquals("disk gone", other.handle(json("""{"Record":"Stop"}"""))!!.getString("Record"))
        other.release()
        // Two stopRecord calls are counted here: the Stop request that threw, and the one made by
        // release. By contrast, the first handler's Stop succeeded, so its release adds no call,
        // as the next check shows.
        assertEquals(2, failing.callsOf("stopRecord").size)
        handler.release()
        assertEquals(1, fake.callsOf("stopRecord").size)
    }

    /** OSD settings kept in memory, as MXOsdState keeps them for the renderer. */
    private class Osd : OsdState {
        /**
         * Colours are keyed by type and by the foreground flag. A key that was never set gives
         * null from getColor.
         */
        val colors = mutableMapOf<Pair<OsdState.Type, Boolean>, OsdState.Color>()
        var pos = OsdState.Position.TOP
        val enabled = mutableSetOf<OsdState.Field>()
        override fun getCurrOsdContent() = ""
        override fun getOsdLabelsContent(content: Array<String>, count: IntArray) = 0
        override fun applyOsdLabel(content: String) = Unit
        override fun resetOsdLabel() = Unit
        override fun deleteOsdlable(content: String) = Unit
        override fun addOsdlable(content: String) = Unit
        override fun editOsdlable(src: String, dest: String) = Unit
        override fun getPosition() = pos
        override fun setPosition(position: OsdState.Position) { pos = position }
        override fun setColor(type: OsdState.Type, color: OsdState.Color, foreground: Boolean) { colors[type to foreground] = color }
        override fun getColor(type: OsdState.Type, foreground: Boolean) = colors[type to foreground]
        override fun isEnabled(field: OsdState.Field) = field in enabled
        /**
         * Adding to and removing from one set lets the tests see whether the handler replaced the
         * whole set.
         */
        override fun setEnabled(field: OsdState.Field, enable: Boolean) { if (enable) enabled += field else enabled -= field }
    }

    @Test
    fun osdUpdatesAndReplies() {
        val osd = Osd()
        val handler = OsdTextHandler(FakeMachine(mapOf("getOsdState" to osd)).machine)

        // Enabled names are matched in any case and replace the whole set; unknown colours and
        // positions fall back to Transparent and Disappear.
        val reply = handler.handle(json("""{"OSD":{"Color":"Red","BackgroundColor":"pink","Position":"Bottom","Enable":["date","TIME","x"]}}"""))!!
        // "x" matches no field and is dropped. "date" and "TIME" match Date and Time despite their
        // case.
        assertEquals(setOf(OsdState.Field.Date, OsdState.Field.Time), osd.enabled)
        // The unknown "pink" was stored as Transparent in DateDistance's background slot.
        assertEquals(OsdState.Color.Transparent, osd.colors[OsdState.Type.DateDistance to false])
        assertEquals("Red", reply.getJSONObject("OSD").getString("Color"))
        assertEquals("Bottom", reply.getJSONObject("OSD").getString("Position"))
        handler.handle(json("""{"OSD":{"Color":"White","Position":"Gone"}}"""))
        // After a request with no Enable list, the set holds every field.
        assertEquals(OsdState.Field.values().toSet(), osd.enabled)
        assertEquals(OsdState.Position.NONE, osd.pos)

        // Text colours; Transparent and a colour never set are both reported as None.
        val text = handler.handle(json("""{"Text":{"Color":"Yellow"}}"""))!!.getJSONObject("Text")
        assertEquals("Yellow", text.getString("Color"))
        assertEquals("None", text.getString("BackgroundColor"))
        // Once the foreground entry is removed, getColor returns null for Text, which the reply
        // must show as None.
        osd.colors.remove(OsdState.Type.Text to true)
        assertEquals("None", handler.handle(json("""{"Text":"Get"}"""))!!.getJSONObject("Text").getString("Color"))
    }

    @Test
    fun sondeCommands() {
        val fake = FakeMachine(mapOf("sondeEnabled" to true, "getSondeFreq" to 640))
        val handler = SondeHandler(fake.machine)
        // Trace of the recorded calls: "On" gives setSonde(true); 640, 32768 and 512 each give
        // setSondeFreq; "Off" gives setSonde(false). 400 also gives setSonde(false) rather than a
        // frequency.
        listOf("\"On\"", "640", "32768", "512", "\"Off\"", "400").forEach {
            assertNull(handler.handle(json("""{"Sonde":$it}""")))
        }
        assertEquals(listOf("setSonde" to listOf(true), "setSondeFreq" to listOf(640), "setSondeFreq" to listOf(32768),
            "setSondeFreq" to listOf(512), "setSonde" to listOf(false), "setSonde" to listOf(false)), fake.calls)

        val state = handler.handle(json("""{"Sonde":"Get"}"""))!!.getJSONObject("Sonde")
        // The fake's sondeEnabled answer of true is reported as 1.
        assertEquals(1, state.getInt("SondeEnable"))
        assertEquals(640, state.getInt("SondeFreq"))
    }

    @Test
    fun unitCommands() {
        val fake = FakeMachine(mapOf("getDistanceUnits" to KeyChanged.DistanceUnit.FEET))
        val handler = UnitHandler(fake.machine)
        assertNull(handler.handle(json("""{"Unit":"Meter"}""")))
        assertEquals(listOf(listOf(KeyChanged.DistanceUnit.METER)), fake.callsOf("setDistanceUnit"))
        assertEquals("Feet", handler.handle(json("""{"Unit":"Get"}"""))!!.getString("Unit"))
        // The companion builder reads getDistanceUnits too, and nests the unit under CounterUnit.
        assertEquals("Feet", UnitHandler.responseToDistanceUnit(fake.machine).getJSONObject("Unit").getString("CounterUnit"))
        // A blank unit is no command at all.
        assertNull(handler.handle(json("""{"Unit":""}""")))
        // The count is still 1, so the blank request reached no setter.
        assertEquals(1, fake.callsOf("setDistanceUnit").size)
    }
}
