// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.protocol;

import java.io.IOException;

/**
 * Splits an LDAP URL <code>ldap://host[:port]/dn</code> (the DN may hold spaces).
 */
public class URLParser {
	private String host;
	private int port = 389;
	private String uri = "";

	public URLParser(String url) throws IOException {
		if (!url.toLowerCase().startsWith("ldap://")) throw new IOException("not an LDAP URL: " + url);
		String rest = url.substring(7);
		int slash = rest.indexOf('/');
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		if (slash >= 0) uri = rest.substring(slash + 1);
		int colon = hostPort.lastIndexOf(':');
		host = colon < 0 ? hostPort : hostPort.substring(0, colon);
		try {
			if (colon >= 0) port = Integer.parseInt(hostPort.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new IOException("bad port in " + url);
		}
	}

	public String getIP() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getURI() {
		return uri;
	}
}
