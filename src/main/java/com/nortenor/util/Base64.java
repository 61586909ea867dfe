package com.nortenor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard Base64 (RFC 4648, '=' padding, no line breaks) over an Encoder; decoding skips white space.
 */
public class Base64 {

	private static final Encoder encoder = new Base64Encoder();

	public static byte[] encode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encoder.encode(data, 0, data.length, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public static byte[] decode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encoder.decode(data, 0, data.length, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static class Base64Encoder implements Encoder {

		public int encode(byte[] pData, int pos, int n, OutputStream ous) throws IOException {
			byte[] result = java.util.Base64.getEncoder().encode(java.util.Arrays.copyOfRange(pData, pos, pos + n));
			ous.write(result);
			return result.length;
		}

		public int decode(byte[] pData, int pos, int n, OutputStream ous) throws IOException {
			byte[] result = java.util.Base64.getMimeDecoder().decode(java.util.Arrays.copyOfRange(pData, pos, pos + n));
			ous.write(result);
			return result.length;
		}

		public int decode(String pStr, OutputStream ous) throws IOException {
			byte[] data = pStr.getBytes("US-ASCII");
			return decode(data, 0, data.length, ous);
		}
	}
}
