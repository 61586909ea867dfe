// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import java.io.IOException;
import java.util.Properties;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

import com.nortenor.config.SSOConfig;
import com.soltato.standin.CertCheck;

/**
 * An OCSP response.
 */
public class OCSPResponse {
	private OCSPResp resp;

	public OCSPResponse(byte[] encoded) throws IOException {
		this.resp = new OCSPResp(encoded);
	}

	/**
	 * Checks that the basic response is signed by the trusted CA (<code>ca.cert.path</code> of the home's
	 * <code>DSToolkitV30.conf</code>, which the JCAOS back end reads too) or by a responder certificate that
	 * the CA issued; throws on failure or when there is no basic response.
	 */
	public void verify() throws Exception {
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		if (basic == null) throw new Exception("no signed OCSP response");
		Properties conf = CertCheck.load(SSOConfig.getInstance().getHomeDir("DSToolkitV30.conf"));
		if (!CertCheck.signedBy(basic, CertCheck.anchor(conf, null)))
			throw new Exception("OCSP response is not signed by the trusted CA or a responder it issued");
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
