/*
 * Decodes the two-byte charging message that starts with 0x9a and writes its state byte to the
 * shared MachineState on a worker thread. The state byte either flags charging on or off or
 * carries a battery level from 0 to 100.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import android.util.Log;

import com.zalvetia.vcammini.system.MachineState;

import java.util.LinkedList;
import java.util.Map;

class ChargingConsumer implements MessageConsumer {
    private static boolean DEBUG = false;
    /**
     * Compared with a sign-extended byte, so 0xFFFFFFFF matches state byte 0xFF (-1), and
     * NOT_CHARGING matches 0xFE (-2).
     */
    private static int CHARGING = 0xFFFFFFFF;
    private static int NOT_CHARGING = 0xFFFFFFFE;
    private MachineState mms = MachineState.getInstance();

    @Override
    public void registSelf(Map<Byte, MessageConsumer> parttens) {
        parttens.put((byte) 0x9a, this);
    }

    @Override
    public void read(LinkedList<Byte> data) {
        byte pref = data.removeFirst();

        if (pref == (byte) 0x9a) {
            byte state = data.removeFirst();
            callback.treatMessAsync(state);
        }
    }

    private MessageCallback callback = new MessageCallback(3) {

        @Override
        public void treatMess(byte... mess) {
            if (mess[0] == CHARGING) {
                mms.setInCharge(true);
                return;
            } else if (mess[0] == NOT_CHARGING) {
                mms.setInCharge(false);
                return;
            } else if (mess[0] >= 0 && mess[0] <= 100) {
                byte level = mess[0];
                // Passes both a fraction and the raw byte, e.g. state 57 gives 0.57 and 57.
                mms.setBatteryPercentage(((double) level) / 100f, level);
                return;
            } else {
                Log.e("Battery", "Invalid Charging: " + mess[0]);
                return;
            }
        }
    };

    @Override
    public int getDataLen() {
        return 2;
    }
}
