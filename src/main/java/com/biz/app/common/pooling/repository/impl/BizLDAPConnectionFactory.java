/*
 * Supplies LDAP connections to an object pool. makeObject opens and authenticates a connection
 * with the stored host, port, id and password and sets its search limits. validateObject reports
 * whether the connection is still connected, and destroyObject disconnects it. Activate and
 * passivate only log, so a pooled connection keeps its session and search settings between
 * borrows. The settings are plain fields, filled by the constructor or the setters, and must be
 * set before the pool first calls makeObject.
 */
package com.biz.app.common.pooling.repository.impl;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

/**
 * <pre>
 * Repository pool factory
 * </pre>
 */
public class BizLDAPConnectionFactory implements PoolableObjectFactory {
	/**
	 * logger for debug
	 */
    private static final Logger LOG = Logger.getLogger(BizLDAPConnectionFactory.class);

    /**
     * Read on every makeObject call, so a setter change affects only connections made after it.
     */
    private String host = null;
	private int port = 0;
	private String authId = null;
	private String authPassword = null;

	/**
	 * Constructor
	 */
	public BizLDAPConnectionFactory() {}

	/**
	 * Constructor
	 *
	 * @param host host name
	 * @param port port
	 * @param authId authentication id
	 * @param authPassword authentication password
	 */
	public BizLDAPConnectionFactory(String host, int port, String authId, String authPassword) {
		this.host = host;
		this.port = port;
		this.authId = authId;
		this.authPassword = authPassword;
	}

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getAuthId() {
		return authId;
	}
	public void setAuthId(String authId) {
		this.authId = authId;
	}
	public String getAuthPassword() {
		return authPassword;
	}
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#activateObject(java.lang.Object)
	 */
	public void activateObject(Object connection) throws Exception {
		LOG.debug("activateObject : " + connection + "(" + connection.hashCode() + ")");
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#destroyObject(java.lang.Object)
	 */
	public void destroyObject(Object connection) throws Exception {
		// Null is tolerated here, unlike the other callbacks, which call hashCode on the argument
		// at once.
		if(connection == null) {
			return;
		}
		LOG.debug("destroyObject : " + connection + "(" + connection.hashCode() + ")");
		// Objects of other types are left alone, and a disconnect failure is logged rather than
		// thrown so the pool can finish destroying the object.
		if(connection instanceof LDAPConnection) {
			LDAPConnection conn = (LDAPConnection) connection;
			if(conn.isConnected()) {
				try {
					conn.disconnect();
				} catch (LDAPException le) {
                    LOG.error(le);
				}
	    	}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#makeObject()
	 */
	public Object makeObject() throws Exception {
		LDAPConnection ld = new LDAPConnection();
        try {
            // If connect or the constraint setup throws LDAPException, the error is only logged
            // and the unconnected object is still returned; validateObject will then report it as
            // not connected.
            ld.connect(host, port, authId, authPassword);
            LDAPSearchConstraints constraints = ld.getSearchConstraints();
            constraints.setBatchSize(0);
            // Searches on connections from this factory return at most 10000 entries.
            constraints.setMaxResults(10000);
            // The modified constraints are set back on the connection so they become its defaults
            // for later searches.
            ld.setSearchConstraints(constraints);
        } catch(LDAPException le) {
            LOG.error(le);
        }
        LOG.debug("makeObject : " + ld + "(" + ld.hashCode() + ")");
        return ld;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#passivateObject(java.lang.Object)
	 */
	public void passivateObject(Object connection) throws Exception {
		LOG.debug("passivateObject : " + connection + "(" + connection.hashCode() + ")");
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.PoolableObjectFactory#validateObject(java.lang.Object)
	 */
	public boolean validateObject(Object connection) {
		LOG.debug("validateObject : " + connection + "(" + connection.hashCode() + ")");
		// Any object that is not an LDAPConnection causes a ClassCastException; validity is judged
		// only by the connected flag, and no query is sent here.
		return ((LDAPConnection)connection).isConnected();
	}
}
