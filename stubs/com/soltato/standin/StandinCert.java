/*
 * Shared by the stand-ins for the JCAOS, DSToolkit and GPKI API crypto toolkits, which cannot be had.
 */
package com.soltato.standin;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * X.509 certificate from its DER (or PEM); the toolkits' certificate classes extend it.
 */
public class StandinCert {
	/** KISA subjectAltName otherName holding the real name and the VID */
	private static final String KISA_IDENTIFY_DATA = "1.2.410.200004.10.1.1";

	private X509Certificate cert;

	protected void load(byte[] der) throws StandinException {
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new StandinException(2001, e);
		}
	}

	public X509Certificate getJceCert() {
		return cert;
	}

	public byte[] getCert() {
		try {
			return cert.getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The subject DN in RFC 2253 form.
	 */
	public Object getSubjectDN() {
		return cert.getSubjectX500Principal().getName();
	}

	/**
	 * KISA VID check: the VID in the certificate must be h(h(SEQUENCE { ssn, random })).
	 */
	protected void checkVid(String ssn, byte[] random) throws StandinException {
		try {
			Collection<List<?>> names = cert.getSubjectAlternativeNames();
			if (names != null) {
				for (List<?> name : names) {
					if (((Integer) name.get(0)).intValue() != 0)
						continue;
					ASN1Sequence other = ASN1Sequence.getInstance(name.get(1));
					if (!KISA_IDENTIFY_DATA.equals(other.getObjectAt(0).toString()))
						continue;
					ASN1Sequence vid = findVid(ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject());
					if (vid == null)
						break;
					String hash = "SHA-1";
					if (vid.size() > 1)
						hash = new DefaultAlgorithmNameFinder().getAlgorithmName(AlgorithmIdentifier.getInstance(vid.getObjectAt(0)));
					MessageDigest md = MessageDigest.getInstance(hash);
					byte[] content = new DERSequence(new ASN1Encodable[] { new DERPrintableString(ssn), new DERBitString(random) }).getEncoded();
					byte[] expected = ASN1OctetString.getInstance(vid.getObjectAt(vid.size() - 1)).getOctets();
					if (Arrays.equals(md.digest(md.digest(content)), expected))
						return;
					throw new StandinException(2101, "VID does not match");
				}
			}
		} catch (StandinException e) {
			throw e;
		} catch (Exception e) {
			throw new StandinException(2101, e);
		}
		throw new StandinException(2101, "certificate has no VID");
	}

	/** the first sequence that ends with an OCTET STRING */
	private static ASN1Sequence findVid(ASN1Encodable obj) {
		ASN1Primitive p = obj.toASN1Primitive();
		if (p instanceof ASN1TaggedObject)
			return findVid(((ASN1TaggedObject) p).getBaseObject());
		if (!(p instanceof ASN1Sequence))
			return null;
		ASN1Sequence seq = (ASN1Sequence) p;
		if (seq.size() > 0 && seq.getObjectAt(seq.size() - 1) instanceof ASN1OctetString)
			return seq;
		for (int i = 0; i < seq.size(); i++) {
			ASN1Sequence found = findVid(seq.getObjectAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The first certificate policy OID, or null.
	 */
	protected Object policy() throws StandinException {
		byte[] ext = cert.getExtensionValue("2.5.29.32");
		if (ext == null)
			return null;
		try {
			CertificatePolicies policies = CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext));
			return policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
		} catch (Exception e) {
			throw new StandinException(2001, e);
		}
	}
}
