/*
 * Wraps the DBCP poolable connection factory so that each pool lifecycle callback (make, activate,
 * validate, passivate, destroy) writes a debug line with the connection and its hash code, then
 * hands off to the parent behaviour unchanged. The hash code lets one physical connection be
 * followed through the pool's calls in the log. releaseConnection is separate from those
 * callbacks: it closes a JDBC connection directly and logs, rather than throws, any SQLException.
 */
package com.biz.app.common.pooling.repository.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.log4j.Logger;

/**
 * <pre>
 * DB Connection factory
 * </pre>
 */
public class BizDBConnectionFactory extends PoolableConnectionFactory {
	/**
	 * logger for debug
	 */
	private static final Logger LOG = Logger.getLogger(BizDBConnectionFactory.class);

	/**
	 * constructor
	 * 
	 * @param connFactory connection factory
	 * @param pool object pool
	 * @param stmtPoolFactory statement pool factory
	 * @param validationQuery SQL string for validation check
	 * @param defaultReadOnly default read only flag
	 * @param defaultAutoCommit default auto commit flag
	 * @param defaultTransactionIsolation tx isolation level
	 */
	public BizDBConnectionFactory(ConnectionFactory connFactory, ObjectPool pool
			, KeyedObjectPoolFactory stmtPoolFactory, String validationQuery
			, boolean defaultReadOnly, boolean defaultAutoCommit, int defaultTransactionIsolation) {
		// All settings go straight to the parent; this class keeps no state of its own apart from
		// the logger.
		super(connFactory,pool,stmtPoolFactory,validationQuery,defaultReadOnly,defaultAutoCommit,defaultTransactionIsolation);
	}

	/**
     * release connection
     *
     *@param connection connection object
     */
    public void releaseConnection(Object connection) {
    	// Anything that is null or not a java.sql.Connection is ignored without a log entry.
    	if(connection != null && connection instanceof Connection) {
    		Connection conn = (Connection) connection;
    		try {
				// Already closed connections are skipped, and an SQLException from isClosed or
				// close is only logged, so callers of releaseConnection never see a failure.
				if(!conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException se) {
                LOG.error(se);
			}
    	}
    }

	/* (non-Javadoc)
	 * @see org.apache.commons.dbcp.PoolableConnectionFactory#activateObject(java.lang.Object)
	 */
	public void activateObject(Object connection) throws Exception {
		// The hashCode call means a null argument fails with NullPointerException here, before the
		// parent is reached; the same holds for the other logging callbacks.
		LOG.debug("activateObject : " + connection + "(" + connection.hashCode() + ")");
		super.activateObject(connection);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.dbcp.PoolableConnectionFactory#destroyObject(java.lang.Object)
	 */
	public void destroyObject(Object connection) throws Exception {
		LOG.debug("destroyObject : " + connection + "(" + connection.hashCode() + ")");
		super.destroyObject(connection);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.dbcp.PoolableConnectionFactory#makeObject()
	 */
	public Object makeObject() throws Exception {
		// Logging follows the parent call because the connection only exists once the parent has
		// made it.
		Object connection = super.makeObject();
		LOG.debug("makeObject : " + connection + "(" + connection.hashCode() + ")");
		return connection;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.dbcp.PoolableConnectionFactory#passivateObject(java.lang.Object)
	 */
	public void passivateObject(Object connection) throws Exception {
		LOG.debug("passivateObject : " + connection + "(" + connection.hashCode() + ")");
		super.passivateObject(connection);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.dbcp.PoolableConnectionFactory#validateObject(java.lang.Object)
	 */
	public boolean validateObject(Object connection) {
		LOG.debug("validateObject : " + connection + "(" + connection.hashCode() + ")");
		// The parent's verdict is returned unchanged; this override only adds the log line.
		return super.validateObject(connection);
	}
}
