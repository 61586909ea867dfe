package com.biz.app.support.eam.ldap;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.support.eam.BizApplicationLoader;
import com.nortenor.config.SSOConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The applications a user's roles grant (sample roles: test A, user1 R, user2 G).
 */
public class BizEamCertSupportTest {

	@BeforeClass
	public static void setUp() throws Exception {
		LdapTestServer.startPools();
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	/**
	 * From the preloaded catalogue (mode local loads it); the preloaded tree stays untouched.
	 */
	@Test
	public void accessibleApplicationPreloaded() throws Exception {
		BizEamCertSupport support = new BizEamCertSupport();
		assertGrants(support, true);
		BizApplication preloaded = BizApplicationLoader.getApplication("APPL000005");
		assertNull(preloaded.findResource("RESC050200").getPermission());
		assertSame(preloaded, preloaded.findResource("RESC050200").getParent());
	}

	/**
	 * Read from LDAP (application preload off).
	 */
	@Test
	public void accessibleApplicationFromLdap() throws Exception {
		BizEamCertSupport support = new BizEamCertSupport();
		Field readMemory = BizEamCertSupport.class.getDeclaredField("readMemory");
		readMemory.setAccessible(true);
		readMemory.set(null, Boolean.FALSE);
		GenericObjectPool pool = (GenericObjectPool) BizObjectPoolManagerImpl.getInstance().getPool("ldap-pool");
		int active = pool.getNumActive();
		try {
			assertGrants(support, false);
			// mode local: direct connections, the pool gets back what it lent
			assertEquals(active, pool.getNumActive());
		} finally {
			readMemory.set(null, Boolean.TRUE);
		}
	}

	/**
	 * A "+" role gives each of its resources the permission of its own grant.
	 */
	@Test
	public void plusRoleGrantsEachResourceItsPermission() throws Exception {
		String roleDn = "cn=ROLE002,ou=roles,ou=pmi,ou=KINS," + LdapTestServer.BASE_DN, grant = "KINS^@^RESC050102^@^R^@^3";
		LDAPConnection ld = LdapTestServer.connect();
		try {
			ld.modify(roleDn, new Modification(ModificationType.ADD, "eamRlapCode", grant));
			String one = new BizEamCertSupport().getAccessibleApplicationInfo("KINS", "user1", "APPL000005");
			assertTrue(one, one.matches("(?s).*code=\"RESC050102\"[^>]*permission=\"3\".*")
					&& one.matches("(?s).*code=\"RESC050201\"[^>]*permission=\"1\".*"));
		} finally {
			ld.modify(roleDn, new Modification(ModificationType.DELETE, "eamRlapCode", grant));
			ld.close();
		}
	}

	private void assertGrants(BizEamCertSupport support, boolean subtrees) {
		// A: the whole application with the role's permission 15
		String all = support.getAccessibleApplicationInfo("KINS", "test", "APPL000005");
		assertTrue(all, all.startsWith("<application") && all.contains("code=\"APPL000005\"") && all.contains("permission=\"15\""));
		for (String code : new String[] { "RESC050100", "RESC050101", "RESC050102", "RESC050200", "RESC050201", "RESC050211" }) {
			assertTrue(code, all.contains("code=\"" + code + "\""));
		}
		// R: one resource under its parent, permission from the grant (+ role)
		String one = support.getAccessibleApplicationInfo("KINS", "user1", "APPL000005");
		assertTrue(one, one.contains("code=\"RESC050200\"") && one.contains("code=\"RESC050201\" name=\"Menu 2-1\" value=\"/menu2/page1\" order=\"1\" permission=\"1\""));
		assertFalse(one, one.contains("RESC050100"));
		// G: the group's resources with the role's permission 3
		String group = support.getAccessibleApplicationInfo("KINS", "user2", "APPL000005");
		assertTrue(group, group.contains("code=\"RESC050200\" name=\"Menu 2\" value=\"/menu2\" order=\"2\" permission=\"3\"")
				&& group.contains("code=\"RESC050102\"") && group.contains("code=\"RESC050100\""));
		assertFalse(group, group.contains("RESC050101"));
		assertEquals(group, subtrees, group.contains("RESC050211"));
		// no role: the application without resources
		assertFalse(support.getAccessibleApplicationInfo("KINS", "expired", "APPL000005").contains("<resource"));
	}
}
