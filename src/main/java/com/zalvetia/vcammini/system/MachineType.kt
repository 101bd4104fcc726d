/*
 * Lists the two machine variants.
 */
package com.zalvetia.vcammini.system

enum class MachineType {
    RK816,
    RKAXP
}
