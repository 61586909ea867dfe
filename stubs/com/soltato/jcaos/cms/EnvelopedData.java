// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.cms;

import java.io.IOException;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;

/**
 * A parsed CMS EnvelopedData.
 */
public class EnvelopedData {
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private CMSEnvelopedData cms;

	EnvelopedData(CMSEnvelopedData cms) {
		this.cms = cms;
	}

	public static EnvelopedData getInstance(byte[] der) throws Exception {
		return new EnvelopedData(new CMSEnvelopedData(der));
	}

	/**
	 * The content, for the recipient with that certificate and key.
	 */
	public byte[] decrypt(X509Certificate cert, PKCS8PrivateKeyInfo key) throws Exception {
		RecipientInformation recipient = cms.getRecipientInfos().get(new JceKeyTransRecipientId(cert.getJceCert()));
		if (recipient == null) throw new Exception("not a recipient");
		return recipient.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(BC));
	}

	public byte[] getEncoded() throws IOException {
		return cms.getEncoded();
	}
}
