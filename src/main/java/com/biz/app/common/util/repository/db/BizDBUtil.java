/*
 * Static JDBC helpers: closing a Statement or Connection without throwing, getting a connection
 * from a DataSource found in JNDI, and binding a DBCP BasicDataSource into JNDI.
 */
package com.biz.app.common.util.repository.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * JDBC helpers: quiet close, JNDI data source lookup and registration.
 */
public class BizDBUtil {
	private static final Logger LOG = Logger.getLogger(BizDBUtil.class);

	private BizDBUtil() {
	}

	/**
	 * Null is ignored and a SQLException on close is only logged, so this can run in finally
	 * blocks without hiding the first error.
	 */
	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				LOG.error(e);
			}
		}
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * A connection from the DataSource bound under jndiName.
	 */
	public static Connection getConnection(String jndiName) throws NamingException, SQLException {
		// Uses the default JNDI environment; a name bound to something other than a DataSource
		// fails with ClassCastException.
		DataSource dataSource = (DataSource) new InitialContext().lookup(jndiName);
		return dataSource.getConnection();
	}

	/**
	 * Binds a DBCP BasicDataSource under name. Empty factory and provider URL use the default context.
	 */
	public static void registerBasicDataSource(String contextFactory, String providerUrl, String name,
			String driver, String url, String user, String password) throws NamingException {
		Hashtable env = new Hashtable();
		// Only non-empty settings go into the environment; the others fall back to the default
		// JNDI configuration.
		if (contextFactory != null && !"".equals(contextFactory)) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		}
		if (providerUrl != null && !"".equals(providerUrl)) {
			env.put(Context.PROVIDER_URL, providerUrl);
		}
		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(driver);
		dataSource.setUrl(url);
		dataSource.setUsername(user);
		dataSource.setPassword(password);
		// rebind replaces any object already bound under name.
		new InitialContext(env).rebind(name, dataSource);
	}
}
