package com.nortenor.util;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte array helpers: split and join, hex, ints and random numbers.
 */
public class ByteUtil {

	private static final SecureRandom random = new SecureRandom();

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Fills a from the head of src and b from the bytes after it.
	 */
	public static void splitBytes(byte[] src, byte[] a, byte[] b) {
		System.arraycopy(src, 0, a, 0, a.length);
		System.arraycopy(src, a.length, b, 0, Math.min(b.length, src.length - a.length));
	}

	/**
	 * a followed by b.
	 */
	public static byte[] concatBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Upper case hex, two digits a byte.
	 */
	public static String toHexString(byte[] src) {
		StringBuffer sb = new StringBuffer(src.length * 2);
		for (int i = 0; i < src.length; i++) {
			sb.append(HEX[(src[i] >> 4) & 0x0f]).append(HEX[src[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Reads hex of either case back into bytes.
	 */
	public static byte[] toBytes(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * Writes value big-endian into 4 bytes of dst from offset.
	 */
	public static void intToBytes(byte[] dst, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			dst[offset + i] = (byte) (value >>> (24 - i * 8));
		}
	}

	public static int getRandomNumber() {
		return random.nextInt();
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
