/*
 * Returns the remote peer's IP address text from a Netty channel as its device id; the remote
 * address must be an InetSocketAddress.
 */
package com.zalvetia.vcam.shared.network;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

public class NetUtils {

    public static String getDeviceId(ChannelHandlerContext ctx){
        InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
        return insocket.getAddress().getHostAddress();
    }

}
