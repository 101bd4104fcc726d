/*
 * Value sets for device settings the control protocol carries by name: the distance unit, the
 * reel type and the storage type.
 */
package com.zalvetia.vcam.shared

class KeyChanged {
    enum class DistanceUnit { METER, FEET }
    enum class ReelType { FT70, FT100 }
    enum class StorageType { HDD, USB }
}
