/*
 * Declares MemoryTestHandler as a class with no members.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

class MemoryTestHandler
