// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/**
 * The status of one certificate: 0 good, 1 revoked, 2 unknown.
 */
public class CertStatus {
	private org.bouncycastle.cert.ocsp.CertificateStatus status;

	CertStatus(org.bouncycastle.cert.ocsp.CertificateStatus status) {
		this.status = status;
	}

	public int getStatus() {
		if (status instanceof RevokedStatus) return 1;
		if (status instanceof UnknownStatus) return 2;
		return 0;
	}

	/**
	 * The revocation details, or null when not revoked.
	 */
	public RevokedInfo getRevokedInfo() {
		return status instanceof RevokedStatus ? new RevokedInfo((RevokedStatus) status) : null;
	}
}
