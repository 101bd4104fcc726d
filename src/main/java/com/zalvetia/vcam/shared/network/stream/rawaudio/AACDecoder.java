/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package com.zalvetia.vcam.shared.network.stream.rawaudio;

public class AACDecoder
{
}
