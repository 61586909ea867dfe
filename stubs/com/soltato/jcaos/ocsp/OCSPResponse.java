// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * An OCSP response.
 */
public class OCSPResponse {
	private OCSPResp resp;

	public OCSPResponse(byte[] encoded) throws IOException {
		this.resp = new OCSPResp(encoded);
	}

	/**
	 * Checks the signature of the basic response with the responder certificate it carries; throws on
	 * failure or when there is no basic response.
	 */
	public void verify() throws Exception {
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		if (basic == null || basic.getCerts().length == 0) throw new Exception("no signed OCSP response");
		X509CertificateHolder signer = basic.getCerts()[0];
		if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer)))
			throw new Exception("OCSP response signature does not verify");
	}

	/**
	 * 0 when successful.
	 */
	public int getResponseStatus() {
		return resp.getStatus();
	}

	public BasicOCSPResponse getResponse() throws Exception {
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		return basic == null ? null : new BasicOCSPResponse(basic);
	}
}
