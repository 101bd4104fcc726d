/*
 * Names TP2825 signal lock levels from fully locked down to absent, plus unknown.
 */
package com.zalvetia.vcammini.system

enum class Tp2825LockState { LOCKED, PARTIAL, WEAK, ABSENT, UNKNOWN }
