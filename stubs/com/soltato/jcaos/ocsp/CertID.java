// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import org.bouncycastle.cert.ocsp.CertificateID;

/**
 * An OCSP CertID, equal by value.
 */
public class CertID {
	private CertificateID id;

	CertID(CertificateID id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		return o instanceof CertID && id.equals(((CertID) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}
}
