// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.pkcs;

import com.soltato.standin.Standin;

/**
 * Decrypts a password-protected PKCS#8 key (EncryptedPrivateKeyInfo, PBES2; DER or PEM).
 */
public class PKCS8 {
	private String password;

	public PKCS8(String password) {
		this.password = password;
	}

	public PKCS8PrivateKeyInfo decrypt(byte[] encrypted) throws Exception {
		return new PKCS8PrivateKeyInfo(Standin.decryptKey(encrypted, password).getEncoded());
	}
}
