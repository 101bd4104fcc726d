/*
 * Turns two-byte key messages into injected Android key events. Each key has two prefix bytes
 * mapped to one key code, and registSelf claims every prefix for this consumer. read queues the
 * key byte and a time byte. On a worker thread, the callback drops input while the shutdown
 * counter is shown, drops unknown bytes and drops long presses for keys not marked for them. It
 * then injects a down-up pair and logs it.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import android.app.Instrumentation;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import com.zalvetia.vcammini.system.Logger;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class KeyPressConsumer implements MessageConsumer {
    /**
     * The two prefixes of a key differ by 0x43, e.g. 0x1C and 0x5F both give KEYCODE_NUMPAD_5.
     * Keys are boxed Byte, so a lookup must pass a byte, not an int.
     */
    private static final Map<Byte, Integer> mKeyMap = new HashMap<Byte, Integer>();
    /**
     * Key codes marked true also react to a message with a non-zero time byte; a code missing here
     * reads as false.
     */
    private static final SparseBooleanArray mLongPressNeed = new SparseBooleanArray();
    static {
        mKeyMap.put((byte)0x1C, KeyEvent.KEYCODE_NUMPAD_5);
        mKeyMap.put((byte)0x5F, KeyEvent.KEYCODE_NUMPAD_5);
        mLongPressNeed.put(KeyEvent.KEYCODE_NUMPAD_5, false);

        mKeyMap.put((byte)0x21, KeyEvent.KEYCODE_DPAD_RIGHT);
        mKeyMap.put((byte)0x64, KeyEvent.KEYCODE_DPAD_RIGHT);
        mLongPressNeed.put(KeyEvent.KEYCODE_DPAD_RIGHT, true);

        mKeyMap.put((byte)0x1B, KeyEvent.KEYCODE_DPAD_LEFT);
        mKeyMap.put((byte)0x5E, KeyEvent.KEYCODE_DPAD_LEFT);
        mLongPressNeed.put(KeyEvent.KEYCODE_DPAD_LEFT, true);

        mKeyMap.put((byte)0x22, KeyEvent.KEYCODE_DPAD_DOWN);
        mKeyMap.put((byte)0x65, KeyEvent.KEYCODE_DPAD_DOWN);
        mLongPressNeed.put(KeyEvent.KEYCODE_DPAD_DOWN, true);

        mKeyMap.put((byte)0x1A, KeyEvent.KEYCODE_DPAD_UP);
        mKeyMap.put((byte)0x5D, KeyEvent.KEYCODE_DPAD_UP);
        mLongPressNeed.put(KeyEvent.KEYCODE_DPAD_UP, true);

        mKeyMap.put((byte)0x23, KeyEvent.KEYCODE_F8);
        mKeyMap.put((byte)0x66, KeyEvent.KEYCODE_F8);
        mLongPressNeed.put(KeyEvent.KEYCODE_F8, false);

        mKeyMap.put((byte)0x19, KeyEvent.KEYCODE_F7);
        mKeyMap.put((byte)0x5C, KeyEvent.KEYCODE_F7);
        mLongPressNeed.put(KeyEvent.KEYCODE_F7, false);

        mKeyMap.put((byte)0x14, KeyEvent.KEYCODE_F6);
        mKeyMap.put((byte)0x57, KeyEvent.KEYCODE_F6);
        mLongPressNeed.put(KeyEvent.KEYCODE_F6, false);

        mKeyMap.put((byte)0x12, KeyEvent.KEYCODE_F9);
        mKeyMap.put((byte)0x55, KeyEvent.KEYCODE_F9);
        mLongPressNeed.put(KeyEvent.KEYCODE_F9, false);

        mKeyMap.put((byte)0x11, KeyEvent.KEYCODE_F10);
        mKeyMap.put((byte)0x54, KeyEvent.KEYCODE_F10);
        mLongPressNeed.put(KeyEvent.KEYCODE_F10, false);

        mKeyMap.put((byte)0x13, KeyEvent.KEYCODE_F12); //0x13
        mKeyMap.put((byte)0x56, KeyEvent.KEYCODE_F12); //0x56
        mLongPressNeed.put(KeyEvent.KEYCODE_F12, false);

        mKeyMap.put((byte)0x03, KeyEvent.KEYCODE_F1);
        mKeyMap.put((byte)0x46, KeyEvent.KEYCODE_F1);
        mLongPressNeed.put(KeyEvent.KEYCODE_F1, true);

        mKeyMap.put((byte)0x04, KeyEvent.KEYCODE_F2);
        mKeyMap.put((byte)0x47, KeyEvent.KEYCODE_F2);
        mLongPressNeed.put(KeyEvent.KEYCODE_F2, true);

        mKeyMap.put((byte)0x09, KeyEvent.KEYCODE_F3);
        mKeyMap.put((byte)0x4C, KeyEvent.KEYCODE_F3);
        mLongPressNeed.put(KeyEvent.KEYCODE_F3, true);

        mKeyMap.put((byte)0x0A, KeyEvent.KEYCODE_F4);
        mKeyMap.put((byte)0x4D, KeyEvent.KEYCODE_F4);
        mLongPressNeed.put(KeyEvent.KEYCODE_F4, true);

        mKeyMap.put((byte)0x0B, KeyEvent.KEYCODE_F5);
        mKeyMap.put((byte)0x4E, KeyEvent.KEYCODE_F5);
        mLongPressNeed.put(KeyEvent.KEYCODE_F5, true);

        mKeyMap.put((byte)0x01, KeyEvent.KEYCODE_BREAK);
        mKeyMap.put((byte)0x44, KeyEvent.KEYCODE_BREAK);
        mLongPressNeed.put(KeyEvent.KEYCODE_BREAK, false);

        mKeyMap.put((byte)0x02, KeyEvent.KEYCODE_INSERT);
        mKeyMap.put((byte)0x45, KeyEvent.KEYCODE_INSERT);
        mLongPressNeed.put(KeyEvent.KEYCODE_INSERT, false);

    }
    private Instrumentation mInst = new Instrumentation();

    @Override
    public void registSelf(Map<Byte, MessageConsumer> parttens) {
        // Iterates the static map, so every instance claims the same 36 prefix bytes.
        for(byte pref:mKeyMap.keySet()){
            parttens.put(pref, this);
        }
    }

    @Override
    public void read(LinkedList<Byte> data) {
        // The key prefix comes first, then the time byte. Both must be present or removeFirst
        // throws.
        final byte d = data.removeFirst();
        final byte time  = data.removeFirst();
        callback.treatMessAsync(d, time);
    }

    /**
     * Queue of two: with both worker threads busy and two presses waiting, further presses are
     * silently dropped.
     */
    private MessageCallback callback = new MessageCallback(2) {

        @Override
        public void treatMess(byte... mess) {
            // Checked when the task runs, so a press queued before the shutdown counter appears is
            // still dropped if the counter shows by then.
            MachineState ms =  MachineState.getInstance();
            //do not eat key if need to shutdown.
            if(ms.getShowShutdownCounter())return;

            Integer key = mKeyMap.get(mess[0]);
            if(key == null){
                Utils.e("Invalid usb cdc key press data:" + mess[0]+" with time:"+mess[1]);
                return;
            }
            //non-zero time means a long press
            if(mess[1] != (byte)0){
                //ignore if the key do not need long press
                if(!mLongPressNeed.get(key)){
                    // A long press of a key marked false sends nothing at all, not even a short
                    // press.
                    return;
                }
            }
	        try {
                // Injects a down and an up event for the key code. If this throws, the error is
                // only logged, and the keypress log line is skipped.
                mInst.sendKeyDownUpSync(key);
                Logger.INSTANCE.logI(Logger.Code.MCU_KEYPRESS, key+"");
            }
            catch (Exception e){
                Utils.e(e);
            }

        }
    };

    @Override
    public int getDataLen() {
        return 2;
    }

}
