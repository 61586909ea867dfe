// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ivs;


import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.standin.Standin;

/**
 * Builds an IVS request of the stand-in protocol:
 * SEQUENCE { nonce OCTET STRING, target Certificate, requester Certificate }.
 */
public class IVSReqMsgGenerator {
	private X509Certificate requester;
	private byte[] nonce;

	public IVSReqMsgGenerator(X509Certificate requester) {
		this.requester = requester;
	}

	public byte[] generate(X509Certificate target) throws Exception {
		nonce = Standin.random(16);
		return new DERSequence(new ASN1Encodable[] { new DEROctetString(nonce),
				ASN1Primitive.fromByteArray(target.getEncoded()),
				ASN1Primitive.fromByteArray(requester.getEncoded()) }).getEncoded();
	}

	public byte[] getNonce() {
		return nonce;
	}
}
