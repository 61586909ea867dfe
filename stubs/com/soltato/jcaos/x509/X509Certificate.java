// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.x509;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.cert.X509CertificateHolder;

import com.soltato.standin.StandinCert;
import com.soltato.standin.StandinException;

/**
 * An X.509 certificate (DER or PEM), kept as the JDK certificate.
 */
public class X509Certificate extends StandinCert {
	public static X509Certificate getInstance(byte[] der) throws IOException {
		X509Certificate cert = new X509Certificate();
		try {
			cert.load(der);
		} catch (StandinException e) {
			throw new IOException(e.getMessage(), e);
		}
		return cert;
	}

	public byte[] getEncoded() throws IOException {
		return getCert();
	}

	public PublicKey getPublicKey() {
		return getJceCert().getPublicKey();
	}

	/**
	 * The AIA extension, or null when the certificate has none.
	 */
	public X509InformationAccess getAuthorityInformationAccess() throws IOException {
		AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(new X509CertificateHolder(getEncoded()).getExtensions());
		return aia == null ? null : new X509InformationAccess(aia);
	}

	/**
	 * KISA VID check: the VID in the certificate must be h(h(SEQUENCE { ssn, random })); throws on a mismatch.
	 */
	public void verifyVID(String ssn, byte[] random) throws Exception {
		checkVid(ssn, random);
	}
}
