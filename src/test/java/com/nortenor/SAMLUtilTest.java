package com.nortenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.signature.KeyInfo;
import org.w3c.dom.Element;

import com.nortenor.session.AuthSession;

public class SAMLUtilTest {

	private static XMLObject readBack(XMLObject object) throws Exception {
		SAMLUtil.checkAndMarshall(object);
		Element root = Util.createDomDoc(Util.domToStr(object.getDOM().getOwnerDocument(), false)).getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
	}

	/** Subjects read back as the providers read them: the KeyValues [pwd, applCode, sessKey] are XSStrings. */
	@Test
	public void subjectsReadBack() throws Exception {
		Subject login = (Subject) readBack(SAMLUtil.makeAuthSubject("test", "PWD", "APPL", "SESS"));
		assertEquals(NameID.ENTITY, login.getNameID().getFormat());
		KeyInfo keyInfo = (KeyInfo) login.getSubjectConfirmations().get(0).getSubjectConfirmationData().getUnknownXMLObjects().get(0);
		String[] values = { "PWD", "APPL", "SESS" };
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], ((XSString) keyInfo.getKeyValues().get(i).getUnknownXMLObject()).getValue());
		}
		Subject nologin = (Subject) readBack(SAMLUtil.makeNologinSubject(false, "APPL", "SESS"));
		assertEquals(NameID.UNSPECIFIED, nologin.getNameID().getFormat());
		assertEquals("NONE_LOGIN", nologin.getNameID().getValue());
		keyInfo = (KeyInfo) nologin.getSubjectConfirmations().get(0).getSubjectConfirmationData().getUnknownXMLObjects().get(0);
		assertEquals("SESS", ((XSString) keyInfo.getKeyValues().get(2).getUnknownXMLObject()).getValue());
		assertEquals(NameID.UNSPECIFIED, SAMLUtil.makeAuthSubject("APPL", "SESS").getNameID().getFormat());
	}

	/** The IdP's provider list is a copy it may change; the session knows the login's context class. */
	@Test
	public void authSession() {
		Assertion assertion = (Assertion) SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setIssueInstant(new DateTime());
		assertion.getAuthnStatements().add(SAMLUtil.makeAuthnStatement());
		AuthSession session = new AuthSession("test");
		session.addRemoteSessionByAssertion("KINS_SP", assertion);
		List<String> names = session.getRemoteSessionProviderNames();
		names.remove("KINS_SP");
		assertEquals(1, session.getRemoteSessionProviderNames().size());
		assertTrue(session.getAuthClassList().contains(SAMLUtil.AUTHN_CONTEXT));
		session.removeRemoteSession("KINS_SP");
		assertTrue(session.getRemoteSessionProviderNames().isEmpty());
	}
}
