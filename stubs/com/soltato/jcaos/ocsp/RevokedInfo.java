// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * When and why a certificate was revoked.
 */
public class RevokedInfo {
	private RevokedStatus status;

	RevokedInfo(RevokedStatus status) {
		this.status = status;
	}

	public Date getRevocationTime() {
		return status.getRevocationTime();
	}

	/**
	 * The CRL reason code, or -1 when none is given.
	 */
	public int getRevocationReason() {
		return status.hasRevocationReason() ? status.getRevocationReason() : -1;
	}
}
