package com.biz.app.support.eam.ldap;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.support.sso.BizSSOSupport;
import com.biz.app.support.util.BizZenritixSupportUtil;
import com.nortenor.config.SSOConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Users and departments on the sample directory, mirrored to the H2 sync repository.
 */
public class BizEamManagerSupportTest {

	private static final String SITE = "KINS";
	private static final String ROOT = "ou=KINS,o=Government of Korea,c=KR";
	private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);
	private static final String USER = " FROM EAM_USER U LEFT JOIN EAM_USER_DETAIL D ON D.MEMBER_ID = U.MEMBER_ID WHERE U.MEMBER_ID = ?";
	private static final String MANAGER = "SELECT MANAGER_ID FROM EAM_DEPT WHERE DEPT_CODE = ?";

	@BeforeClass
	public static void setUp() throws Exception {
		LdapTestServer.startPools();
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	/**
	 * Users: create (both forms), check, modify (both forms), remove; a duplicate id and a wrong
	 * department are refused. H2 gets what LDAP gets, and its login refuses a disabled user.
	 */
	@Test
	public void users() throws Exception {
		String id = "u" + RUN;
		assertEquals(1, createUser(id, "D002").status);
		assertEquals("KINS/HQ/Security", attr(userDn(id), "eamDeptName"));
		assertEquals("D002", sql("SELECT DEPT_CODE FROM EAM_USER WHERE MEMBER_ID = ?", id));
		assertEquals(-1, createUser(id, "D002").status);
		assertEquals(-1, createUser("x" + RUN, "NODEPT").status);
		assertNull(attr(userDn("x" + RUN), "uid"));
		assertEquals(-1, BizEamManagerSupport.checkUserExist(SITE, id).status);
		assertEquals(1, BizEamManagerSupport.checkUserExist(SITE, "x" + RUN).status);

		Map userMap = new HashMap();
		userMap.put("userId", "m" + RUN);
		userMap.put("memberId", "m" + RUN);
		userMap.put("userName", "Map User");
		userMap.put("deptCode", "D001");
		userMap.put("deptName", "KINS/HQ");
		assertEquals(1, BizEamManagerSupport.createUser(SITE, userMap).status);
		assertEquals("KINS/HQ-Map User", attr(userDn("m" + RUN), "eamFullName"));

		assertEquals(1, BizEamManagerSupport.modifyUser(SITE, id, "pw2", "Kim Two", null, null, null, "kim2@kins.example", null,
				"M", null, "dev", null, null, null, "POLICY001", "C").status);
		assertEquals("Kim Two", attr(userDn(id), "cn"));
		assertEquals("kim2@kins.example", sql("SELECT EMAIL FROM EAM_USER_DETAIL WHERE MEMBER_ID = ?", id));
		same(userDn(id), "userPassword", "SELECT USER_PASSWORD" + USER, id);
		userMap = new HashMap();
		userMap.put("userId", id);
		userMap.put("userName", "Kim Three");
		userMap.put("email", "kim3@kins.example");
		assertEquals(1, BizEamManagerSupport.modifyUser(SITE, userMap).status);
		for (String[] pair : new String[][] { { "cn", "USER_NAME" }, { "mail", "EMAIL" }, { "title", "JOB_NAME" } }) {
			same(userDn(id), pair[0], "SELECT " + pair[1] + USER, id);
		}
		assertEquals("dev", attr(userDn(id), "title"));
		userMap = new HashMap();
		userMap.put("userId", "m" + RUN);
		userMap.put("userStatus", "D");
		assertEquals(1, BizEamManagerSupport.modifyUser(SITE, userMap).status);
		assertEquals("D", attr(userDn("m" + RUN), "eamStatus"));
		assertEquals("Map User", attr(userDn("m" + RUN), "cn"));
		same(userDn("m" + RUN), "eamStatus", "SELECT USER_STATUS" + USER, "m" + RUN);
		same(userDn("m" + RUN), "cn", "SELECT USER_NAME" + USER, "m" + RUN);
		assertEquals(10010, dbLogin("m" + RUN));

		// a sync insert failing midway (e-mail longer than its column): its connection goes back to the pool
		GenericObjectPool pool = (GenericObjectPool) BizObjectPoolManagerImpl.getInstance().getPool("eamdb");
		int active = pool.getNumActive();
		assertEquals(0, BizEamManagerSupport.createUser(SITE, "l" + RUN, "1212", "Kim", null, null, null, String.format("%0129d", 0),
				null, "M", null, "dev", null, null, null, "POLICY001", "C", "D002").status);
		assertEquals(active, pool.getNumActive());

		assertEquals(1, BizEamManagerSupport.removeUser(SITE, new String[] { id, "m" + RUN, "l" + RUN }).status);
		assertNull(attr(userDn(id), "uid"));
		assertNull(sql("SELECT MEMBER_ID FROM EAM_USER WHERE MEMBER_ID = ?", "m" + RUN));
	}

	/**
	 * Users (and a department's manager) with converted ids (info.encrypt.id=1): stored converted,
	 * found and removed by the plain id, the sync repository keeping plain ids.
	 */
	@Test
	public void usersWithConvertedIds() throws Exception {
		Properties properties = new Properties();
		properties.load(new java.io.FileInputStream("home/idp/cfg/dsserver.properties"));
		properties.setProperty("info.encrypt.id", "1");
		File file = File.createTempFile("dsserver", ".properties");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		properties.store(out, null);
		out.close();
		SSOConfig.getInstance().loadConfigure(file.getPath());
		try {
			String id = "e" + RUN;
			String stored = BizZenritixSupportUtil.convertData(1, "id", id);
			assertFalse(id.equals(stored));
			assertEquals(1, createUser(id, "D002").status);
			assertEquals(stored, attr(userDn(stored), "uid"));
			assertEquals(stored, sql("SELECT USER_ID FROM EAM_USER WHERE MEMBER_ID = ?", id));
			assertEquals(-1, BizEamManagerSupport.checkUserExist(SITE, id).status);
			// A department with a converted manager id: set, then cleared
			String dept = "E" + RUN, deptDn = "ou=Conv" + RUN + ",ou=departments," + ROOT;
			assertEquals(1, BizEamManagerSupport.createDept(SITE, "*", null, null, "Conv" + RUN, dept).status);
			assertEquals(1, BizEamManagerSupport.modifyDept(SITE, "*", dept, null, null, id, "Conv" + RUN).status);
			assertEquals(stored, attr(deptDn, "eamManagerId"));
			assertEquals(dept, attr(userDn(stored), "eamDeptCode"));
			assertEquals(dept, sql("SELECT DEPT_CODE FROM EAM_DEPT_USER WHERE MEMBER_ID = ?", id));
			assertEquals(1, BizEamManagerSupport.modifyDept(SITE, "*", dept, null, null, "", "Conv" + RUN).status);
			assertNull(attr(deptDn, "eamManagerId"));
			assertNull(attr(userDn(stored), "eamDeptCode"));
			assertNull(sql("SELECT DEPT_CODE FROM EAM_DEPT_USER WHERE MEMBER_ID = ?", id));
			assertEquals(1, BizEamManagerSupport.removeDept(SITE, new String[] { dept }).status);
			assertEquals(1, BizEamManagerSupport.removeUser(SITE, new String[] { id }).status);
			assertNull(attr(userDn(stored), "uid"));
			assertNull(sql("SELECT USER_ID FROM EAM_USER WHERE MEMBER_ID = ?", id));
		} finally {
			SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		}
	}

	/**
	 * Departments: a top-level and a sub department, members in and out, manager set and cleared, name,
	 * a manager who is also a member, then the removal of the tree detaches members, role links and
	 * admin policies; H2 agrees with LDAP at each step.
	 */
	@Test
	public void departments() throws Exception {
		String top = "T" + RUN, child = "C" + RUN, m1 = "a" + RUN, m2 = "b" + RUN, m3 = "c" + RUN;
		for (String id : new String[] { m1, m2, m3 }) assertEquals(1, createUser(id, "D002").status);
		String topDn = "ou=Top" + RUN + ",ou=departments," + ROOT;
		String childDn = "ou=Child" + RUN + "," + topDn;

		assertEquals(1, BizEamManagerSupport.createDept(SITE, "*", new String[0], null, "Top" + RUN, top).status);
		assertEquals(top, attr(topDn, "eamParentDeptCode"));
		assertEquals("KINS/Top" + RUN, attr(topDn, "eamDeptFullName"));
		assertEquals(top, sql("SELECT PARENT_DEPT_CODE FROM EAM_DEPT WHERE DEPT_CODE = ?", top));
		assertEquals(-1, BizEamManagerSupport.createDept(SITE, "*", null, null, "Again" + RUN, top).status);

		assertEquals(1, BizEamManagerSupport.createDept(SITE, top, new String[] { m1 }, null, "Child" + RUN, child).status);
		assertEquals(top, attr(childDn, "eamParentDeptCode"));
		assertEquals(child, attr(userDn(m1), "eamDeptCode"));
		for (String id : new String[] { m1, m2 }) sameDept(id);

		// m2 and m3 in, m1 out, m3 manager, new name
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, top, child, new String[] { m2, m3 }, new String[] { m1 }, m3, "Renamed" + RUN).status);
		assertEquals(m3, attr(childDn, "eamManagerId"));
		same(childDn, "eamManagerId", MANAGER, child);
		assertEquals("Renamed" + RUN, attr(childDn, "eamDeptName"));
		assertEquals(child, attr(userDn(m2), "eamDeptCode"));
		assertEquals(child, attr(userDn(m3), "eamDeptCode"));
		assertNull(attr(userDn(m1), "eamDeptCode"));
		assertEquals("", sql("SELECT DEPT_CODE FROM EAM_USER WHERE MEMBER_ID = ?", m1));
		assertEquals("Renamed" + RUN, sql("SELECT DEPT_NAME FROM EAM_USER WHERE MEMBER_ID = ?", m2));
		for (String id : new String[] { m1, m2, m3 }) sameDept(id);

		// manager cleared (the former manager leaves), m1 back in
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, top, child, new String[] { m1 }, null, "", "Renamed" + RUN).status);
		assertNull(attr(childDn, "eamManagerId"));
		same(childDn, "eamManagerId", MANAGER, child);
		assertNull(attr(userDn(m3), "eamDeptCode"));
		assertEquals("", sql("SELECT DEPT_CODE FROM EAM_USER WHERE MEMBER_ID = ?", m3));
		assertEquals(child, attr(userDn(m1), "eamDeptCode"));
		for (String id : new String[] { m1, m3 }) sameDept(id);

		// a grandchild that m1 joins and manages, then its manager cleared and m1 back in
		String grand = "G" + RUN, grandDn = "ou=Grand" + RUN + "," + childDn;
		assertEquals(1, BizEamManagerSupport.createDept(SITE, child, new String[] { m1 }, m1, "Grand" + RUN, grand).status);
		assertEquals(m1, attr(grandDn, "eamManagerId"));
		same(grandDn, "eamManagerId", MANAGER, grand);
		sameDept(m1);
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, child, grand, new String[] { m1 }, null, "", "Grand" + RUN).status);
		assertNull(attr(grandDn, "eamManagerId"));
		same(grandDn, "eamManagerId", MANAGER, grand);
		sameDept(m1);

		String roleDn = "cn=ROLE002,ou=roles,ou=pmi," + ROOT;
		String policyDn = "cn=AP" + RUN + ",ou=adminpolicies,ou=pmi," + ROOT;
		LDAPConnection ld = LdapTestServer.connect();
		try {
			ld.modify(roleDn, new Modification(ModificationType.ADD, "eamRlurCode", SITE + "^@^" + child + "^@^D"));
			ld.add(new Entry(policyDn, new com.unboundid.ldap.sdk.Attribute("objectClass", "eamAdminPolicy"),
					new com.unboundid.ldap.sdk.Attribute("eamDeptCode", child)));
			assertEquals(1, BizEamManagerSupport.removeDept(SITE, new String[] { top }).status);
			assertNull(ld.getEntry(topDn));
			assertNull(ld.getEntry(policyDn));
			assertFalse(ld.getEntry(roleDn).hasAttributeValue("eamRlurCode", SITE + "^@^" + child + "^@^D"));
			assertTrue(ld.getEntry(roleDn).hasAttributeValue("eamRlurCode", SITE + "^@^D001^@^D"));
		} finally {
			ld.close();
		}
		assertNull(attr(userDn(m1), "eamDeptCode"));
		assertNull(attr(userDn(m2), "eamDeptCode"));
		for (String code : new String[] { top, child, grand }) assertNull(sql("SELECT DEPT_CODE FROM EAM_DEPT WHERE DEPT_CODE = ?", code));
		for (String id : new String[] { m1, m2 }) sameDept(id);
		assertEquals(1, BizEamManagerSupport.removeUser(SITE, new String[] { m1, m2, m3 }).status);
	}

	/**
	 * Department managers: a department without one takes the given manager, who moves in; one with a
	 * manager keeps it; a manager listed among the out-members stays its manager; one who joins
	 * another department, as member or as manager, or is removed, no longer manages it. H2 agrees.
	 */
	@Test
	public void departmentManagers() throws Exception {
		String one = "O" + RUN, two = "W" + RUN, m1 = "p" + RUN, m2 = "q" + RUN;
		for (String id : new String[] { m1, m2 }) assertEquals(1, createUser(id, "D002").status);
		String oneDn = "ou=One" + RUN + ",ou=departments," + ROOT, twoDn = "ou=Two" + RUN + "," + oneDn;
		assertEquals(1, BizEamManagerSupport.createDept(SITE, "*", null, null, "One" + RUN, one).status);
		assertEquals(1, BizEamManagerSupport.createDept(SITE, one, null, null, "Two" + RUN, two).status);

		// first manager, then another one: the first is kept and the other stays where he is
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, "*", one, null, null, m1, "One" + RUN).status);
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, "*", one, null, null, m2, "One" + RUN).status);
		assertEquals(m1, attr(oneDn, "eamManagerId"));
		assertEquals("*", attr(userDn(m1), "eamParentDeptCode"));
		assertEquals("D002", attr(userDn(m2), "eamDeptCode"));
		same(oneDn, "eamManagerId", MANAGER, one);
		for (String id : new String[] { m1, m2 }) sameDept(id);

		// the manager among the out-members while passed: still the manager
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, "*", one, null, new String[] { m1 }, m1, "One" + RUN).status);
		assertEquals(m1, attr(oneDn, "eamManagerId"));
		assertNull(attr(userDn(m1), "eamDeptCode"));
		same(oneDn, "eamManagerId", MANAGER, one);
		sameDept(m1);

		// joins another department as a member, then manages the first again and joins the other as its manager
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, one, two, new String[] { m1 }, null, "", "Two" + RUN).status);
		assertNull(attr(oneDn, "eamManagerId"));
		assertEquals(one, attr(userDn(m1), "eamParentDeptCode"));
		same(oneDn, "eamManagerId", MANAGER, one);
		sameDept(m1);
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, "*", one, null, null, m1, "One" + RUN).status);
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, one, two, null, null, m1, "Two" + RUN).status);
		assertNull(attr(oneDn, "eamManagerId"));
		assertEquals(m1, attr(twoDn, "eamManagerId"));
		same(oneDn, "eamManagerId", MANAGER, one);
		same(twoDn, "eamManagerId", MANAGER, two);
		sameDept(m1);

		// a member of a new department, whose manager he then becomes, and removed
		String three = "H" + RUN, threeDn = "ou=Three" + RUN + "," + oneDn;
		assertEquals(1, BizEamManagerSupport.createDept(SITE, one, new String[] { m1 }, null, "Three" + RUN, three).status);
		assertNull(attr(twoDn, "eamManagerId"));
		same(twoDn, "eamManagerId", MANAGER, two);
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, one, three, null, null, m1, "Three" + RUN).status);
		assertEquals(1, BizEamManagerSupport.removeUser(SITE, new String[] { m1, m2 }).status);
		assertNull(attr(threeDn, "eamManagerId"));
		same(threeDn, "eamManagerId", MANAGER, three);
		assertEquals(1, BizEamManagerSupport.removeDept(SITE, new String[] { one }).status);
	}

	private static com.biz.app.support.ResultMessage createUser(String id, String deptCode) {
		return BizEamManagerSupport.createUser(SITE, id, "1212", "Kim", null, null, null, "kim@kins.example", null, "M",
				null, "dev", null, null, null, "POLICY001", "C", deptCode);
	}

	/**
	 * The status of a login on the DB repository (H2), selected as SSOApiAdminTest does.
	 */
	private static int dbLogin(String id) {
		BizConfiguration config = BizConfiguration.getInstance();
		String type = config.getString("repository[@type]"), pool = config.getString("repository.connection-pool.name");
		config.setProperty("repository[@type]", "db");
		config.setProperty("repository.connection-pool.name", "eamdb");
		try {
			return BizSSOSupport.login(SITE, id, "1212", "127.0.0.1").status;
		} finally {
			config.setProperty("repository[@type]", type);
			config.setProperty("repository.connection-pool.name", pool);
		}
	}

	/**
	 * LDAP and H2 agree (no value and "" alike): the attribute of dn and the first column of the query.
	 */
	private static void same(String dn, String attribute, String query, String param) throws Exception {
		String value = attr(dn, attribute), column = sql(query, param);
		assertEquals(query, value == null ? "" : value, column == null ? "" : column);
	}

	/**
	 * LDAP and H2 agree on the member's department: its codes and name in EAM_USER and its only
	 * EAM_DEPT_USER link.
	 */
	private static void sameDept(String id) throws Exception {
		for (String[] pair : new String[][] { { "eamDeptCode", "DEPT_CODE" }, { "eamDeptName", "DEPT_NAME" },
				{ "eamParentDeptCode", "PARENT_DEPT_CODE" }, { "eamTopDeptCode", "TOP_DEPT_CODE" } }) {
			same(userDn(id), pair[0], "SELECT " + pair[1] + " FROM EAM_USER WHERE MEMBER_ID = ?", id);
		}
		same(userDn(id), "eamDeptCode", "SELECT LISTAGG(DEPT_CODE) FROM EAM_DEPT_USER WHERE MEMBER_ID = ?", id);
	}

	private static String userDn(String storedId) {
		return "uid=" + storedId + ",ou=people," + ROOT;
	}

	/**
	 * The attribute's value, null when the entry or attribute is missing.
	 */
	private static String attr(String dn, String name) throws Exception {
		LDAPConnection ld = LdapTestServer.connect();
		try {
			Entry entry = ld.getEntry(dn);
			return (entry == null) ? null : entry.getAttributeValue(name);
		} finally {
			ld.close();
		}
	}

	/**
	 * The first column of the first row, null when none.
	 */
	private static String sql(String query, String param) throws Exception {
		BizRepositoryPoolIF pool = (BizRepositoryPoolIF) BizObjectPoolManagerImpl.getInstance().getPool("eamdb");
		Connection conn = (Connection) pool.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			pool.releaseConnection(conn);
		}
	}
}
