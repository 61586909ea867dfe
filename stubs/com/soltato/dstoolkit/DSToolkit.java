/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit;

/**
 * Toolkit start. The stand-in checks no licence; it only records the path it is given.
 */
public class DSToolkit {
	private static String licensePath = null;

	public static void init(String path) {
		licensePath = path;
	}
}
