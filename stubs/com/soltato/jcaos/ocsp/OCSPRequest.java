// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import java.io.IOException;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;

/**
 * An OCSP request.
 */
public class OCSPRequest {
	private OCSPReq req;

	OCSPRequest(OCSPReq req) {
		this.req = req;
	}

	/**
	 * The nonce extension's value, or null.
	 */
	public byte[] getNonce() {
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		return nonce == null ? null : ASN1OctetString.getInstance(nonce.getParsedValue()).getOctets();
	}

	public ArrayList getRequestList() {
		Req[] list = req.getRequestList();
		ArrayList result = new ArrayList();
		for (int i = 0; i < list.length; i++) result.add(new Request(list[i]));
		return result;
	}

	public byte[] getEncoded() throws IOException {
		return req.getEncoded();
	}
}
