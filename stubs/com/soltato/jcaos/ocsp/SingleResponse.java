// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The answer for one certificate.
 */
public class SingleResponse {
	private SingleResp resp;

	SingleResponse(SingleResp resp) {
		this.resp = resp;
	}

	public CertID getCertID() {
		return new CertID(resp.getCertID());
	}

	public CertStatus getCertStat() {
		return new CertStatus(resp.getCertStatus());
	}
}
