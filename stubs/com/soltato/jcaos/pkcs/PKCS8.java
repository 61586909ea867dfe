// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.pkcs;

import java.io.StringReader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Decrypts a password-protected PKCS#8 key (EncryptedPrivateKeyInfo, PBES2; DER or PEM).
 */
public class PKCS8 {
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private String password;

	public PKCS8(String password) {
		this.password = password;
	}

	public PKCS8PrivateKeyInfo decrypt(byte[] encrypted) throws Exception {
		PKCS8EncryptedPrivateKeyInfo info;
		String text = new String(encrypted, "ISO-8859-1");
		if (text.startsWith("-----BEGIN")) {
			info = (PKCS8EncryptedPrivateKeyInfo) new PEMParser(new StringReader(text)).readObject();
		} else {
			info = new PKCS8EncryptedPrivateKeyInfo(encrypted);
		}
		return new PKCS8PrivateKeyInfo(info.decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password.toCharArray())).getEncoded());
	}
}
