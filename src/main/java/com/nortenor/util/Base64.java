package com.nortenor.util;

/**
 * Standard Base64 (RFC 4648, '=' padding, no line breaks); decoding skips white space.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
