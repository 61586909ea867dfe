// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.pkcs;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * An unencrypted PKCS#8 PrivateKeyInfo holding an RSA key.
 */
public class PKCS8PrivateKeyInfo {
	private byte[] encoded;

	PKCS8PrivateKeyInfo(byte[] encoded) {
		this.encoded = encoded;
	}

	public static PKCS8PrivateKeyInfo getInstance(byte[] der) throws IOException {
		return new PKCS8PrivateKeyInfo(PrivateKeyInfo.getInstance(der).getEncoded());
	}

	public PrivateKey getPrivateKey() {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
