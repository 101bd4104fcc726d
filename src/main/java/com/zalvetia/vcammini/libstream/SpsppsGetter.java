/*
 * Supplies the SPS/PPS block placed before key frames, or null when unavailable.
 */
package com.zalvetia.vcammini.libstream;

public interface SpsppsGetter {

    byte[] getSPSPPS();

}
