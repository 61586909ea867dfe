package com.soltato.crypto.api;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.exception.CryptoApiException;
import com.soltato.jcaos.server.IVSServer;
import com.soltato.jcaos.server.OCSPResponder;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * J16, JCAOS: verifyCert(byte[]) by IVS, CRL and OCSP against the stand-in servers and an LDAP server
 * holding the IVS signing certificate, all on 127.0.0.1; a CA, its CRL and certificates made here.
 */
public class JCAOSCertVerifyTest {
	private static final String IVS_DN = "cn=IVS1310386001,ou=GPKI,o=Government of Korea,c=KR";

	private static KeyPair caKeys, userKeys;
	private static X509Certificate good, revoked, unknown;
	private static IVSServer ivs;
	private static OCSPResponder ocsp;
	private static InMemoryDirectoryServer ldap;
	private static JCAOSCryptoApi api;

	private static X509Certificate cert(String subject, String issuer, long serial, PublicKey key, KeyPair issuerKeys,
			String ocspUrl) throws Exception {
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
		if (ocspUrl == null) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	private static File write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	@BeforeClass
	public static void servers() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		userKeys = kpg.generateKeyPair();
		KeyPair otherKeys = kpg.generateKeyPair();
		X509Certificate ca = cert("CN=Test CA,O=KINS,C=KR", "CN=Test CA,O=KINS,C=KR", 1, caKeys.getPublic(), caKeys, null);
		JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(ca, new Date());
		crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		crlBuilder.addCRLEntry(BigInteger.valueOf(3), new Date(), CRLReason.keyCompromise);
		X509CRL crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

		ocsp = new OCSPResponder(ca, crl, ca, caKeys.getPrivate());
		String url = "http://127.0.0.1:" + ocsp.start(0) + "/ocsp";
		good = cert("CN=good,O=KINS,C=KR", "CN=Test CA,O=KINS,C=KR", 2, userKeys.getPublic(), caKeys, url);
		revoked = cert("CN=revoked,O=KINS,C=KR", "CN=Test CA,O=KINS,C=KR", 3, userKeys.getPublic(), caKeys, url);
		unknown = cert("CN=unknown,O=KINS,C=KR", "CN=Other CA,O=KINS,C=KR", 2, userKeys.getPublic(), otherKeys, url);
		ivs = new IVSServer(ca, crl, caKeys.getPrivate());
		int ivsPort = ivs.start(0);

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Government of Korea,c=KR");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.startListening();
		ldap.add("dn: o=Government of Korea,c=KR", "objectClass: organization", "o: Government of Korea");
		ldap.add("dn: ou=GPKI,o=Government of Korea,c=KR", "objectClass: organizationalUnit", "ou: GPKI");
		ldap.add(new Entry(IVS_DN, new Attribute("objectClass", "device"), new Attribute("cn", "IVS1310386001"),
				new Attribute("signcertificate", ca.getEncoded())));

		File home = Files.createTempDirectory("jcaos-home").toFile();
		new File(home, "cfg").mkdir();
		Properties conf = new Properties();
		conf.setProperty("crl.path", write(new File(home, "ca.crl"), crl.getEncoded()).getAbsolutePath());
		conf.store(new FileOutputStream(new File(home, "DSToolkitV30.conf")), null);
		Properties props = new Properties();
		props.setProperty("certificates.type", "true");
		props.setProperty("certificates.verify.type", "IVS");
		props.setProperty("certificates.ivs.host", "127.0.0.1");
		props.setProperty("certificates.ivs.port", String.valueOf(ivsPort));
		props.setProperty("certificates.ivs.cert.url", "ldap://127.0.0.1:" + ldap.getListenPort() + "/" + IVS_DN);
		props.store(new FileOutputStream(new File(home, "cfg/dsserver.properties")), null);
		SSOConfig.getInstance().loadConfigure(new File(home, "cfg/dsserver.properties").getPath());

		api = new JCAOSCryptoApi();
		api.init(write(new File(home, "ca.der"), ca.getEncoded()).getPath(), "home/idp/cert/signCert.pem", "home/idp/cert/signPri.key", "changeit");
		api.init(SSOConfig.getInstance());
	}

	@AfterClass
	public static void stop() throws Exception {
		ivs.stop();
		ocsp.stop();
		ldap.shutDown(true);
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	/** J16: IVS, CRL and OCSP pass the good certificate and refuse the revoked and the unknown ones; a revoked signer is refused. */
	@Test
	public void verifiesCertificates() throws Exception {
		int[] methods = { CryptoStore.VERIFY_IVS, CryptoStore.VERIFY_CRL, CryptoStore.VERIFY_OCSP };
		for (int m = 0; m < methods.length; m++) {
			api.setVerifyCertMethod(new int[] { methods[m] });
			api.verifyCert(good.getEncoded());
			X509Certificate[] bad = { revoked, unknown };
			for (int i = 0; i < bad.length; i++) {
				try {
					api.verifyCert(bad[i].getEncoded());
					fail(methods[m] + " " + bad[i].getSubjectX500Principal() + " accepted");
				} catch (CryptoApiException e) {
				}
			}
		}
		// the signed-data login path under OCSP
		PrivateKey key = userKeys.getPrivate();
		byte[] data = "login block".getBytes("UTF-8");
		api.verifySignature(CryptoStore.encode64(api.generateSignedData(com.soltato.jcaos.x509.X509Certificate.getInstance(good.getEncoded()), key, data)), new HashMap());
		try {
			api.verifySignature(CryptoStore.encode64(api.generateSignedData(com.soltato.jcaos.x509.X509Certificate.getInstance(revoked.getEncoded()), key, data)), new HashMap());
			fail("revoked signer accepted");
		} catch (CryptoApiException e) {
		}
	}
}
