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
import org.opensaml.xml.security.credential.Credential;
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

/**
 * J15, DREAM and GPKI back ends on the IdP home folder's certificate and encrypted key.
 */
public class DreamGpkiCryptoApiTest {
	private static final String HOME = "home/idp";

	/** The factory's back end for crypto.type, made afresh from the home folder. */
	private CryptoApi backEnd(String type) throws Exception {
		SSOConfig.getInstance().loadConfigure(HOME + "/cfg/dsserver.properties");
		((Properties) SSOConfig.getInstance().getConfig()).setProperty("crypto.type", type);
		resetFactory();
		return CryptoApiFactory.getCryptoApi();
	}

	private static void resetFactory() throws Exception {
		Field instance = CryptoApiFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void restore() throws Exception {
		resetFactory();
		SSOConfig.getInstance().loadConfigure(HOME + "/cfg/dsserver.properties");
	}

	private static SignableXMLObject copy(SignableXMLObject signed, String from, String to) throws Exception {
		String xml = Util.domToStr(signed.getDOM().getOwnerDocument(), false);
		if (from != null)
			xml = xml.replace(from, to);
		Element root = Util.createDomDoc(xml).getDocumentElement();
		return (SignableXMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	/** Runs the J15 work on one back end. */
	private void roundTrips(String type) throws Exception {
		CryptoApi api = backEnd(type);
		Credential site = CredentialRepository.getCredential(SSOConfig.getSiteName());

		assertEquals("SEED text", new String(api.decrypt(api.encrypt("SEED text"))));
		assertEquals("session key", api.decryptPrivateKey(api.encryptPublicKey(site, "session key")));
		try {
			// encrypted to the SP's certificate: not for this site's key
			api.decryptPrivateKey(api.encryptPublicKey(CredentialRepository.getCredential("KINS_SP"), "session key"));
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
		assertFalse(api.verifySignature(copy(request, "\"KINS\"", "\"KINX\"")));

		Assertion assertion = (Assertion) SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(Util.createID());
		assertion.setIssuer(SAMLUtil.makeIssuer());
		assertEquals(assertion.getID(), api.getDecryptAssertion(api.getEncryptedAssertion(site, assertion)).getID());
	}

	@Test
	public void dreamBackEnd() throws Exception {
		roundTrips("DREAM");
		// CMS signed data made by the GPKI API is read by DSToolkit's procSignedData
		GpkiCryptoApi gpki = (GpkiCryptoApi) backEnd("GPKI");
		byte[] cms = gpki.generateSignedData("login block".getBytes("UTF-8"));
		CryptoApi ds = backEnd("DREAM");
		Map info = new HashMap();
		String message = ds.verifySignature(CryptoStore.encode64(cms), info);
		assertEquals("login block", new String(CryptoStore.decode64(message), "UTF-8"));
		assertEquals("CN=KINS_IDP,O=KINS,C=KR", info.get("dn"));
		cms = new String(cms, "ISO-8859-1").replace("login block", "login blocK").getBytes("ISO-8859-1");
		try {
			ds.verifySignature(CryptoStore.encode64(cms), info);
			fail("altered signed data accepted");
		} catch (CryptoApiException e) {
		}
	}

	@Test
	public void gpkiBackEnd() throws Exception {
		roundTrips("GPKI");
		GpkiCryptoApi api = (GpkiCryptoApi) backEnd("GPKI");
		byte[] data = "login block".getBytes("UTF-8");
		Map info = new HashMap();
		assertArrayEquals(data, api.processSignedData(api.generateSignedData(data), info));
		assertTrue(info.get("timestamp") instanceof java.util.Date);
		assertArrayEquals(data, api.processEnvelopedData(api.generateEnvelopedData(data, "SEED"), "SEED"));
		try {
			api.loadPrivateKey(HOME + "/cert/signPri.key", "wrong");
			fail("key read with a wrong password");
		} catch (CryptoApiException e) {
			assertEquals(2002, e.getErrorCode());
		}
	}
}
