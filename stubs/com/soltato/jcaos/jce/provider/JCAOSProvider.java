// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.jce.provider;

import java.security.Provider;
import java.security.Security;

/**
 * JCE provider "JCAOS" with the services the project asks it for, mapped to BouncyCastle classes:
 * Cipher SEED (with its CBC mode and PKCS5 padding), RSA (padding as requested), KeyGenerator and
 * AlgorithmParameterGenerator SEED.
 */
public class JCAOSProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public JCAOSProvider() {
		super("JCAOS", "1.0", "JCAOS stand-in (BouncyCastle)");
		put("Cipher.SEED", "org.bouncycastle.jcajce.provider.symmetric.SEED$ECB");
		put("Cipher.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$NoPadding");
		put("KeyGenerator.SEED", "org.bouncycastle.jcajce.provider.symmetric.SEED$KeyGen");
		put("AlgorithmParameterGenerator.SEED", "org.bouncycastle.jcajce.provider.symmetric.SEED$AlgParamGen");
	}

	/**
	 * Adds the provider once; both flag values install it.
	 */
	public static synchronized void installProvider(boolean flag) {
		if (Security.getProvider("JCAOS") == null) {
			Security.addProvider(new JCAOSProvider());
		}
	}
}
