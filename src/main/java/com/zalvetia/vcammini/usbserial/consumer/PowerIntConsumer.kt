/*
 * Reads a two-byte message keyed by 0x9f: it drops the first byte and stores the second as the
 * power-int level.
 */
package com.zalvetia.vcammini.usbserial.consumer

import com.zalvetia.vcammini.system.MachineState

import java.util.LinkedList

class PowerIntConsumer : MessageConsumer {
    override fun read(data: LinkedList<Byte>?) {
        // skip the leading byte
        data?.removeFirst()

        // A null list passes null; an empty list makes removeFirst throw.
        MachineState.getInstance().setPowerIntLevel(data?.removeFirst())
    }


    override fun getDataLen(): Int {
        return 2
    }

    override fun registSelf(parttens: MutableMap<Byte, MessageConsumer>?) {
        parttens?.put(0x9f.toByte(), this)
    }
}
