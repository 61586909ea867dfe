package com.soltato.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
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
import com.nortenor.crypto.CryptoStore;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.metadata.CredentialRepository;

/**
 * J15, JCAOS back end on the IdP home folder's certificate and encrypted key. Raw RSA drops a
 * leading zero byte, so the signed request and the session key are made from fixed values.
 */
public class JCAOSCryptoApiTest {

	static JCAOSCryptoApi backEnd() throws Exception {
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		JCAOSCryptoApi api = new JCAOSCryptoApi();
		api.setCryptoName("JCAOS");
		api.init(CredentialRepository.getCredential(SSOConfig.getSiteName()));
		api.init(SSOConfig.getInstance());
		return api;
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
		SecureRandom fixed = SecureRandom.getInstance("SHA1PRNG");
		fixed.setSeed(1L);
		CryptoServicesRegistrar.setSecureRandom(fixed);
		try {
			assertEquals(assertion.getID(), api.getDecryptAssertion(api.getEncryptedAssertion(site, assertion)).getID());
		} finally {
			CryptoServicesRegistrar.setSecureRandom(null);
		}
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
