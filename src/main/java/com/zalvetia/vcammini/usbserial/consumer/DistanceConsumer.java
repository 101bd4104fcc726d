/*
 * Decodes the four-byte distance message (0x9c, whole part, 0x9d, fraction part) and stores a
 * corrected distance in MachineState from a worker thread. The marker bytes are passed along but
 * never checked.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.util.LinkedList;
import java.util.Map;

class DistanceConsumer implements MessageConsumer {

    private static final MachineState mms = MachineState.getInstance();

    @Override
    public void registSelf(Map<Byte, MessageConsumer> parttens) {
        parttens.put((byte) 0x9c, this);
    }

    @Override
    public void read(LinkedList<Byte> data) {
        final byte shouldbe9c = data.removeFirst();
        final byte whole = data.removeFirst();
        final byte shouldbe9d = data.removeFirst();
        final byte fraction = data.removeFirst();

        callback.treatMessAsync(shouldbe9c, whole, shouldbe9d, fraction);
    }

    private MessageCallback callback = new MessageCallback(10) {
        @Override
        public void treatMess(byte... mess) {
            try{

                byte whole = mess[1];
                byte fraction = mess[3];
                int prevDis = mms.getDistance();
                // A fraction byte below 10 is scaled by ten, so whole 3 with fraction 5 gives
                // 300 + 50 = 350, while fraction 34 gives 334. Bytes are signed, so values above
                // 0x7F arrive negative.
                int correctDis = fraction<10?fraction*10:fraction;
                int distance = whole * 100 + correctDis;
                // A reading of 500 or more that is over 2000 below the previous stored distance,
                // or 2000 or more above it, is reduced by 7150. With previous 0, a reading of 7200
                // is stored as 50.
                if(distance >= 500 && (distance < (prevDis - 2000) || distance>=(prevDis+2000))){
                    //distance jumped far from the previous one
                    mms.setDistance(distance-MAX_LEN, whole, fraction);
                }else{
                    //distance below 500, or close to the previous one
                    mms.setDistance(distance, whole, fraction);
                }

            }
            catch (Exception e){
                Utils.e(e);
            }
        }
    };

    private static final int MAX_LEN = 7150;
    @Override
    public int getDataLen() {
        return 4;
    }
}
