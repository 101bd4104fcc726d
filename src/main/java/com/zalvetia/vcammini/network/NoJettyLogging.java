/*
 * A Jetty logger that drops everything, so the web server writes no log of its own.
 */
package com.zalvetia.vcammini.network;

import org.eclipse.jetty.util.log.Logger;

/**
 * Every method is a no-op or returns a fixed value, so nothing passed to it is formatted, stored
 * or written anywhere.
 */
public class NoJettyLogging implements Logger {
    @Override public String getName() { return "no"; }
    @Override public void warn(String msg, Object... args) { }
    @Override public void warn(Throwable thrown) { }
    @Override public void warn(String msg, Throwable thrown) { }
    @Override public void info(String msg, Object... args) { }
    @Override public void info(Throwable thrown) { }
    @Override public void info(String msg, Throwable thrown) { }
    /**
     * Returning false lets callers that check it skip building debug messages, and setDebugEnabled
     * ignores its argument, so this stays false.
     */
    @Override public boolean isDebugEnabled() { return false; }
    @Override public void setDebugEnabled(boolean enabled) { }
    @Override public void debug(String msg, Object... args) { }
    @Override public void debug(String msg, long value) { }
    @Override public void debug(Throwable thrown) { }
    @Override public void debug(String msg, Throwable thrown) { }
    /**
     * Each name gets this same instance, so the loggers Jetty asks for by class are silent too and
     * no new objects are made.
     */
    @Override public Logger getLogger(String name) { return this; }
    @Override public void ignore(Throwable ignored) { }
}
