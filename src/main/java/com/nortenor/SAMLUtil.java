/*
 * Builds the OpenSAML objects that the SSO providers put into their messages: a success Response
 * issued by this site, a ten-minute Conditions window, authentication and attribute statements
 * taken from an SSOToken, and Subjects for the login cases. Every element comes from the builder
 * registered for its QName through buildXMLObject, so the OpenSAML bootstrap in the static block
 * must have run first. Subjects that carry values use holder-of-key confirmation with three
 * positional KeyValues, always in the order password, application code, session key, and empty
 * strings hold the unused slots. checkAndMarshall and printXMLObject turn an object into DOM for
 * output and debugging.
 */
package com.nortenor;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.CipherData;
import org.opensaml.xml.encryption.CipherValue;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyValue;

import com.nortenor.config.SSOConfig;
import com.nortenor.provider.CommonProvider;
import com.nortenor.token.SSOToken;

/**
 * Builders of the SAML objects the providers send.
 * Subjects that carry encrypted values hold them in SubjectConfirmationData/KeyInfo, one xs:string a
 * KeyValue: [0] password, [1] application code, [2] session key.
 */
public class SAMLUtil {
	private final static Logger log = Logger.getLogger(SAMLUtil.class);

	/**
	 * NameID value that tells the receiver no login is wanted; it is used with the unspecified
	 * format.
	 */
	public static final String NONE_LOGIN = "NONE_LOGIN";
	public static final String AUTHN_CONTEXT = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";

	static {
		// Bootstraps only when no Assertion builder is registered yet, so an earlier bootstrap is
		// not repeated; a failure is only logged and the class still loads.
		if (Configuration.getBuilderFactory().getBuilder(Assertion.DEFAULT_ELEMENT_NAME) == null) {
			try {
				DefaultBootstrap.bootstrap();
			} catch (ConfigurationException e) {
				log.error("OpenSAML bootstrap failed", e);
			}
		}
	}

	public static XMLObject buildXMLObject(QName qname) {
		// Works for any element whose builder the bootstrap registered; the caller casts the
		// result to the interface for that QName.
		return Configuration.getBuilderFactory().getBuilder(qname).buildObject(qname);
	}

	/**
	 * Marshals the object unless it already has its DOM.
	 */
	public static void checkAndMarshall(XMLObject xmlObject) throws MarshallingException {
		// Marshalls only when no DOM is cached, so an object that was already marshalled, alone or
		// inside a parent, keeps its existing DOM.
		if (xmlObject.getDOM() == null) {
			Configuration.getMarshallerFactory().getMarshaller(xmlObject).marshall(xmlObject);
		}
	}

	public static CipherData getCipherData(String value) {
		CipherData cipherData = (CipherData) buildXMLObject(CipherData.DEFAULT_ELEMENT_NAME);
		CipherValue cipherValue = (CipherValue) buildXMLObject(CipherValue.DEFAULT_ELEMENT_NAME);
		cipherValue.setValue(value);
		cipherData.setCipherValue(cipherValue);
		return cipherData;
	}

	/**
	 * A successful Response from this site.
	 */
	public static Response makeResponse() {
		Response response = (Response) buildXMLObject(Response.DEFAULT_ELEMENT_NAME);
		// Each call gets a fresh ID from Util.createID; the Response carries no assertion yet, and
		// callers add it.
		response.setID(Util.createID());
		response.setIssueInstant(new DateTime());
		response.setIssuer(makeIssuer());
		response.setStatus(makeStatus(StatusCode.SUCCESS_URI));
		return response;
	}

	public static Status makeStatus(String statusCodeUri) {
		Status status = (Status) buildXMLObject(Status.DEFAULT_ELEMENT_NAME);
		StatusCode statusCode = (StatusCode) buildXMLObject(StatusCode.DEFAULT_ELEMENT_NAME);
		statusCode.setValue(statusCodeUri);
		status.setStatusCode(statusCode);
		return status;
	}

	/**
	 * Issuer = this site's name.
	 */
	public static Issuer makeIssuer() {
		Issuer issuer = (Issuer) buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(SSOConfig.getSiteName());
		return issuer;
	}

	public static Conditions makeConditions() {
		Conditions conditions = (Conditions) buildXMLObject(Conditions.DEFAULT_ELEMENT_NAME);
		DateTime now = new DateTime();
		// The window spans five minutes on either side of now: built at 12:00, it is valid from
		// 11:55 up to, but not including, 12:05.
		conditions.setNotBefore(now.minusMinutes(5));
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		return conditions;
	}

	/**
	 * Assertion subject: the user id as an entity NameID, bearer confirmation.
	 */
	public static Subject makeSubject(String userId) {
		// Bearer confirmation without SubjectConfirmationData, unlike the key subjects below,
		// which use holder-of-key.
		Subject subject = makeSubject(NameID.ENTITY, userId);
		SubjectConfirmation confirmation = (SubjectConfirmation) buildXMLObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		subject.getSubjectConfirmations().add(confirmation);
		return subject;
	}

	public static AuthnStatement makeAuthnStatement() {
		AuthnStatement statement = (AuthnStatement) buildXMLObject(AuthnStatement.DEFAULT_ELEMENT_NAME);
		statement.setAuthnInstant(new DateTime());
		AuthnContext context = (AuthnContext) buildXMLObject(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef classRef = (AuthnContextClassRef) buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		classRef.setAuthnContextClassRef(AUTHN_CONTEXT);
		context.setAuthnContextClassRef(classRef);
		statement.setAuthnContext(context);
		return statement;
	}

	/**
	 * One Attribute a token property, named by the bare property name, its value an xs:string.
	 */
	public static AttributeStatement makeAttributeStatement(SSOToken token) {
		AttributeStatement statement = (AttributeStatement) buildXMLObject(AttributeStatement.DEFAULT_ELEMENT_NAME);
		String[] groups = token.getGroupNames();
		// Properties of all groups go into one flat list and the group name is dropped, so the
		// same property name in two groups gives two Attributes with that Name.
		for (int i = 0; i < groups.length; i++) {
			for (Iterator it = token.getPropertyNames(groups[i]).iterator(); it.hasNext();) {
				String name = (String) it.next();
				Attribute attribute = (Attribute) buildXMLObject(Attribute.DEFAULT_ELEMENT_NAME);
				attribute.setName(name);
				// Each value is typed xs:string through makeString, so the receiver unmarshalls it
				// as XSString.
				attribute.getAttributeValues().add(makeString(AttributeValue.DEFAULT_ELEMENT_NAME, token.getProperty(groups[i], name)));
				statement.getAttributes().add(attribute);
			}
		}
		return statement;
	}

	/**
	 * No login wanted: NameID NONE_LOGIN.
	 */
	public static Subject makeNologinSubject() {
		return makeSubject(NameID.UNSPECIFIED, NONE_LOGIN);
	}

	/**
	 * No login wanted; application code (empty without ACL) and session key.
	 */
	public static Subject makeNologinSubject(boolean isAcl, String encApplCode, String encSessKey) {
		// The password slot is always empty here, and without ACL the application code slot is
		// empty too, so the session key still sits at index 2.
		return makeKeySubject(NameID.UNSPECIFIED, NONE_LOGIN, "", isAcl ? encApplCode : "", encSessKey);
	}

	/**
	 * Login at the IdP's form; application code and session key.
	 */
	public static Subject makeAuthSubject(String encApplCode, String encSessKey) {
		// The NameID carries CommonProvider.SUBJECT_EMPTY_ID instead of a user id, and the
		// password slot is empty.
		return makeKeySubject(NameID.UNSPECIFIED, CommonProvider.SUBJECT_EMPTY_ID, "", encApplCode, encSessKey);
	}

	/**
	 * Subject login: id, encrypted password, application code and session key.
	 */
	public static Subject makeAuthSubject(String id, String encPwd, String encApplCode, String encSessKey) {
		return makeKeySubject(NameID.ENTITY, id, encPwd, encApplCode, encSessKey);
	}

	/**
	 * Logs the object's XML at debug level.
	 */
	public static void printXMLObject(XMLObject xmlObject) {
		try {
			checkAndMarshall(xmlObject);
			// Logs the owner document of the object's DOM, so for an object marshalled inside a
			// parent the whole parent document is printed.
			log.debug(Util.domToStr(xmlObject.getDOM().getOwnerDocument(), true));
		} catch (MarshallingException e) {
			log.error("cannot marshall " + xmlObject.getElementQName(), e);
		}
	}

	private static Subject makeSubject(String format, String value) {
		Subject subject = (Subject) buildXMLObject(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameID = (NameID) buildXMLObject(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setFormat(format);
		nameID.setValue(value);
		subject.setNameID(nameID);
		return subject;
	}

	private static Subject makeKeySubject(String format, String id, String pwd, String applCode, String sessKey) {
		Subject subject = makeSubject(format, id);
		KeyInfo keyInfo = (KeyInfo) buildXMLObject(KeyInfo.DEFAULT_ELEMENT_NAME);
		// The order of this array is the positional layout of the three KeyValues; empty strings
		// keep later values at their index, so with no password the application code is still at 1
		// and the session key at 2.
		String[] values = { pwd, applCode, sessKey };
		for (int i = 0; i < values.length; i++) {
			KeyValue keyValue = (KeyValue) buildXMLObject(KeyValue.DEFAULT_ELEMENT_NAME);
			// Each value becomes the KeyValue's unknown child, an AttributeValue-named element
			// typed xs:string.
			keyValue.setUnknownXMLObject(makeString(AttributeValue.DEFAULT_ELEMENT_NAME, values[i]));
			keyInfo.getKeyValues().add(keyValue);
		}
		SubjectConfirmationData data = (SubjectConfirmationData) buildXMLObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		data.getUnknownXMLObjects().add(keyInfo);
		SubjectConfirmation confirmation = (SubjectConfirmation) buildXMLObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		// The three values travel in the KeyInfo inside this holder-of-key confirmation's
		// SubjectConfirmationData.
		confirmation.setMethod(SubjectConfirmation.METHOD_HOLDER_OF_KEY);
		confirmation.setSubjectConfirmationData(data);
		subject.getSubjectConfirmations().add(confirmation);
		return subject;
	}

	/**
	 * An element of xsi:type xs:string, so that it reads back as XSString.
	 */
	private static XSString makeString(QName elementName, String value) {
		// Building with XSString.TYPE_NAME as the type adds xsi:type xs:string to the element,
		// whatever its element name.
		XSString string = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
				.buildObject(elementName, XSString.TYPE_NAME);
		string.setValue(value);
		return string;
	}
}
