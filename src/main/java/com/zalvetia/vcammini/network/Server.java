/*
 * Common start, stop, release and running-check contract for the network servers.
 */
package com.zalvetia.vcammini.network;

public interface Server {

    public abstract void release();

    public abstract void start();

    public abstract void stop();

    public abstract boolean isStarted();
}
