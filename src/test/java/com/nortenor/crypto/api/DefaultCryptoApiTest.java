package com.nortenor.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.w3c.dom.Element;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.metadata.CredentialRepository;
import com.nortenor.token.SSOToken;
import com.nortenor.util.ByteUtil;

/**
 * J15, DEFAULT back end made by the factory from the IdP home folder.
 */
public class DefaultCryptoApiTest {

	private CryptoApi api;

	@Before
	public void setUp() throws Exception {
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		resetFactory();
		api = CryptoApiFactory.getCryptoApi();
	}

	@After
	public void resetFactory() throws Exception {
		Field instance = CryptoApiFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The object as the receiver gets it: its XML (altered) read back. */
	private static SignableXMLObject copy(SignableXMLObject signed, String from, String to) throws Exception {
		String xml = Util.domToStr(signed.getDOM().getOwnerDocument(), false);
		if (from != null) xml = xml.replace(from, to);
		Element root = Util.createDomDoc(xml).getDocumentElement();
		return (SignableXMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	/** J15: SEED, RSA, XML signatures of both request types and assertion encryption under DEFAULT. */
	@Test
	public void defaultBackEnd() throws Exception {
		assertTrue(api instanceof DefaultCryptoApi);
		assertEquals("JSESSIONID=abc", new String(api.decrypt(api.encrypt("JSESSIONID=abc"))));
		Credential idp = CredentialRepository.getCredential("KINS_IDP");
		assertEquals("1212", api.decryptPrivateKey(api.encryptPublicKey(idp, "1212")));
		assertEquals(16, api.getRandom(16).length);

		AuthnRequest authn = (AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		authn.setID(Util.createID());
		authn.setIssueInstant(new DateTime());
		authn.setProviderName("KINS_IDP");
		authn.setIssuer(SAMLUtil.makeIssuer());
		api.generateSignedXMLObject(authn);
		assertTrue(api.verifySignature(copy(authn, null, null)));
		assertFalse(api.verifySignature(copy(authn, "ProviderName=\"KINS_IDP\"", "ProviderName=\"KINS_SP\"")));

		LogoutRequest logout = (LogoutRequest) SAMLUtil.buildXMLObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
		logout.setID(Util.createID());
		logout.setNotOnOrAfter(new DateTime().plusMinutes(1));
		NameID nameID = (NameID) SAMLUtil.buildXMLObject(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue("test");
		logout.setNameID(nameID);
		logout.setIssuer(SAMLUtil.makeIssuer());
		api.generateSignedXMLObject(logout);
		assertTrue(api.verifySignature(copy(logout, null, null)));
		assertFalse(api.verifySignature(copy(logout, ">test<", ">admin<")));

		Assertion assertion = (Assertion) SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(Util.createID());
		assertion.setIssueInstant(new DateTime());
		assertion.setIssuer(SAMLUtil.makeIssuer());
		assertion.setSubject(SAMLUtil.makeSubject("test"));
		assertion.getAuthnStatements().add(SAMLUtil.makeAuthnStatement());
		assertion.getAttributeStatements().add(SAMLUtil.makeAttributeStatement(new SSOToken("[USER]\nid=test\nname=Tester\n")));
		api.generateSignedXMLObject(assertion);
		Assertion decrypted = api.getDecryptAssertion(api.getEncryptedAssertion(idp, assertion));
		assertEquals(assertion.getID(), decrypted.getID());
		assertTrue(api.verifySignature(decrypted));
		assertEquals("Tester", ((XSString) decrypted.getAttributeStatements().get(0).getAttributes().get(1).getAttributeValues().get(0)).getValue());
	}

	/** The hashed plain data is plain followed by its SHA-1; anything else is refused. */
	@Test
	public void hashLayout() throws Exception {
		DefaultCryptoApi store = (DefaultCryptoApi) api;
		byte[] plain = "1212".getBytes();
		byte[] hash = store.digest(plain, "SHA1");
		assertArrayEquals(plain, store.extractHash(ByteUtil.concatBytes(plain, hash)));
		try {
			store.extractHash(ByteUtil.concatBytes(hash, plain));
			fail("hash in front accepted");
		} catch (CryptoApiException e) {
			assertEquals(568, e.getErrorCode());
		}
		String key = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
		assertEquals("data", new String(store.decrypt(key, store.encrypt(key, "data".getBytes(), "SEED"), "SEED")));
	}
}
