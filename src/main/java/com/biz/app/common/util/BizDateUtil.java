/*
 * Formats the current time with a new SimpleDateFormat on each call; the default pattern gives
 * fourteen digits, year down to second.
 */
package com.biz.app.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current date and time as text.
 */
public class BizDateUtil {
	public static final String DEFAULT_PATTERN = "yyyyMMddHHmmss";

	private BizDateUtil() {
	}

	public static String getCurrentDate() {
		return getCurrentDate(DEFAULT_PATTERN);
	}

	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
