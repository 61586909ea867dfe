/*
 * Builds a small PKI in memory (a self-signed CA, an unrelated second CA, and a CRL that revokes
 * serial 3) and serves it through an IVS server, three OCSP responders and an in-memory LDAP
 * directory, all on the loopback address. It writes conf files and a settings file into a
 * temporary folder that point at those servers. For each of the nine pairs of back end and verify
 * method, it asks the factory for a fresh back end and checks which certificates and signed blocks
 * that back end accepts. The @After hook undoes the settings, because SSOConfig is one shared
 * instance and later tests would otherwise inherit this test's values.
 */
package com.nortenor.crypto.api;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.exception.CryptoApiException;
import com.soltato.crypto.api.JCAOSCryptoApi;
import com.soltato.jcaos.server.IVSServer;
import com.soltato.jcaos.server.OCSPResponder;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * The DREAM, GPKI and JCAOS back ends that the factory makes from a home with certificates.type and
 * certificates.verify.type, against the stand-in IVS server and OCSP responders on 127.0.0.1 and, for the
 * JCAOS IVS, an LDAP server holding the IVS signing certificate.
 */
public class CertVerifyTest {
	/**
	 * DN of the directory entry that holds the IVS signing certificate; it must sit under the LDAP
	 * base DN, and its two parent entries are added before it, because an LDAP add needs an
	 * existing parent.
	 */
	private static final String IVS_DN = "cn=IVS1310386001,ou=GPKI,o=Government of Korea,c=KR";
	/**
	 * Issuer names passed to issue must equal these strings, so that each end-entity certificate
	 * names the CA that really signed it.
	 */
	private static final String CA = "CN=Test CA,O=KINS,C=KR";
	private static final String OTHER_CA = "CN=Other CA,O=KINS,C=KR";
	/**
	 * Milliseconds in one day; issue makes every certificate valid from a day ago to a day ahead,
	 * so each certificate is valid throughout the run.
	 */
	private static final long DAY = 86400000L;

	/**
	 * JUnit deletes this folder after each test; it serves as the home for the generated conf,
	 * CRL, certificate and settings files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Clears the cached back end and reloads the shipped settings, so tests that run later get
	 * neither this test's overrides nor a back end built from them.
	 */
	@After
	public void restore() throws Exception {
		CryptoBackEndTest.resetFactory();
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	/** A CA certificate when ocspUrl is null, else an end-entity one whose AIA names that responder. */
	private static X509Certificate issue(String subject, long serial, KeyPair key, String issuer, KeyPair signer, String ocspUrl)
			throws Exception {
		// The serial is taken from the caller: the CRL revokes 3, so serial 3 is the revoked
		// certificate and the others are not. Issuer and subject may be equal, which makes the
		// certificate self-signed.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), new X500Name(subject),
				key.getPublic());
		// The authority key identifier comes from the signer's public key and lets a verifier
		// match the certificate to the key of its issuer.
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(signer.getPublic()));
		if (ocspUrl == null) {
			// A critical CA flag plus the keyCertSign and cRLSign usages let this certificate sign
			// both the end-entity certificates and the CRL.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			// The AIA entry makes OCSP checking contact the responder named here; this is how the
			// certificate of the other CA reaches that CA's own responder and not ours.
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
		}
		// Signed with SHA256withRSA by the signer's private key; when key and signer are the same
		// pair, the result is self-signed.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
	}

	/**
	 * Creates the parent folders first, so paths such as cfg/dsserver.properties work under an
	 * empty folder. It returns the absolute path so the caller can embed it in a conf or settings
	 * value.
	 */
	private static String write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * Starts the responder and builds its URL from the port that start(0) returns.
	 */
	private static String url(OCSPResponder responder) throws Exception {
		return "http://127.0.0.1:" + responder.start(0) + "/ocsp";
	}

	/**
	 * IVS, CRL and OCSP pass a good certificate and refuse a revoked one and one of another CA, whose AIA names
	 * that CA's own responder; OCSP refuses one whose status is unknown; signed data of a revoked signer is refused.
	 */
	@Test
	public void verifiesCertificates() throws Exception {
		// Three RSA-2048 key pairs: one for our CA, one for the other CA, and userKey, which all
		// four end-entity certificates share.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair caKey = gen.generateKeyPair(), userKey = gen.generateKeyPair(), otherKey = gen.generateKeyPair();
		// Self-signed: issuer equals subject and the signer is the certificate's own key.
		X509Certificate ca = issue(CA, 1, caKey, CA, caKey, null);
		X509Certificate otherCa = issue(OTHER_CA, 1, otherKey, OTHER_CA, otherKey, null);
		// thisUpdate is a minute ago and nextUpdate a day ahead, so the CRL is current. Its only
		// entry is serial 3.
		JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(ca, new Date(System.currentTimeMillis() - 60000));
		crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		crlBuilder.addCRLEntry(BigInteger.valueOf(3), new Date(), CRLReason.keyCompromise);
		X509CRL crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));

		// The IVS server gets the CA certificate, the CRL and the CA key to sign its answers.
		IVSServer ivs = new IVSServer(ca, crl, caKey.getPrivate());
		// Responder for our CA's certificates; it signs with the CA key and judges status by the
		// same CRL.
		OCSPResponder ocsp = new OCSPResponder(ca, crl, ca, caKey.getPrivate());
		// the other CA's own responder: good for its certificates
		OCSPResponder otherOcsp = new OCSPResponder(otherCa, crl, otherCa, otherKey.getPrivate());
		// signed by our CA, answers "unknown" for its certificates
		OCSPResponder unknownOcsp = new OCSPResponder(otherCa, crl, ca, caKey.getPrivate());
		// Base DN of the directory; it must be an ancestor of IVS_DN.
		InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("o=Government of Korea,c=KR");
		// A null schema turns off schema checking, so the entry of class device can carry the
		// signcertificate attribute.
		ldapConfig.setSchema(null);
		// Listens on the loopback address at port 0; the port actually bound is read back with
		// getListenPort when the IVS certificate URL is built.
		ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
		// Everything after the servers are made runs inside try, so the finally block stops them
		// even when an assertion fails.
		try {
			String ocspUrl = url(ocsp);
			// Serials 2 to 5 keep each case apart: only 3 is in the CRL, 4 belongs to the other
			// CA, and 5 points at the responder that answers unknown.
			X509Certificate good = issue("CN=good,O=KINS,C=KR", 2, userKey, CA, caKey, ocspUrl);
			X509Certificate revoked = issue("CN=revoked,O=KINS,C=KR", 3, userKey, CA, caKey, ocspUrl);
			X509Certificate other = issue("CN=other,O=KINS,C=KR", 4, userKey, OTHER_CA, otherKey, url(otherOcsp));
			X509Certificate unknown = issue("CN=unknown,O=KINS,C=KR", 5, userKey, CA, caKey, url(unknownOcsp));
			// The entries are added parent first, after the listener starts.
			ldap.startListening();
			ldap.add("dn: o=Government of Korea,c=KR", "objectClass: organization", "o: Government of Korea");
			ldap.add("dn: ou=GPKI,o=Government of Korea,c=KR", "objectClass: organizationalUnit", "ou: GPKI");
			// The stored signcertificate value is the DER of the CA certificate, the same
			// certificate whose key the IVS server signs with.
			ldap.add(new Entry(IVS_DN, new Attribute("objectClass", "device"), new Attribute("signcertificate", ca.getEncoded())));

			File home = folder.getRoot();
			String caFile = write(new File(home, "ca.der"), ca.getEncoded());
			int ivsPort = ivs.start(0);
			// The same host, port, certificate and CRL paths go into both conf files written
			// below.
			byte[] conf = ("ivs.host=127.0.0.1\nivs.port=" + ivsPort + "\nivs.cert.path=" + caFile + "\nca.cert.path=" + caFile
					+ "\ncrl.path=" + write(new File(home, "ca.crl"), crl.getEncoded()) + "\n").getBytes("UTF-8");
			write(new File(home, "DSToolkitV30.conf"), conf);
			write(new File(home, "gpkiapi.conf"), conf);
			Properties props = new Properties();
			// The shipped settings are the base; the metadata and key paths are set as absolute
			// paths, so they do not depend on the working directory of the code that reads them.
			props.load(new FileInputStream("home/idp/cfg/dsserver.properties"));
			props.setProperty("metadata.path", new File("home/idp/metadata/metadata.xml").getAbsolutePath());
			props.setProperty("certificate.server.keystore.path", new File("home/idp/cert/signPri.key").getAbsolutePath());
			props.setProperty("certificates.type", "true");
			props.setProperty("cerfificates.server.rootcert.path", caFile);
			props.setProperty("certificates.ivs.host", "127.0.0.1");
			props.setProperty("certificates.ivs.port", String.valueOf(ivsPort));
			// An LDAP URL whose path is the DN of the entry holding the IVS signing certificate.
			props.setProperty("certificates.ivs.cert.url", "ldap://127.0.0.1:" + ldap.getListenPort() + "/" + IVS_DN);
			// Writing an empty file creates the cfg folder and yields its path; props.store then
			// overwrites that file with the real settings.
			String settings = write(new File(home, "cfg/dsserver.properties"), new byte[0]);
			props.store(new FileOutputStream(settings), null);

			// This JCAOS back end is used only to produce CMS signed data for the good and the
			// revoked certificate, both signed with userKey.
			JCAOSCryptoApi signer = (JCAOSCryptoApi) CryptoBackEndTest.backEnd(settings, "crypto.type", "JCAOS", "certificates.verify.type", "IVS");
			byte[] data = "login block".getBytes("UTF-8");
			// encode64 turns the signed data into the form that verifySignature takes.
			String goodSigned = CryptoStore.encode64(signer.generateSignedData(com.soltato.jcaos.x509.X509Certificate.getInstance(good.getEncoded()), userKey.getPrivate(), data));
			String revokedSigned = CryptoStore.encode64(signer.generateSignedData(com.soltato.jcaos.x509.X509Certificate.getInstance(revoked.getEncoded()), userKey.getPrivate(), data));
			// Three back ends times three methods give nine back ends, each built afresh, because
			// backEnd resets the factory every time.
			for (String type : new String[] { "DREAM", "GPKI", "JCAOS" }) {
				for (String method : new String[] { "IVS", "CRL", "OCSP" }) {
					CryptoApi api = CryptoBackEndTest.backEnd(settings, "crypto.type", type, "certificates.verify.type", method);
					String what = type + " " + method + " ";
					((CryptoStore) api).verifyCert(good.getEncoded());
					refused(api, revoked, what + "revoked");
					refused(api, other, what + "of another CA");
					// The unknown case is checked only under OCSP, where its status comes from the
					// responder that answers unknown.
					if (method.equals("OCSP"))
						refused(api, unknown, what + "unknown");
					// A block from the good signer must verify without throwing; the empty info
					// map is only filled.
					api.verifySignature(goodSigned, new HashMap());
					// The revoked signer must raise CryptoApiException; any other exception
					// escapes and fails the test.
					try {
						api.verifySignature(revokedSigned, new HashMap());
						fail(what + "revoked signer accepted");
					} catch (CryptoApiException e) {
					}
				}
			}
		} finally {
			// Stops every server the test started, including on failure.
			ivs.stop();
			ocsp.stop();
			otherOcsp.stop();
			unknownOcsp.stop();
			ldap.shutDown(true);
		}
	}

	/**
	 * Passes only when verifyCert throws CryptoApiException; if verifyCert returns normally, the
	 * test fails with the given label, and any other exception type propagates out.
	 */
	private static void refused(CryptoApi api, X509Certificate cert, String what) throws Exception {
		try {
			((CryptoStore) api).verifyCert(cert.getEncoded());
			fail(what + " accepted");
		} catch (CryptoApiException e) {
		}
	}
}
