/*
 * Serializable record of one authentication with a remote party: provider id, issue instant and
 * authentication context class, taken either from a received Assertion or from an AuthnRequest.
 */
package com.nortenor.session;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;

public class RemoteSession implements Serializable {

    private String providerId;
    private DateTime issueInstant;
    private String authnContextClassRef;
    
    public RemoteSession(String providerName, Assertion assertion) {
    	this.providerId = providerName;
    	this.issueInstant = assertion.getIssueInstant();
    	// Needs at least one AuthnStatement with a class reference; only the first statement is
    	// read.
    	this.authnContextClassRef = assertion.getAuthnStatements()
    		.get(0).getAuthnContext()
    		.getAuthnContextClassRef().getAuthnContextClassRef();
    }
    
    /**
     * Only the first requested class reference is kept, and any further ones are dropped.
     */
    public RemoteSession(AuthnRequest authnRequest) {
    	// Taken from the request's optional ProviderName attribute, so this can be null.
    	this.providerId = authnRequest.getProviderName();
    	this.issueInstant = authnRequest.getIssueInstant();
    	// RequestedAuthnContext is optional: then no class is asked for
    	this.authnContextClassRef = authnRequest.getRequestedAuthnContext() == null ? null : authnRequest
    		.getRequestedAuthnContext()
    		.getAuthnContextClassRefs().get(0)
    		.getAuthnContextClassRef();
    }
    
    public String getProviderId() {
    	return providerId;
    }
    
    public DateTime getIssueInstant() {
    	return issueInstant;
    }
    
    public String getAuthnContextClassRef() {
    	return authnContextClassRef;
    }
}
