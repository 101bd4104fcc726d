/*
 * Represents SIP protocol versions with Netty's HttpVersion. valueOf returns the shared SIP_2_0
 * constant for "SIP/2.0" text and parses any other text into a new instance.
 */
package com.zalvetia.vcam.shared.network.stream.sip;

import io.netty.handler.codec.http.HttpVersion;

public final class SipVersions {
    /**
     * SIP/2.0
     */
    public static final HttpVersion SIP_2_0 = new HttpVersion("SIP", 2, 0, true);

    /**
     * Returns an existing or new {@link HttpVersion} instance which matches to
     * the specified protocol version string. If the specified {@code text} is
     * equal to {@code "SIP/2.0"}, {@link #SIP_2_0} will be returned.
     * Otherwise, a new {@link HttpVersion} instance will be returned.
     */
    public static HttpVersion valueOf(String text) {
        // Null input fails immediately, before the trim below would throw on it.
        if (text == null) {
            throw new NullPointerException("text");
        }

        // Trimming and upper-casing let inputs such as " sip/2.0 " match the constant.
        text = text.trim();

        text = text.toUpperCase();
        if ("SIP/2.0".equals(text)) {
            return SIP_2_0;
        }

        // Netty parses the text as PROTOCOL/MAJOR.MINOR and rejects text that doesn't fit that
        // form. The true argument makes keep-alive the default for the new version.
        return new HttpVersion(text, true);
    }

    private SipVersions() { }
}
