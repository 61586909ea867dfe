package com.biz.app.common.repository.dao.ldap;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.common.repository.dao.BizLoginDao;
import com.biz.app.common.repository.dao.BizRepositoryDaoLoader;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

/**
 * The LDAP query engine under the login DAO: the login.* maps and the updates the login rests on.
 */
public class BizLoginDaoImplTest {

	private static BizLoginDao dao;

	@BeforeClass
	public static void setUp() throws Exception {
		LdapTestServer.startPools();
		dao = (BizLoginDao) BizRepositoryDaoLoader.getRepositoryDao("login", "ldap-pool", BizRepositoryDaoLoader.REPOSITORY_LDAP);
	}

	/**
	 * The user map with the policy merged; an empty map (never null) for an unknown user or site,
	 * and filter values are escaped.
	 */
	@Test
	public void userMaps() {
		Map user = dao.getUserMap("KINS", "test", true);
		assertEquals("test", user.get("USER_ID"));
		assertEquals("1212", user.get("USER_PASSWORD"));
		assertEquals("C", user.get("USER_STATUS"));
		assertEquals("0", user.get("PASSWORD_MISMATCH_COUNT"));
		assertEquals("5", user.get("PASS_MISMATCH_ALLOW"));
		assertEquals("90", user.get("PASS_VALID_DAY"));
		assertEquals("D002", user.get("DEPT_CODE"));
		assertTrue(user.containsKey("LAST_LOGIN_TIME"));
		assertEquals("test", dao.getUserMapByCertification("KINS", "uid=test,ou=people,ou=KINS,o=Government of Korea,c=KR", false).get("USER_ID"));
		assertTrue(dao.getUserMap("KINS", "nobody", true).isEmpty());
		assertTrue(dao.getUserMap("KINS", "*", true).isEmpty());
		assertTrue(dao.getUserMap("NOSITE", "test", true).isEmpty());
		assertTrue(dao.getPolicy("KINS", "NOPOLICY").isEmpty());
		assertEquals("POLICY001", dao.getSiteDefaultPolicyCode("KINS").get("POLICY_CODE"));
	}

	/**
	 * Each mismatch raises the count without touching the status; the allowed count disables the
	 * user; an access resets the count and records time and IP.
	 */
	@Test
	public void mismatchAndAccessInfo() throws Exception {
		String id = "lock" + Long.toString(System.nanoTime(), 36);
		LDAPConnection ld = LdapTestServer.connect();
		try {
			ld.add(new Entry("uid=" + id + ",ou=people,ou=KINS,o=Government of Korea,c=KR", new Attribute("objectClass", "eamUser"),
					new Attribute("uid", id), new Attribute("eamStatus", "C"), new Attribute("eamPolicyCode", "POLICY001"),
					new Attribute("eamPwdMismatchCount", "0")));
			for (int i = 1; i < 5; i++) {
				dao.increasePasswordMismatch("KINS", id);
				assertEquals(String.valueOf(i), dao.getUserMap("KINS", id, false).get("PASSWORD_MISMATCH_COUNT"));
				assertEquals("C", dao.getUserMap("KINS", id, false).get("USER_STATUS"));
			}
			dao.increasePasswordMismatch("KINS", id);
			assertEquals("D", dao.getUserMap("KINS", id, false).get("USER_STATUS"));

			dao.increasePasswordMismatch("KINS", id);
			dao.modifyUserAccessInfo("KINS", id, "127.0.0.1");
			Map user = dao.getUserMap("KINS", id, false);
			assertEquals("0", user.get("PASSWORD_MISMATCH_COUNT"));
			assertEquals(14, ((String) user.get("LAST_LOGIN_TIME")).length());
			assertEquals("127.0.0.1", ld.getEntry("uid=" + id + ",ou=people,ou=KINS,o=Government of Korea,c=KR").getAttributeValue("eamLastLoginIp"));
		} finally {
			ld.delete("uid=" + id + ",ou=people,ou=KINS,o=Government of Korea,c=KR");
			ld.close();
		}
	}
}
