// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos;

/**
 * Toolkit environment. The stand-in checks no licence.
 */
public class Environment {
	public static void setLicensePath(String dir) {
	}
}
