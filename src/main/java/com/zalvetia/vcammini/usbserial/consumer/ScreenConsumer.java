/*
 * Handles the one-byte screen message, where the byte itself is the state: 0x4F means open and
 * 0x6B means closed. MachineState is updated on a worker thread.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import com.zalvetia.vcammini.system.Logger;
import com.zalvetia.vcammini.system.MachineState;

import java.util.LinkedList;
import java.util.Map;

public class ScreenConsumer implements MessageConsumer {

    private static final byte OPEN = 0x4F;
    private static final byte CLOSE = 0x6B;
    private MessageCallback callback = new MessageCallback(3) {
        @Override
        public void treatMess(byte... mess) {
            byte state = mess[0];
            Logger.INSTANCE.logI(Logger.Code.MCU_SCREEN, state+"");
            // Both known states also count as a CDC heartbeat; any other byte is logged but
            // changes nothing.
            if(state == OPEN){
                MachineState.getInstance().touchCDCCheckTime();
                MachineState.getInstance().setScreenClosed(false);
            }else if(state == CLOSE){
                MachineState.getInstance().touchCDCCheckTime();
                MachineState.getInstance().setScreenClosed(true);
            }
        }
    };

    @Override
    public void registSelf(Map<Byte, MessageConsumer> parttens) {
        // The same byte serves as prefix and as state, so read consumes only that one byte.
        parttens.put(OPEN, this);
        parttens.put(CLOSE, this);
    }

    @Override
    public void read(LinkedList<Byte> data) {
        final byte state = data.removeFirst();
        callback.treatMessAsync(state);
    }

    @Override
    public int getDataLen() {
        return 1;
    }
}
