// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ivs;

import java.security.MessageDigest;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERBitString;

import com.soltato.jcaos.x509.X509Certificate;

/**
 * An IVS answer of the stand-in protocol: SEQUENCE { tbs SEQUENCE { nonce, status, description },
 * sigAlg, signature } signed by the IVS server.
 */
public class IVSResMsg {
	private byte[] encoded;
	private String description;

	public IVSResMsg(byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * Checks the server's signature and the nonce; returns the status (0 valid).
	 */
	public int process(byte[] nonce, X509Certificate serverCert) throws Exception {
		ASN1Sequence res = ASN1Sequence.getInstance(encoded);
		ASN1Sequence tbs = ASN1Sequence.getInstance(res.getObjectAt(0));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(serverCert.getPublicKey());
		sig.update(tbs.getEncoded());
		if (!sig.verify(DERBitString.getInstance(res.getObjectAt(2)).getOctets()))
			throw new Exception("IVS answer signature does not verify");
		if (!MessageDigest.isEqual(nonce, ASN1OctetString.getInstance(tbs.getObjectAt(0)).getOctets()))
			throw new Exception("IVS answer nonce differs");
		description = ASN1UTF8String.getInstance(tbs.getObjectAt(2)).getString();
		return ASN1Integer.getInstance(tbs.getObjectAt(1)).intValueExact();
	}

	public String getDescreption() {
		return description;
	}
}
