package com.soltato.crypto.api;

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
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.w3c.dom.Element;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.metadata.CredentialRepository;

/**
 * J15, JCAOS back end made by the factory from the IdP home folder's certificate and encrypted key.
 */
public class JCAOSCryptoApiTest {

	static JCAOSCryptoApi backEnd() throws Exception {
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		((Properties) SSOConfig.getInstance().getConfig()).setProperty("crypto.type", "JCAOS");
		resetFactory();
		return (JCAOSCryptoApi) CryptoApiFactory.getCryptoApi();
	}

	private static void resetFactory() throws Exception {
		Field instance = CryptoApiFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void restore() throws Exception {
		resetFactory();
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	private static SignableXMLObject copy(SignableXMLObject signed, String from, String to) throws Exception {
		String xml = Util.domToStr(signed.getDOM().getOwnerDocument(), false);
		if (from != null)
			xml = xml.replace(from, to);
		Element root = Util.createDomDoc(xml).getDocumentElement();
		return (SignableXMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	@Test
	public void roundTrips() throws Exception {
		JCAOSCryptoApi api = backEnd();
		Credential site = CredentialRepository.getCredential(SSOConfig.getSiteName());

		assertEquals("SEED text", new String(api.decrypt(api.encrypt("SEED text"))));
		assertEquals("session key", api.decryptPrivateKey(api.encryptPublicKey(site, "session key")));
		try {
			api.decryptPrivateKey(api.encryptPublicKey(CredentialRepository.getCredential("KINS_SP"), "session key"));
			fail("decrypted with the wrong key");
		} catch (CryptoApiException e) {
		}

		AuthnRequest request = (AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		request.setID("_jcaos-request-1");
		request.setIssueInstant(new DateTime(2024, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC));
		request.setProviderName("KINS");
		request.setIssuer(SAMLUtil.makeIssuer());
		api.generateSignedXMLObject(request);
		assertTrue(api.verifySignature(copy(request, null, null)));
		assertFalse(api.verifySignature(copy(request, "\"KINS\"", "\"KINX\"")));

		Assertion assertion = (Assertion) SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_jcaos-assertion-1");
		assertion.setIssuer(SAMLUtil.makeIssuer());
		assertEquals(assertion.getID(), api.getDecryptAssertion(api.getEncryptedAssertion(site, assertion)).getID());
	}

	/** CMS signed and enveloped data of the back end. */
	@Test
	public void cmsData() throws Exception {
		JCAOSCryptoApi api = backEnd();
		byte[] data = "login block".getBytes("UTF-8");
		Map info = new HashMap();
		assertArrayEquals(data, api.processSignedData(api.generateSignedData(data), info));
		assertEquals("CN=KINS_IDP,O=KINS,C=KR", info.get("dn"));
		String message = api.verifySignature(CryptoStore.encode64(api.generateSignedData(data)), info);
		assertArrayEquals(data, CryptoStore.decode64(message));
		byte[] altered = new String(api.generateSignedData(data), "ISO-8859-1").replace("login block", "login blocK").getBytes("ISO-8859-1");
		try {
			api.processSignedData(altered, info);
			fail("altered signed data accepted");
		} catch (CryptoApiException e) {
		}

		assertArrayEquals(data, api.processEnvelopedData(api.generateEnvelopedData(data)));
		byte[] spCert = ((BasicX509Credential) CredentialRepository.getCredential("KINS_SP")).getEntityCertificate().getEncoded();
		try {
			api.processEnvelopedData(api.generateEnvelopedData(spCert, data));
			fail("opened data enveloped for another site");
		} catch (CryptoApiException e) {
		}
	}
}
