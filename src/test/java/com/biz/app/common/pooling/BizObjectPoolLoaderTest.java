/*
 * Checks the object pools built from the shipped configuration against the in-memory directory,
 * which is started once for the class. The tests that build pools put a fresh map into the
 * manager's shared pool map and put the original back in finally, so the pools that other test
 * classes use stay open. The lifecycle test also saves and restores the load-complete flags, the
 * DB pool's config file and the auto-loading switch, because the configuration is a singleton
 * shared across the JVM.
 */
package com.biz.app.common.pooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.biz.app.LdapTestServer;
import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolImpl;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.support.BizRepositoryPoolZenritixSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import netscape.ldap.LDAPConnection;

import org.apache.commons.dbcp.PoolingDriver;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Object pools from the shipped configuration.
 */
public class BizObjectPoolLoaderTest {
	/**
	 * Load-complete flags of the LDAP pool, the DB pool and the DB query map; the lifecycle test
	 * clears all three with setFlags and restores each saved value at the end.
	 */
	private static final String[] FLAGS = { "object-pool.ldap(0)[@load-complete]", "object-pool.db(0)[@load-complete]",
			"query-map.db(0)[@load-complete]" };

	@BeforeClass
	public static void setUp() throws Exception {
		// start returns at once if another class already started the server, and throws
		// IllegalStateException when port 10389 is taken.
		LdapTestServer.start();
	}

	/** loadObjectPool builds the DB pool from eamdb.jocl and the LDAP pool by Digester; main prints them. */
	@Test
	public void loadObjectPoolAndMain() throws Exception {
		BizObjectPoolManagerImpl manager = (BizObjectPoolManagerImpl) BizObjectPoolManagerImpl.getInstance();
		Map shared = manager.getPoolMap();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		// main then builds its pools into this empty map rather than the shared one; the finally
		// block restores both the map and System.out.
		manager.setPoolMap(new HashMap());
		try {
			// A closed eamdb pool left registered with PoolingDriver by an earlier stop would be
			// the one looked up below, so it is dropped first.
			dropClosedDbcpPool("eamdb");
			BizObjectPoolLoader.main(new String[0]);
		} finally {
			System.setOut(out);
			manager.setPoolMap(shared);
		}
		// The printed pools must include the LDAP pool's settings and the DB connection factory.
		assertTrue(buffer.toString(), buffer.toString().contains("host=127.0.0.1, port=10389, authId=cn=Directory Manager"));
		assertTrue(buffer.toString(), buffer.toString().contains("BizDBConnectionFactory"));

		BizRepositoryPoolIF db = (BizRepositoryPoolIF) new PoolingDriver().getConnectionPool("eamdb");
		Connection conn = (Connection) db.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("SELECT USER_STATUS FROM EAM_USER WHERE MEMBER_ID = 'locked'");
		assertTrue(rs.next());
		assertEquals("D", rs.getString(1));
		db.releaseConnection(conn);
	}

	/** The manager adds the LDAP pool once, lends from it, and destroys it. */
	@Test
	public void managerAddGetDestroy() throws Exception {
		BizObjectPoolManagerImpl manager = (BizObjectPoolManagerImpl) BizObjectPoolManagerImpl.getInstance();
		BizObjectPoolImpl pool = (BizObjectPoolImpl) BizObjectPoolLoader.getInstance().loadLDAPConnectionPool(
				"config/ldap-pool-rule.xml", "config/ldap-pool.xml");
		manager.addPool("test-pool", pool);
		// A second addPool under a name already held is ignored: assertSame shows that the first
		// pool is kept.
		manager.addPool("test-pool", new BizObjectPoolImpl());
		assertSame(pool, manager.getPool("test-pool"));
		LDAPConnection ld = (LDAPConnection) pool.getConnection();
		assertNotNull(ld.read(LdapTestServer.BASE_DN));
		pool.releaseConnection(ld);
		// After destroyPool the pool is closed, so getConnection throws IllegalStateException.
		manager.destroyPool("test-pool");
		try {
			pool.getConnection();
			fail("a destroyed pool lends nothing");
		} catch (IllegalStateException e) {
			// closed
		}
	}

	/** Lifecycle start with and without auto-loading, then stop. */
	@Test
	public void lifecycleStartAndStop() throws Exception {
		BizConfiguration config = BizConfiguration.getInstance();
		BizObjectPoolManagerImpl manager = (BizObjectPoolManagerImpl) BizObjectPoolManagerImpl.getInstance();
		Map shared = manager.getPoolMap();
		Object[] saved = new Object[FLAGS.length];
		for (int i = 0; i < FLAGS.length; i++) {
			saved[i] = config.getString(FLAGS[i]);
		}
		// own pools, own DBCP pool name, so the pools of other tests stay open
		config.setProperty("object-pool.db(0).config-file", "eamtest.jocl");
		manager.setPoolMap(new HashMap());
		try {
			// With every flag false nothing counts as loaded; with auto-loading off, start builds
			// only ldap-pool and marks its flag true.
			setFlags("false");
			config.setProperty("object-pool[@auto-loading]", "false");
			BizRepositoryPoolZenritixSupport.lifecycleEvent("start");
			assertNotNull(manager.getPool("ldap-pool"));
			assertNull(manager.getPool("eamdb"));
			assertEquals(Boolean.TRUE, Boolean.valueOf(config.getBoolean(FLAGS[0])));

			config.setProperty("object-pool[@auto-loading]", "true");
			// Auto-loading on makes start also build the DB pool, named eamdb in the fresh map.
			BizRepositoryPoolZenritixSupport.lifecycleEvent("start");
			BizObjectPoolImpl db = (BizObjectPoolImpl) manager.getPool("eamdb");
			assertNotNull(db);

			BizRepositoryPoolZenritixSupport.lifecycleEvent("stop");
			try {
				db.getConnection();
				fail("stop closes the pools");
			} catch (IllegalStateException e) {
				// closed
			}
		} finally {
			// Unregisters the DBCP pool that eamtest.jocl created; the config file and
			// auto-loading are reset to fixed values, not to saved ones.
			new PoolingDriver().closePool("eamtest");
			manager.setPoolMap(shared);
			config.setProperty("object-pool.db(0).config-file", "eamdb.jocl");
			config.setProperty("object-pool[@auto-loading]", "true");
			for (int i = 0; i < FLAGS.length; i++) {
				config.setProperty(FLAGS[i], saved[i]);
			}
		}
	}

	/** A stop earlier in this JVM (a web application's shutdown) leaves its closed DBCP pool registered. */
	private static void dropClosedDbcpPool(String name) throws Exception {
		// Tests whether a registered pool is closed by borrowing and returning one connection;
		// IllegalStateException means closed, and closePool unregisters it. An open pool or an
		// absent name is left alone.
		PoolingDriver driver = new PoolingDriver();
		if (java.util.Arrays.asList(driver.getPoolNames()).contains(name)) {
			BizObjectPoolImpl pool = (BizObjectPoolImpl) driver.getConnectionPool(name);
			try {
				pool.releaseConnection(pool.getConnection());
			} catch (IllegalStateException closed) {
				driver.closePool(name);
			}
		}
	}

	/**
	 * Writes the same value to all three load-complete flags.
	 */
	private static void setFlags(String value) {
		for (int i = 0; i < FLAGS.length; i++) {
			BizConfiguration.getInstance().setProperty(FLAGS[i], value);
		}
	}
}
