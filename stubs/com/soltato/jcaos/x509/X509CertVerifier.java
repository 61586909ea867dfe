// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.x509;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Validates a certificate against the trusted anchors and the CRL files that the toolkit conf file
 * names (<code>crl.path</code>, comma separated, read against <code>dir</code> when relative), with
 * the JDK PKIX validator.
 */
public class X509CertVerifier {
	private Properties conf;
	private String dir;
	private List anchors = new ArrayList();
	private int verifyRange;
	private int revocationCheckMethod;
	private String certType;

	public X509CertVerifier(Properties conf, String dir) {
		this.conf = conf;
		this.dir = dir;
	}

	public void setTrustedAnchors(ArrayList anchors) {
		this.anchors = anchors;
	}

	public void setVerifyRange(int verifyRange) {
		this.verifyRange = verifyRange;
	}

	public void setRevocationCheckMethod(int revocationCheckMethod) {
		this.revocationCheckMethod = revocationCheckMethod;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	/**
	 * Throws when the certificate does not chain to an anchor, is out of date or is revoked, or when no
	 * CRL of its issuer is found.
	 */
	public void verify(X509Certificate cert) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Set trust = new HashSet();
		for (int i = 0; i < anchors.size(); i++) {
			X509Certificate anchor = (X509Certificate) anchors.get(i);
			if (anchor != null)
				trust.add(new TrustAnchor((java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(anchor.getEncoded())), null));
		}
		if (trust.isEmpty()) throw new Exception("no trusted anchor");

		List crls = new ArrayList();
		String paths = conf.getProperty("crl.path", "");
		String[] files = paths.split(",");
		for (int i = 0; i < files.length; i++) {
			if (files[i].trim().length() == 0) continue;
			File file = new File(files[i].trim());
			if (!file.isAbsolute()) file = new File(dir, files[i].trim());
			crls.add(cf.generateCRL(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))));
		}

		PKIXParameters params = new PKIXParameters(trust);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
		params.setRevocationEnabled(true);
		java.security.cert.X509Certificate target = (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Collections.singletonList(target)), params);
	}
}
