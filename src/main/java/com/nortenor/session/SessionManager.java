/*
 * An in-memory singleton registry keyed by SSO user. sessionMap holds each user's AuthSession list
 * with the newest first. httpsessionMap holds each user's HTTP sessions by session id. authnMap
 * remembers recent AuthnRequests under provider name plus request id so repeats can be detected. A
 * logout, local or from a remote event through applyEvents, drops both user entries and can
 * invalidate the tracked HTTP sessions. The synchronized maps are backed by explicit locks around
 * check-then-put steps and iteration.
 */
package com.nortenor.session;

import com.nortenor.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;

public final class SessionManager {
    private static Logger log = Logger.getLogger(SessionManager.class);
    private final static SessionManager instance = new SessionManager();
    /**
     * Each value is a synchronized List of AuthSession; addSession puts new entries at index 0.
     */
    private final Map sessionMap = Collections.synchronizedMap(new HashMap());
    private final Map httpsessionMap = Collections.synchronizedMap(new HashMap());
    /**
     * A plain HashMap, touched only inside the synchronized addAuthnRequest.
     */
    private final Map authnMap = new HashMap();  // key: ProviderName + AuthnRequest ID

    private SessionManager() {}

    public static SessionManager getInstance() {
        return instance;
    }
    
    /**
     * Returns true when the same key is already stored, unless both requests are signed and have
     * equal IssueInstant. A first request under a key returns false and is stored. A repeated
     * unsigned request returns true and is not stored. A repeated signed request with the same
     * instant returns false and replaces the entry.
     */
    public synchronized boolean addAuthnRequest(AuthnRequest authnRequest) {
    	
    	// String.valueOf turns a null provider name into the text "null" at the front of the key.
    	String id = new StringBuilder(String.valueOf(authnRequest.getProviderName())).append(authnRequest.getID()).toString();
    	boolean result = false;    	
    	if(authnMap.containsKey(id)) {
    		AuthnRequest authnReq = (AuthnRequest)authnMap.get(id);
    		if(authnRequest.isSigned() && authnReq.isSigned() && 
    				authnReq.getIssueInstant().equals(authnRequest.getIssueInstant())) {

    		}else {
    			result = true;
    		}
    	}
    	
    	if(!result) {
    		authnMap.put(id, authnRequest);
    	}
    	
    	// 100건을 넘으면 5분 지난 요청을 정리
    	if(authnMap.size() > 100) {
    		Iterator iterator = authnMap.keySet().iterator();
    		// The cutoff is now minus five minutes; only entries issued before it are removed, so
    		// if all are recent the map stays above 100.
    		DateTime dateTime = new DateTime().minusMinutes(5);
    		List rmkey = new ArrayList();
    		while(iterator.hasNext())
            {
    			Object key = iterator.next();
            	authnRequest = (AuthnRequest)authnMap.get(key);
            	if(dateTime.compareTo(authnRequest.getIssueInstant()) > 0) {
            		rmkey.add(key);
            	}
            }
    		// Keys are collected first and removed after the loop, because removing while
    		// iterating the key set would throw ConcurrentModificationException.
    		for(int i = 0; i < rmkey.size(); i++) {
    			authnMap.remove(rmkey.get(i));
    		}
    	}    	
    	
    	return result;
    }

    /**
     * 로그아웃된사용자의 ssousername
     *
     */
    public void logoutSession(String ssouser) {
    	
    	long startTime = Util.getTime();

        log.debug(" ## sessionMap.size : "  + sessionMap.size());

        // Both entries are removed under their own locks, and the HTTP sessions are invalidated
        // afterwards with no lock held.
        synchronized(sessionMap) {
            sessionMap.remove(ssouser);
        }

        Map httpsessions = null;
        synchronized(httpsessionMap) {
        	httpsessions = (Map) httpsessionMap.remove(ssouser);
        }

        if(httpsessions == null)
            return;

        Iterator iterator = httpsessions.values().iterator();
        while(iterator.hasNext())
        {
            HttpSession httpsession = (HttpSession)iterator.next();
            if(httpsession != null) {
                try {
                    httpsession.invalidate();
                } catch (Exception e) {
                    log.debug("httpsession invalidated");
                }
            }
        }
        
        log.debug(Util.getProcTime("SP.logoutSession", startTime));
        
    }

    /**
     * Creation is re-checked under the sessionMap lock so two first calls for a user share one
     * list; index 0 is always the most recently added session.
     */
    public void addSession(String ssouser, AuthSession authSession) {

        List authSessions = (List)sessionMap.get(ssouser);
        if(authSessions == null) {
            synchronized (sessionMap) {
                authSessions = (List)sessionMap.get(ssouser);
                if(authSessions == null) {
                    authSessions = Collections.synchronizedList(new ArrayList());
                    sessionMap.put(ssouser, authSessions);
                }
            }
        }
        authSessions.add(0, authSession);

        log.debug(new StringBuilder("add AuthSession :").append(ssouser).append(" ").append(authSessions.size()));

    }

    public void addHttpSession(String ssouser, HttpSession httpSession) {

        Map sessions = (Map)httpsessionMap.get(ssouser);
        if(sessions == null) {
            synchronized (httpsessionMap) {
                sessions = (Map)httpsessionMap.get(ssouser);
                if(sessions == null) {
                    sessions = Collections.synchronizedMap(new HashMap());
                    httpsessionMap.put(ssouser, sessions);
                }
            }
        }

        // A session id is registered once; a later call with the same id keeps the first
        // HttpSession object.
        if(!sessions.containsKey(httpSession.getId())) {
            sessions.put(httpSession.getId(), httpSession);

            log.debug(new StringBuilder("add HTTPSession :").append(ssouser).append(" ").append(httpSession.getId()).append(" ").append(sessions.size()));

        }
    }


    /**
     * An unknown user gets a new list holding a fresh AuthSession. The last element, the oldest,
     * is returned: if getSession first creates [X] and addSession(A) follows, the list is [A, X]
     * and X is still returned.
     */
    public AuthSession getSession(String ssouser) {

        if(!sessionMap.containsKey(ssouser)) {
            synchronized(sessionMap) {
                if(!sessionMap.containsKey(ssouser)) {
                    List authSessions = Collections.synchronizedList(new ArrayList());
                    authSessions.add(new AuthSession(ssouser));
                    sessionMap.put(ssouser, authSessions);
                }
            }
        }

        List authSessions = (List)(sessionMap.get(ssouser));
        return (AuthSession)authSessions.get(authSessions.size() - 1);

    }

    /**
     * Returns false for null arguments, an unknown user, an empty class list, or when authSessionP
     * has none of the requested classes. Otherwise it returns true on the first stored non-null
     * session that either equals authSessionP or also holds one of the requested classes.
     */
    public boolean compareSession(String ssouser, AuthSession authSessionP, List authClassList) {

        if(ssouser == null || authSessionP  == null)
            return false;

        if(sessionMap.get(ssouser) == null)
            return false;

   	 	List list = (List)sessionMap.get(ssouser);
   	 	
   	 	boolean result = false;

    	for (int i = 0; i < list.size(); i++) {
    		AuthSession authSess = (AuthSession)list.get(i);
			if(authSess != null) {
				if(isRequestedAuthContext(authSessionP, authClassList)) {
					if(authSessionP.equals(authSess)) {
						result = true;
						break;
					} else {
						if(isRequestedAuthContext(authSess, authClassList)) {
							result = true;
							break;
						}
					}
				}
			}
		}
    	return result;
    }

    /**
     * Elements of authClassList must be AuthnContextClassRef; their string values are looked up in
     * the session's set of authenticated classes.
     */
    private boolean isRequestedAuthContext(AuthSession authSessionP, List authClassList) {
    	Set authedList = authSessionP.getAuthClassList();
    	for (int i = 0; i < authClassList.size(); i++) {
			 if(authedList.contains(((AuthnContextClassRef)authClassList.get(i)).getAuthnContextClassRef())) {
				 return true;
			 }
		}
    	return false;
    }

    /**
     * @return 	Map |key : 계정  value : ssoProvider|
     */
    public Map getSessionUserMap() {

        HashMap resultMap = new HashMap();

        // Iteration over a synchronizedMap needs this explicit lock; each user maps to the
        // provider names of the newest session at index 0.
        synchronized(sessionMap) {
            Iterator iterator = sessionMap.keySet().iterator();
            while(iterator.hasNext()) {
                
                Object user = iterator.next();
                List authSessions = (List)sessionMap.get(user);
                AuthSession session = ((AuthSession)authSessions.get(0));
                resultMap.put(user, session.getRemoteSessionProviderNames());
            }
        }
        return resultMap;
    }

    /**
     * @return 	Map     key : ssoprovider value : 계정목록(list)
     */
    public Map getSessionProviderMap() {

        HashMap resultMap = new HashMap();

        // Inverts the user view. For example, u1 with providers [p1, p2] and u2 with [p1] give
        // {p1: [u1, u2], p2: [u1]}, with users in map iteration order.
        synchronized(sessionMap) {
            Iterator iterator = sessionMap.keySet().iterator();
            while(iterator.hasNext())
            {

                Object user = iterator.next();
                List authSessions = (List)sessionMap.get(user);

                AuthSession session = ((AuthSession)authSessions.get(0));
                List providerNames = session.getRemoteSessionProviderNames();
                for(int j = 0; j < providerNames.size(); j++)
                {

                    Object prov = providerNames.get(j);
                    if(!resultMap.containsKey(prov)) {
                        resultMap.put(prov, new ArrayList());
                    }
                    ((List)resultMap.get(prov)).add(user);
                }
            }
        }
        return resultMap;
    }

    /**
     * Login events are only logged; a logout removes the user and invalidates their HTTP sessions.
     */
    public void applyEvents(SessionEvent event) {

        if(event == null)
            return;
        
        log.debug(event);
        
        if(!event.isLogin()) {
            this.logoutSession(event.getId());
        }
    }

    /**
     * Every element must be a SessionEvent, and they are applied in list order.
     */
    public void applyEvents(List events) {
        if(events == null || events.isEmpty())
            return;
        
        log.debug(events);

        SessionEvent event;
        for(int i=0; i<events.size(); i++) {
            event = (SessionEvent)events.get(i);
            if(!event.isLogin()) {
                this.logoutSession(event.getId());
            }
        }
    }

    /**
     * With invalidate false the user is no longer tracked, but their HTTP sessions stay valid.
     */
    public void logoutSession(String ssouser, boolean invalidate) {

        synchronized(sessionMap) {
            sessionMap.remove(ssouser);
        }

        Map httpsessions = null;
        synchronized(httpsessionMap) {
        	httpsessions = (Map)httpsessionMap.remove(ssouser);
        }

        if(httpsessions == null) {
        	log.debug(new StringBuilder("no httpSession ").append(ssouser));
            return;
        }

        Iterator iterator = httpsessions.values().iterator();
        while(iterator.hasNext()) {
            HttpSession httpsession = (HttpSession)iterator.next();
            if(httpsession != null && invalidate) {
                try {
                    httpsession.invalidate();
                } catch (Exception e) {
                    log.debug("httpsession invalidated");
                }
            }
        }

    }

}
