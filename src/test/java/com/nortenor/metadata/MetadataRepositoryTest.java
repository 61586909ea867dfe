/*
 * Rebuilds the federation metadata with MetaGenerator from the shipped certificates and endpoint
 * URLs, and compares it with the shipped IdP metadata, ignoring ID and validUntil values. It also
 * requires the SP's copy to be byte-identical to the IdP's. It then reads the same data back
 * through MetadataRepository and CredentialRepository, including refusals for a name that is not
 * an SP and for an unknown site.
 */
package com.nortenor.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.security.x509.BasicX509Credential;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.exception.SSOException;

public class MetadataRepositoryTest {

	/**
	 * Drops every ID and validUntil attribute and trims the ends, so the comparison ignores those
	 * values; e.g. ID="_a" validUntil="b" is removed and the spaces around it stay.
	 */
	private static String withoutIdAndExpiry(String xml) {
		return xml.replaceAll("ID=\"[^\"]*\"", "").replaceAll("validUntil=\"[^\"]*\"", "").trim();
	}

	/**
	 * MetaGenerator's descriptor from the shipped certificates is the shipped metadata, which
	 * MetadataRepository and CredentialRepository read; an unknown SP is refused.
	 */
	@Test
	public void shippedMetadata() throws Exception {
		// The settings load first, because the repositories read from SSOConfig.
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		X509Certificate spCert = Util.getCert("home/sp/cert/signCert.pem");
		Map idp = new HashMap();
		idp.put(MetaGenerator.SITE_NAME, "KINS_IDP");
		idp.put(MetaGenerator.SSO_LOCATION, "http://127.0.0.1:9001/IDP/sso/Request.jsp");
		idp.put(MetaGenerator.SLS_LOCATION, "http://127.0.0.1:9001/IDP/sso/IDPLogout.jsp");
		idp.put(MetaGenerator.CREDENTIAL, CredentialRepository.createCredential("KINS_IDP", Util.getCert("home/idp/cert/signCert.pem")));
		Map sp = new HashMap();
		sp.put(MetaGenerator.SITE_NAME, "KINS_SP");
		sp.put(MetaGenerator.ACS_LOCATION, "http://127.0.0.1:9000/SP/sso/Response.jsp");
		sp.put(MetaGenerator.SLS_LOCATION, "http://127.0.0.1:9000/SP/sso/SPLogout.jsp");
		sp.put(MetaGenerator.CREDENTIAL, CredentialRepository.createCredential("KINS_SP", spCert));
		// The group code, one IdP map and a list holding a single SP.
		EntitiesDescriptor generated = MetaGenerator.generateDescriptor("KINS", idp, Arrays.asList(sp));
		// Marshalling gives generated a DOM, which the string comparison below reads.
		SAMLUtil.checkAndMarshall(generated);

		String shipped = new String(Files.readAllBytes(new File("home/idp/metadata/metadata.xml").toPath()), "UTF-8");
		// The generated XML is pretty-printed so that it can match the layout of the shipped file.
		assertEquals(withoutIdAndExpiry(shipped), withoutIdAndExpiry(Util.domToStr(generated.getDOM().getOwnerDocument(), true)));
		// The SP's copy must equal the IdP's byte for byte, without the stripping.
		assertEquals(shipped, new String(Files.readAllBytes(new File("home/sp/metadata/metadata.xml").toPath()), "UTF-8"));

		MetadataRepository repository = MetadataRepository.getInstanceTest();
		assertEquals("KINS", repository.getCompCode());
		assertTrue(repository.isIDP());
		assertEquals("http://127.0.0.1:9001/IDP/sso/Request.jsp", repository.getIDPDescriptor().getSingleSignOnServices().get(0).getLocation());
		SPSSODescriptor spDescriptor = repository.getSPDescriptor("KINS_SP");
		// The SP must want signed assertions and sign its AuthnRequests.
		assertTrue(spDescriptor.getWantAssertionsSigned() && spDescriptor.isAuthnRequestsSigned());
		assertEquals("http://127.0.0.1:9000/SP/sso/Response.jsp", spDescriptor.getDefaultAssertionConsumerService().getLocation());
		assertEquals(spCert, ((BasicX509Credential) CredentialRepository.getCredential("KINS_SP")).getEntityCertificate());
		// The IdP's credential carries a private key.
		assertTrue(((BasicX509Credential) CredentialRepository.getCredential("KINS_IDP")).getPrivateKey() != null);
		try {
			// The IdP's own name is not an SP, so the lookup must throw SSOException.
			repository.getSPDescriptor("KINS_IDP");
			fail("the IdP taken for an SP");
		} catch (SSOException e) {
		}
		try {
			CredentialRepository.getCredential("UNKNOWN_SP");
			fail("unknown SP accepted");
		} catch (SSOException e) {
		}
	}
}
