/*
 * Each test asks the factory for the back end of one crypto.type and runs roundTrips through it.
 * roundTrips covers SEED encryption, an RSA session key, a signed AuthnRequest re-read from its
 * XML and an encrypted assertion; each test then adds checks for its own back end. backEnd and
 * resetFactory are public static and are also used by the certificate tests. The factory caches
 * its back end in a static field, so resetFactory clears that field by reflection so that the next
 * getCryptoApi builds from the current settings. The @After hook resets the factory and reloads
 * the shipped settings, so overrides made by one test never reach the next.
 */
package com.nortenor.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.w3c.dom.Element;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.metadata.CredentialRepository;
import com.nortenor.token.SSOToken;
import com.nortenor.util.ByteUtil;
import com.soltato.crypto.api.JCAOSCryptoApi;

/**
 * Each back end the factory makes for crypto.type from the IdP home folder's certificate and encrypted key.
 */
public class CryptoBackEndTest {
	/**
	 * A relative path, so the tests must run from the project root.
	 */
	private static final String HOME = "home/idp";

	/** The factory's back end for crypto.type, made afresh from the IdP home folder. */
	private static CryptoApi backEnd(String type) throws Exception {
		return backEnd(HOME + "/cfg/dsserver.properties", "crypto.type", type);
	}

	/** The factory's back end, made afresh from a settings file and pairs of settings put over it. */
	public static CryptoApi backEnd(String settings, String... pairs) throws Exception {
		// The settings are loaded first and the overrides applied afterwards; in the other order,
		// loadConfigure would replace the overrides.
		SSOConfig.getInstance().loadConfigure(settings);
		// pairs alternates key and value, e.g. crypto.type, JCAOS, certificates.verify.type, IVS;
		// an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2)
			((Properties) SSOConfig.getInstance().getConfig()).setProperty(pairs[i], pairs[i + 1]);
		// Resetting after the overrides means the back end built next reads them.
		resetFactory();
		return CryptoApiFactory.getCryptoApi();
	}

	/**
	 * Sets the factory's private static field instance to null; the lookup by name fails if that
	 * field is renamed.
	 */
	public static void resetFactory() throws Exception {
		Field instance = CryptoApiFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void restore() throws Exception {
		resetFactory();
		SSOConfig.getInstance().loadConfigure(HOME + "/cfg/dsserver.properties");
	}

	/** The object as the receiver gets it: its XML (altered) read back. */
	private static SignableXMLObject copy(SignableXMLObject signed, String from, String to) throws Exception {
		// Serializes the owner document of the DOM the object already has, so the object must have
		// been marshalled, as signing has done in each caller.
		String xml = Util.domToStr(signed.getDOM().getOwnerDocument(), false);
		// Replaces every occurrence of from; with null, the XML is read back unchanged.
		if (from != null)
			xml = xml.replace(from, to);
		// Re-parsing and unmarshalling yields a new object, so the check runs on what a receiver
		// would build and not on the object that was signed.
		Element root = Util.createDomDoc(xml).getDocumentElement();
		return (SignableXMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	/** SEED, RSA session key, request signature and assertion encryption on one back end. */
	private static CryptoApi roundTrips(String type) throws Exception {
		CryptoApi api = backEnd(type);
		Credential site = CredentialRepository.getCredential(SSOConfig.getSiteName());

		// encrypt and decrypt must invert each other; decrypt returns bytes, hence the new String.
		assertEquals("SEED text", new String(api.decrypt(api.encrypt("SEED text"))));
		// Encrypted to this site's certificate, so the site's private key must recover the same
		// text.
		assertEquals("session key", api.decryptPrivateKey(api.encryptPublicKey(site, "session key")));
		try {
			// encrypted to the SP's certificate: not for this site's key
			api.decryptPrivateKey(api.encryptPublicKey(CredentialRepository.getCredential("KINS_SP"), "session key"));
			// Reached only if the wrong-key case decrypts without a CryptoApiException.
			fail("decrypted with the wrong key");
		} catch (CryptoApiException e) {
		}

		AuthnRequest request = (AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		request.setID(Util.createID());
		request.setIssueInstant(new DateTime());
		request.setProviderName("KINS");
		request.setIssuer(SAMLUtil.makeIssuer());
		api.generateSignedXMLObject(request);
		assertTrue(api.verifySignature(copy(request, null, null)));
		// Changing the quoted value "KINS" alters the ProviderName attribute, so the signature
		// must fail; a failure shows up as false, not as an exception.
		assertFalse(api.verifySignature(copy(request, "\"KINS\"", "\"KINX\"")));

		Assertion assertion = (Assertion) SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(Util.createID());
		assertion.setIssuer(SAMLUtil.makeIssuer());
		// The decrypted assertion must keep the ID of the original.
		assertEquals(assertion.getID(), api.getDecryptAssertion(api.getEncryptedAssertion(site, assertion)).getID());
		// Returned so each test can go on with checks specific to its back end.
		return api;
	}

	/** DEFAULT: also LogoutRequest signatures and a signed assertion's attributes after decryption. */
	@Test
	public void defaultBackEnd() throws Exception {
		CryptoApi api = roundTrips("DEFAULT");

		LogoutRequest logout = (LogoutRequest) SAMLUtil.buildXMLObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
		logout.setID(Util.createID());
		logout.setNotOnOrAfter(new DateTime().plusMinutes(1));
		NameID nameID = (NameID) SAMLUtil.buildXMLObject(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue("test");
		logout.setNameID(nameID);
		logout.setIssuer(SAMLUtil.makeIssuer());
		api.generateSignedXMLObject(logout);
		assertTrue(api.verifySignature(copy(logout, null, null)));
		// Changes the NameID text from test to admin, which must break the signature.
		assertFalse(api.verifySignature(copy(logout, ">test<", ">admin<")));

		Assertion assertion = (Assertion) SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(Util.createID());
		assertion.setIssueInstant(new DateTime());
		assertion.setIssuer(SAMLUtil.makeIssuer());
		assertion.setSubject(SAMLUtil.makeSubject("test"));
		assertion.getAuthnStatements().add(SAMLUtil.makeAuthnStatement());
		assertion.getAttributeStatements().add(SAMLUtil.makeAttributeStatement(new SSOToken("[USER]\nid=test\nname=Tester\n")));
		api.generateSignedXMLObject(assertion);
		// Encrypted to the credential named KINS_IDP.
		EncryptedAssertion encrypted = api.getEncryptedAssertion(CredentialRepository.getCredential("KINS_IDP"), assertion);
		// The key transport algorithm must be RSA-OAEP with MGF1.
		assertEquals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
				encrypted.getEncryptedData().getKeyInfo().getEncryptedKeys().get(0).getEncryptionMethod().getAlgorithm());
		Assertion decrypted = api.getDecryptAssertion(encrypted);
		// The signature made before encryption must still verify after decryption.
		assertTrue(api.verifySignature(decrypted));
		// Index 1 is the attribute made from name=Tester in the token, so this depends on the
		// order in which makeAttributeStatement emits attributes.
		assertEquals("Tester", ((XSString) decrypted.getAttributeStatements().get(0).getAttributes().get(1).getAttributeValues().get(0)).getValue());
	}

	/** The hashed plain data is plain followed by its SHA-1; anything else is refused. */
	@Test
	public void hashLayout() throws Exception {
		DefaultCryptoApi store = (DefaultCryptoApi) backEnd("DEFAULT");
		byte[] plain = "1212".getBytes();
		byte[] hash = store.digest(plain, "SHA1");
		// The layout is plain followed by its SHA-1: 4 bytes of "1212" plus a 20-byte digest give
		// 24 bytes, and extractHash must return the 4 plain bytes.
		assertArrayEquals(plain, store.extractHash(ByteUtil.concatBytes(plain, hash)));
		try {
			// With the digest in front the check fails, and the test expects error code 568.
			store.extractHash(ByteUtil.concatBytes(hash, plain));
			fail("hash in front accepted");
		} catch (CryptoApiException e) {
			assertEquals(568, e.getErrorCode());
		}
	}

	/** DREAM: also CMS signed data made by the GPKI API read by DSToolkit's procSignedData. */
	@Test
	public void dreamBackEnd() throws Exception {
		roundTrips("DREAM");
		// The GPKI back end makes the CMS. backEnd then resets the factory, so the DREAM back end
		// that reads the CMS is built separately.
		GpkiCryptoApi gpki = (GpkiCryptoApi) backEnd("GPKI");
		byte[] cms = gpki.generateSignedData("login block".getBytes("UTF-8"));
		CryptoApi ds = backEnd("DREAM");
		Map info = new HashMap();
		// verifySignature fills info with the signer's dn and returns the content encoded;
		// decode64 recovers the text.
		String message = ds.verifySignature(CryptoStore.encode64(cms), info);
		assertEquals("login block", new String(CryptoStore.decode64(message), "UTF-8"));
		assertEquals("CN=KINS_IDP,O=KINS,C=KR", info.get("dn"));
		// ISO-8859-1 maps each byte to one char and back, so the content can be edited inside the
		// binary CMS without changing any other byte; here one letter changes and the length stays
		// the same.
		cms = new String(cms, "ISO-8859-1").replace("login block", "login blocK").getBytes("ISO-8859-1");
		try {
			ds.verifySignature(CryptoStore.encode64(cms), info);
			fail("altered signed data accepted");
		} catch (CryptoApiException e) {
		}
		try {
			// Three bytes are not a valid private key, so signing must fail with
			// CryptoApiException.
			ds.signature(new byte[] { 1, 2, 3 }, "login block".getBytes("UTF-8"));
			fail("signed with a malformed key");
		} catch (CryptoApiException e) {
		}
	}

	/** GPKI: also its CMS signed and enveloped data; a wrong key password is refused. */
	@Test
	public void gpkiBackEnd() throws Exception {
		GpkiCryptoApi api = (GpkiCryptoApi) roundTrips("GPKI");
		byte[] data = "login block".getBytes("UTF-8");
		Map info = new HashMap();
		assertArrayEquals(data, api.processSignedData(api.generateSignedData(data), info));
		// processSignedData also puts a Date under timestamp.
		assertTrue(info.get("timestamp") instanceof java.util.Date);
		// Both sides name the same SEED algorithm.
		assertArrayEquals(data, api.processEnvelopedData(api.generateEnvelopedData(data, "SEED"), "SEED"));
		try {
			// The right file with the wrong password must fail with error code 2002.
			api.loadPrivateKey(HOME + "/cert/signPri.key", "wrong");
			fail("key read with a wrong password");
		} catch (CryptoApiException e) {
			assertEquals(2002, e.getErrorCode());
		}
	}

	/** JCAOS: also its CMS signed and enveloped data; altered data and data enveloped for another site are refused. */
	@Test
	public void jcaosBackEnd() throws Exception {
		JCAOSCryptoApi api = (JCAOSCryptoApi) roundTrips("JCAOS");
		assertEquals(16, api.getRandom(16).length);
		byte[] data = "login block".getBytes("UTF-8");
		Map info = new HashMap();
		assertArrayEquals(data, api.processSignedData(api.generateSignedData(data), info));
		assertEquals("CN=KINS_IDP,O=KINS,C=KR", info.get("dn"));
		// verifySignature takes the encoded CMS and returns the content encoded, which decode64
		// turns back into the original bytes.
		String message = api.verifySignature(CryptoStore.encode64(api.generateSignedData(data)), info);
		assertArrayEquals(data, CryptoStore.decode64(message));
		// The same byte-preserving edit as in the DREAM test: one letter of the content is
		// changed.
		byte[] altered = new String(api.generateSignedData(data), "ISO-8859-1").replace("login block", "login blocK").getBytes("ISO-8859-1");
		try {
			api.processSignedData(altered, info);
			fail("altered signed data accepted");
		} catch (CryptoApiException e) {
		}

		// Without a certificate the data is enveloped for this site, so this site can open it.
		assertArrayEquals(data, api.processEnvelopedData(api.generateEnvelopedData(data)));
		byte[] spCert = ((BasicX509Credential) CredentialRepository.getCredential("KINS_SP")).getEntityCertificate().getEncoded();
		try {
			// Enveloped to the SP certificate, so this site's key cannot open it.
			api.processEnvelopedData(api.generateEnvelopedData(spCert, data));
			fail("opened data enveloped for another site");
		} catch (CryptoApiException e) {
		}
	}
}
