// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.cms;

import java.security.PrivateKey;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.soltato.jcaos.x509.X509Certificate;

/**
 * Makes a CMS (PKCS#7) SignedData with the content inside and the signer certificate.
 * Signed attribute flag 0: a direct signature, no signed attributes; otherwise the default ones
 * (content type, signing time, digest).
 */
public class SignedDataGenerator {
	private int signedAttribute = 0;
	private byte[] content;

	public SignedDataGenerator(String type) {
	}

	public void setSignedAttribute(int signedAttribute) {
		this.signedAttribute = signedAttribute;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * @param hashAlg digest name, e.g. SHA1
	 */
	public SignedData generate(X509Certificate cert, PrivateKey key, String hashAlg) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setDirectSignature(signedAttribute == 0)
				.build(new JcaContentSignerBuilder(hashAlg + "withRSA").build(key), cert.getJceCert()));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert.getJceCert())));
		return new SignedData(gen.generate(new CMSProcessableByteArray(content), true));
	}
}
