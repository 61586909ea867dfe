package com.biz.app;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.dbcp.PoolingDriver;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.support.BizRepositoryPoolZenritixSupport;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldif.LDIFReader;

/**
 * The sample directory for tests: UnboundID's in-memory server on 127.0.0.1:10389, schema
 * checking off, loaded from <code>ldap/sample.ldif</code>. One server per JVM; it fails when the port is taken.
 */
public class LdapTestServer {

	public static final int PORT = 10389;
	public static final String BASE_DN = "o=Government of Korea,c=KR";
	public static final String MANAGER_DN = "cn=Directory Manager";
	public static final String MANAGER_PASSWORD = "secret";

	private static InMemoryDirectoryServer server;
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials(MANAGER_DN, MANAGER_PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), PORT, null));
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		InputStream in = LdapTestServer.class.getClassLoader().getResourceAsStream("ldap/sample.ldif");
		try {
			server.importFromLDIF(true, new LDIFReader(in));
		} finally {
			in.close();
		}
		try {
			server.startListening();
		} catch (Exception e) {
			throw new IllegalStateException("127.0.0.1:" + PORT + " is taken (another directory or build): the tests need it", e);
		}
		started = true;
	}

	/**
	 * Starts the directory and the EAM pools (lifecycle start). A pool closed by a web
	 * application's stop earlier in this JVM is dropped first, so it is made again.
	 */
	public static synchronized void startPools() throws Exception {
		start();
		Map pools = ((BizObjectPoolManagerImpl) BizObjectPoolManagerImpl.getInstance()).getPoolMap();
		String[][] flags = { { "ldap-pool", "object-pool.ldap(0)[@load-complete]" }, { "eamdb", "object-pool.db(0)[@load-complete]" } };
		for (int i = 0; i < flags.length; i++) {
			BizRepositoryPoolIF pool = (BizRepositoryPoolIF) pools.get(flags[i][0]);
			try {
				if (pool != null) pool.releaseConnection(pool.getConnection());
			} catch (IllegalStateException closed) {
				pools.remove(flags[i][0]);
				BizConfiguration.getInstance().setProperty(flags[i][1], "false");
				if (i == 1) new PoolingDriver().closePool(flags[i][0]);
			}
		}
		BizRepositoryPoolZenritixSupport.lifecycleEvent("start");
	}

	/**
	 * A manager connection to the directory.
	 */
	public static LDAPConnection connect() throws Exception {
		return new LDAPConnection("127.0.0.1", PORT, MANAGER_DN, MANAGER_PASSWORD);
	}
}
