/*
 * Handles the one-byte heartbeat marked 0xff. The byte is logged at once, and a worker thread then
 * refreshes the CDC check time in MachineState.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import com.zalvetia.vcammini.system.Logger;
import com.zalvetia.vcammini.system.MachineState;

import java.util.LinkedList;
import java.util.Map;

class CheckConsumer implements MessageConsumer {

    @Override
    public void registSelf(Map<Byte, MessageConsumer> parttens) {
        parttens.put((byte) 0xff, this);
    }

    @Override
    public void read(LinkedList<Byte> data) {
        // The marker is the whole message, so this one removal consumes it. The value handed to
        // the callback is ignored there.
        final byte beatSignal = data.removeFirst();
        Logger.INSTANCE.logI(Logger.Code.MCU_HEARTBEAT, beatSignal + "");
        callback.treatMessAsync(beatSignal);
    }

    private MessageCallback callback = new MessageCallback(3) {

        @Override
        public void treatMess(byte... mess) {
            MachineState.getInstance().touchCDCCheckTime();
        }
    };

    @Override
    public int getDataLen() {
        return 1;
    }

}
