/*
 * Wraps a commons-pool GenericObjectPool so repository code can borrow and give back connections
 * through BizRepositoryPoolIF. The factory set on it decides how a connection goes back: a
 * BizDBConnectionFactory gets the connection itself, while any other factory's objects are
 * returned to the pool. getConfiguration reports the pool's limits and current counts, plus host,
 * port and authId when the factory is an LDAP one.
 */
package com.biz.app.common.pooling.impl;

import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.pooling.repository.impl.BizDBConnectionFactory;
import com.biz.app.common.pooling.repository.impl.BizLDAPConnectionFactory;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Repository connection pool: a GenericObjectPool of JDBC connections (built by a .jocl file) or of
 * LDAP connections (built by Digester).
 */
public class BizObjectPoolImpl extends GenericObjectPool implements BizRepositoryPoolIF {
	/**
	 * Own copy of the factory, kept so releaseConnection and getConfiguration can check its type.
	 */
	private PoolableObjectFactory factory;

	public PoolableObjectFactory getFactory() {
		return factory;
	}

	public void setFactory(PoolableObjectFactory factory) {
		// The pool is told first; if it rejects the new factory, this field keeps the old one.
		super.setFactory(factory);
		this.factory = factory;
	}

	public Object getConnection() throws Exception {
		return borrowObject();
	}

	/**
	 * A JDBC connection is closed (DBCP gives it back to this pool); anything else is returned.
	 */
	public void releaseConnection(Object connection) throws Exception {
		if (connection == null) {
			return;
		}
		if (factory instanceof BizDBConnectionFactory) {
			((BizDBConnectionFactory) factory).releaseConnection(connection);
		} else {
			returnObject(connection);
		}
	}

	public String getConfiguration() {
		StringBuffer info = new StringBuffer(getClass().getName()).append(" [factory=");
		info.append(factory == null ? null : factory.getClass().getName());
		if (factory instanceof BizLDAPConnectionFactory) {
			BizLDAPConnectionFactory ldap = (BizLDAPConnectionFactory) factory;
			info.append(", host=").append(ldap.getHost()).append(", port=").append(ldap.getPort())
					.append(", authId=").append(ldap.getAuthId());
		}
		info.append(", maxActive=").append(getMaxActive()).append(", maxIdle=").append(getMaxIdle())
				.append(", minIdle=").append(getMinIdle()).append(", maxWait=").append(getMaxWait())
				.append(", numActive=").append(getNumActive()).append(", numIdle=").append(getNumIdle())
				.append("]");
		return info.toString();
	}
}
