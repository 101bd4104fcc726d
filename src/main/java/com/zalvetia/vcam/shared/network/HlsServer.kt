/*
 * Declares an HLS server type with a start method that takes no arguments.
 */
package com.zalvetia.vcam.shared.network

class HlsServer {
    fun start() {

    }
}
