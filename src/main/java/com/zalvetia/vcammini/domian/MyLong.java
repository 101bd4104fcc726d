/*
 * Formats a byte count as text with SI or binary units.
 */
package com.zalvetia.vcammini.domian;

public class MyLong {

    private long value;

    public MyLong(long value) {
        this.value = value;
    }

    public String humanReadableByteCount(boolean si) {
        int unit = si ? 1000 : 1024;
        if (value < unit) {
            return value + " B";
        }
        // For example, 1536 with si false gives exp 1, prefix K and "1.5 KB".
        int exp = (int) (Math.log(value) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", value / Math.pow(unit, exp), pre);
    }
}
