/*
 * Resolves a Credential for a site named in the metadata: the entity's first certificate, taken
 * from its IdP or SP descriptor and wrapped as a BasicX509Credential. Credentials of other sites
 * are cached in a shared map under the class lock. The own site's credential is rebuilt on every
 * call and, when a key path is set, also carries the private key decrypted from a
 * password-protected PKCS#8 file.
 */
package com.nortenor.metadata;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;

import com.nortenor.config.SSOConfig;
import com.nortenor.exception.SSOException;
import com.nortenor.util.Base64;

/**
 * Credentials of the sites: the certificate of each entity from the metadata (cached); the own site's
 * also carries its private key (<code>certificate.server.keystore.path</code>, password
 * <code>certificate.server.password</code>), read on each call.
 */
public class CredentialRepository {
	private final static Logger log = Logger.getLogger(CredentialRepository.class);

	public static final String KEY_PATH = "certificate.server.keystore.path";
	public static final String KEY_PASSWORD = "certificate.server.password";

	/**
	 * Filled only for entities other than this site and guarded by the synchronized getCredential;
	 * nothing here removes entries.
	 */
	private static Map<String, Credential> credentials = new HashMap<String, Credential>();

	public static synchronized Credential getCredential(String entityName) throws SSOException {
		Credential credential = credentials.get(entityName);
		// The own site's entry is never cached, so it falls through and reads its key file each
		// time.
		if (credential != null && !entityName.equals(SSOConfig.getSiteName())) return credential;

		MetadataRepository metadata = MetadataRepository.getInstance();
		RoleDescriptor role = metadata.getIDPDescriptor();
		// A name that differs from the IdP's entityID is looked up as an SP, and that lookup
		// throws SSOException for an unknown name.
		if (!entityName.equals(((EntityDescriptor) role.getParent()).getEntityID())) {
			role = metadata.getSPDescriptor(entityName);
		}
		X509Certificate cert = null;
		try {
			// Takes the first certificate of the first KeyDescriptor; a missing descriptor or
			// certificate surfaces as an exception, which is wrapped with the entity name.
			cert = KeyInfoHelper.getCertificates(role.getKeyDescriptors().get(0).getKeyInfo()).get(0);
		} catch (Exception e) {
			throw new SSOException("no certificate for " + entityName, e);
		}
		BasicX509Credential x509 = (BasicX509Credential) createCredential(entityName, cert);

		if (entityName.equals(SSOConfig.getSiteName())) {
			SSOConfig config = SSOConfig.getInstance();
			String path = config.getHomeDirPath(KEY_PATH);
			// Without a key path, the own credential is returned with only its certificate.
			if (path != null) {
				PrivateKey key = getPrivateKey(path, config.getProperty(KEY_PASSWORD));
				if (key == null) throw new SSOException("cannot read the private key " + path);
				x509.setPrivateKey(key);
			}
			return x509;
		}
		credentials.put(entityName, x509);
		return x509;
	}

	/**
	 * Reads a password-protected PKCS#8 key (PEM or DER); null when it cannot be read.
	 */
	public static PrivateKey getPrivateKey(String path, String password) {
		try {
			// Registers the BouncyCastle provider once for the whole JVM, since the decryptor
			// below is built against it by name.
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			byte[] data = Files.readAllBytes(new File(path).toPath());
			String text = new String(data, "US-ASCII");
			// PEM text has its BEGIN and END lines removed by the regex and the rest
			// Base64-decoded; any other content is read as DER bytes.
			if (text.startsWith("-----BEGIN")) {
				data = Base64.decode(text.replaceAll("-----[A-Z ]+-----", "").getBytes("US-ASCII"));
			}
			PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(data);
			return new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
							.build(password.toCharArray())));
		} catch (Exception e) {
			// Every failure, including a wrong or absent password, ends here as null.
			log.error("cannot read the private key " + path, e);
			return null;
		}
	}

	public static Credential createCredential(String entityName, X509Certificate cert) {
		BasicX509Credential credential = new BasicX509Credential();
		credential.setEntityId(entityName);
		credential.setEntityCertificate(cert);
		return credential;
	}
}
