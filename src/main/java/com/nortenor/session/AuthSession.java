package com.nortenor.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensaml.saml2.core.Assertion;

/**
 * One user's login at the IdP: the SPs it has sent assertions to (RemoteSession per provider).
 */
public class AuthSession implements Serializable {

	private Map<String, RemoteSession> remoteSessions = new LinkedHashMap<String, RemoteSession>();

	public AuthSession(String ssoUser) {
	}

	public synchronized void addRemoteSessionByAssertion(String providerName, Assertion assertion) {
		remoteSessions.put(providerName, new RemoteSession(providerName, assertion));
	}

	/**
	 * A copy: callers remove names from it.
	 */
	public synchronized List<String> getRemoteSessionProviderNames() {
		return new ArrayList<String>(remoteSessions.keySet());
	}

	public synchronized void removeRemoteSession(String providerName) {
		remoteSessions.remove(providerName);
	}

	/**
	 * AuthnContextClassRefs this login satisfied.
	 */
	public synchronized Set getAuthClassList() {
		Set set = new HashSet();
		for (Iterator it = remoteSessions.values().iterator(); it.hasNext();) {
			set.add(((RemoteSession) it.next()).getAuthnContextClassRef());
		}
		return set;
	}
}
