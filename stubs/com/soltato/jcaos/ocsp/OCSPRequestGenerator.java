// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.ocsp;

import java.security.MessageDigest;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.standin.Standin;

/**
 * Builds an OCSP request with a nonce. The CertID is made from the certificate alone: the SHA-1 of its
 * issuer name and, as the issuer key hash, its authority key identifier (the SHA-1 of the issuer key).
 */
public class OCSPRequestGenerator {
	private OCSPReqBuilder builder = new OCSPReqBuilder();

	public void addRequestCert(X509Certificate cert) throws Exception {
		X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(holder.getExtensions());
		if (aki == null || aki.getKeyIdentifier() == null) throw new Exception("no authority key identifier");
		byte[] nameHash = MessageDigest.getInstance("SHA-1").digest(holder.getIssuer().getEncoded());
		builder.addRequest(new CertificateID(new org.bouncycastle.asn1.ocsp.CertID(
				new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
				new DEROctetString(nameHash), new DEROctetString(aki.getKeyIdentifier()),
				new org.bouncycastle.asn1.ASN1Integer(holder.getSerialNumber()))));
	}

	public OCSPRequest generate() throws Exception {
		byte[] nonce = Standin.random(16);
		builder.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(nonce).getEncoded())));
		return new OCSPRequest(builder.build());
	}
}
