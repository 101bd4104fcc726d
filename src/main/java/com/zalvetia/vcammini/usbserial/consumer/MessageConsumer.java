/*
 * Contract for each serial message handler: claim prefixes, consume bytes, report length.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import java.util.LinkedList;
import java.util.Map;

public interface MessageConsumer {
    void registSelf(Map<Byte, MessageConsumer> parttens);
    void read(LinkedList<Byte> data);
    int getDataLen();
}
