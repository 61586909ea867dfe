// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import org.bouncycastle.cert.ocsp.Req;

/**
 * One certificate of an OCSP request.
 */
public class Request {
	private Req req;

	Request(Req req) {
		this.req = req;
	}

	public CertID getReqCert() {
		return new CertID(req.getCertID());
	}
}
