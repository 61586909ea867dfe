// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * An X.509 certificate (DER or PEM), kept as the JDK certificate.
 */
public class X509Certificate {
	private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

	private java.security.cert.X509Certificate cert;

	private X509Certificate(java.security.cert.X509Certificate cert) {
		this.cert = cert;
	}

	public static X509Certificate getInstance(byte[] der) throws IOException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return new X509Certificate((java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
		} catch (CertificateException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public byte[] getEncoded() throws IOException {
		try {
			return cert.getEncoded();
		} catch (CertificateException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public Object getSubjectDN() {
		return cert.getSubjectX500Principal().getName();
	}

	/**
	 * The AIA extension, or null when the certificate has none.
	 */
	public X509InformationAccess getAuthorityInformationAccess() throws IOException {
		AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(new X509CertificateHolder(getEncoded()).getExtensions());
		return aia == null ? null : new X509InformationAccess(aia);
	}

	/**
	 * Checks the identity number against the virtual ID (VID) of the subject alternative name:
	 * h(h(DER(SEQUENCE { idn PrintableString, randomNum BIT STRING }))) with the VID's hash.
	 */
	public void verifyVID(String ssn, byte[] random) throws Exception {
		GeneralNames names = GeneralNames.fromExtensions(new X509CertificateHolder(getEncoded()).getExtensions(), Extension.subjectAlternativeName);
		GeneralName[] list = names == null ? new GeneralName[0] : names.getNames();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getTagNo() != GeneralName.otherName) continue;
			OtherName other = OtherName.getInstance(list[i].getName());
			if (!IDENTIFY_DATA.equals(other.getTypeID())) continue;
			// IdentifyData { realName, userInfo SEQUENCE OF VID { hashAlg, virtualID } }
			ASN1Sequence identify = ASN1Sequence.getInstance(other.getValue());
			ASN1Sequence vid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(identify.getObjectAt(1)).getObjectAt(0));
			AlgorithmIdentifier hashAlg = AlgorithmIdentifier.getInstance(vid.getObjectAt(0));
			ASN1Encodable value = vid.getObjectAt(1);
			if (value instanceof ASN1TaggedObject) value = ((ASN1TaggedObject) value).getBaseObject();
			byte[] virtualId = ASN1OctetString.getInstance(value).getOctets();

			MessageDigest md = MessageDigest.getInstance(hashAlg.getAlgorithm().getId());
			byte[] content = new DERSequence(new ASN1Encodable[] {
					new DERPrintableString(ssn), new DERBitString(random) }).getEncoded();
			if (!MessageDigest.isEqual(virtualId, md.digest(md.digest(content))))
				throw new Exception("VID mismatch");
			return;
		}
		throw new Exception("no VID in the certificate");
	}
}
