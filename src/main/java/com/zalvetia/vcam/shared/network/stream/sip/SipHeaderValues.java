/*
 * Holds SIP header value constants as Netty AsciiStrings. CHARSET reuses Netty's HTTP constant
 * instead of creating a new one.
 */
package com.zalvetia.vcam.shared.network.stream.sip;

import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.util.AsciiString;

public final class SipHeaderValues {
    /**
     * {@code "append"}
     */
    public static final AsciiString APPEND = AsciiString.cached("append");

    /**
     * {@code "charset"}
     */
    public static final AsciiString CHARSET = HttpHeaderValues.CHARSET;

    /**
     * The private constructor prevents instantiation, because the class only holds constants.
     */
    private SipHeaderValues() { }
}
