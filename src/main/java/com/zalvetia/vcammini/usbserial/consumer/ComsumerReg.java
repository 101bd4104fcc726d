/*
 * Fills the prefix-to-consumer table with one instance of each consumer, and each consumer puts
 * its own prefix bytes into the map.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import java.util.Map;

public class ComsumerReg {
    public static void regist(Map<Byte, MessageConsumer> parttens){
        // Runs only on an empty map, so a second call leaves existing entries alone, and a map
        // that already holds any entry gets nothing added. If two consumers claimed the same byte,
        // the later put would win.
        if(parttens.isEmpty()){
            KeyPressConsumer keypressConsumer = new KeyPressConsumer();
            keypressConsumer.registSelf(parttens);

            DistanceConsumer distanceConsumer = new DistanceConsumer();
            distanceConsumer.registSelf(parttens);

            CheckConsumer checkConsumer = new CheckConsumer();
            checkConsumer.registSelf(parttens);

            ChargingConsumer chargingConsumer = new ChargingConsumer();
            chargingConsumer.registSelf(parttens);

            ScreenConsumer screenConsumer = new ScreenConsumer();
            screenConsumer.registSelf(parttens);

            VersionConsumer versionConsumer = new VersionConsumer();
            versionConsumer.registSelf(parttens);

            PowerIntConsumer powerIntConsumer = new PowerIntConsumer();
            powerIntConsumer.registSelf(parttens);
        }
    }
}
