/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit;

/**
 * Toolkit start. The stand-in checks no licence.
 */
public class DSToolkit {
	public static void init(String path) {
	}
}
