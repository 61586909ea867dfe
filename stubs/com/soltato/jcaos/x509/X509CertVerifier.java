// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.x509;

import java.util.ArrayList;
import java.util.Properties;

import com.soltato.standin.CertCheck;

/**
 * Validates a certificate against the first trusted anchor and the CRL files that the toolkit conf file
 * names (<code>crl.path</code>), through the shared CertCheck. The range, revocation method and certificate
 * type are not used.
 */
public class X509CertVerifier {
	private Properties conf;
	private ArrayList anchors = new ArrayList();

	public X509CertVerifier(Properties conf, String dir) {
		this.conf = conf;
	}

	public void setTrustedAnchors(ArrayList anchors) {
		this.anchors = anchors;
	}

	public void setVerifyRange(int verifyRange) {
	}

	public void setRevocationCheckMethod(int revocationCheckMethod) {
	}

	public void setCertType(String certType) {
	}

	/**
	 * Throws when the certificate does not chain to the anchor, is out of date or is revoked, or when no
	 * CRL of its issuer is found.
	 */
	public void verify(X509Certificate cert) throws Exception {
		CertCheck.validate(conf, 2, anchors.isEmpty() ? null : (X509Certificate) anchors.get(0), cert);
	}
}
