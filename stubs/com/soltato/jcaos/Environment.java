// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos;

/**
 * Toolkit environment: records the licence folder and checks nothing.
 */
public class Environment {
	private static String licensePath = null;

	public static void setLicensePath(String dir) {
		licensePath = dir;
	}
}
