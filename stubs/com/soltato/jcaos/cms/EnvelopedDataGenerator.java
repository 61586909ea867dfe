// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.cms;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soltato.jcaos.x509.X509Certificate;

/**
 * Makes a CMS EnvelopedData: the content under SEED-CBC, the key sent to each recipient with RSA.
 */
public class EnvelopedDataGenerator {
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
	private byte[] content;

	/**
	 * @param contentAlg SEED, the only content algorithm of the stand-in
	 */
	public EnvelopedDataGenerator(String contentAlg) {
		if (!"SEED".equalsIgnoreCase(contentAlg))
			throw new IllegalArgumentException("unsupported content algorithm: " + contentAlg);
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void addRecipient(X509Certificate cert) throws Exception {
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert.getJceCert()).setProvider(BC));
	}

	public EnvelopedData generate() throws Exception {
		return new EnvelopedData(gen.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(BC).build()));
	}
}
