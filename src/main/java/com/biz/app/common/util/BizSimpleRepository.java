package com.biz.app.common.util;

/**
 * Holds values of the running request for later readers on the same thread: the client IP.
 */
public class BizSimpleRepository {
	private static ThreadLocal remoteAddress = new ThreadLocal();

	/**
	 * Registers the request IP.
	 */
	public static void registerRemoteAddress(String ip) {
		remoteAddress.set(ip);
	}

	/**
	 * The IP registered on this thread, or null.
	 */
	public static String getRemoteAddress() {
		return (String) remoteAddress.get();
	}
}
