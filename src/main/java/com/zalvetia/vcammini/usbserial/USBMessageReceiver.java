/*
 * Collects bytes from the USB link in a buffer and hands them out by leading byte. Each leading
 * byte selects a MessageConsumer registered through ComsumerReg. Unknown bytes are dropped one at
 * a time. A consumer is called only once the buffer holds at least its declared data length, so a
 * partial message waits for the next chunk.
 */
package com.zalvetia.vcammini.usbserial;

import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.usbserial.consumer.ComsumerReg;
import com.zalvetia.vcammini.usbserial.consumer.MessageConsumer;
import com.zalvetia.vcammini.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class USBMessageReceiver {
    private LinkedList<Byte> mess = new LinkedList<Byte>();
    private Map<Byte, MessageConsumer> parttens = new HashMap<Byte, MessageConsumer>();
    private MachineState mMachineState = MachineState.getInstance();
    
    
    static final boolean DEBUG = false;

    public USBMessageReceiver() {
        ComsumerReg.regist(parttens);
    }

    public void dataArrive(byte[] data) {
        try {
            synchronized (mess) {
                // Buffer access is synchronized because data can arrive from the I/O thread while
                // earlier bytes are still being parsed.
                if (data != null) for (int i = 0; i < data.length; i++) mess.add(data[i]);
                while (mess.size() > 0) {
                    byte cmd = mess.get(0);
                    MessageConsumer consumer = parttens.get(cmd);
                    if (consumer == null) {
                        byte r = mess.removeFirst();
                        Utils.e("No usb cdc consumer found for: " + r);
                        continue;
                    }
                    // Stops without removing anything, so the incomplete message stays buffered
                    // until more data arrives.
                    if (consumer.getDataLen() > mess.size()) break;
                    consumer.read(mess);
                }
            }
        } catch (Exception e) {
            Utils.e(e);
        }
    }
    
    public static final int CHARGING_STATE = 1;
    public static final int NOT_CHARGING_STATE = 2;
    
}
