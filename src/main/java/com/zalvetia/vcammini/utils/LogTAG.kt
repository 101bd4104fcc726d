/*
 * Defines three constants, BOOT, USB and MCU, with ordinals in declaration order.
 */
package com.zalvetia.vcammini.utils

enum class LogTAG {
    BOOT,
    USB,
    MCU,
}
