// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The signed body of a successful OCSP response.
 */
public class BasicOCSPResponse {
	private BasicOCSPResp resp;

	BasicOCSPResponse(BasicOCSPResp resp) {
		this.resp = resp;
	}

	/**
	 * The nonce extension's value, or null.
	 */
	public byte[] getNonce() {
		Extension nonce = resp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		return nonce == null ? null : ASN1OctetString.getInstance(nonce.getParsedValue()).getOctets();
	}

	public ArrayList getResponses() {
		SingleResp[] list = resp.getResponses();
		ArrayList result = new ArrayList();
		for (int i = 0; i < list.length; i++) result.add(new SingleResponse(list[i]));
		return result;
	}
}
