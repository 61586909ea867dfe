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

import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.support.util.BizZenritixSupportUtil;
import com.nortenor.config.SSOConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * J20 users and J21 departments on the sample directory, mirrored to the H2 sync repository.
 */
public class BizEamManagerSupportTest {

	private static final String SITE = "KINS";
	private static final String ROOT = "ou=KINS,o=Government of Korea,c=KR";
	private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);

	@BeforeClass
	public static void setUp() throws Exception {
		LdapTestServer.startPools();
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	/**
	 * J20: create (both forms), check, modify (both forms), remove; a duplicate id and a wrong
	 * department are refused.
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
		userMap = new HashMap();
		userMap.put("userId", "m" + RUN);
		userMap.put("userStatus", "D");
		assertEquals(1, BizEamManagerSupport.modifyUser(SITE, userMap).status);
		assertEquals("D", attr(userDn("m" + RUN), "eamStatus"));
		assertEquals("Map User", attr(userDn("m" + RUN), "cn"));

		assertEquals(1, BizEamManagerSupport.removeUser(SITE, new String[] { id, "m" + RUN }).status);
		assertNull(attr(userDn(id), "uid"));
		assertNull(sql("SELECT MEMBER_ID FROM EAM_USER WHERE MEMBER_ID = ?", "m" + RUN));
	}

	/**
	 * J20 (and a department's manager) with converted ids (info.encrypt.id=1): stored converted,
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
			assertEquals(-1, createUser(id, "D002").status);
			// J21 with a converted manager id: set, then cleared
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
	 * J21: a top-level and a sub department, members in and out, manager set and cleared, name,
	 * then the removal detaches members, role links and admin policies.
	 */
	@Test
	public void departments() throws Exception {
		String top = "T" + RUN, child = "C" + RUN, m1 = "a" + RUN, m2 = "b" + RUN, m3 = "c" + RUN;
		for (String id : new String[] { m1, m2, m3 }) assertEquals(1, createUser(id, "D002").status);
		String topDn = "ou=Top" + RUN + ",ou=departments," + ROOT;
		String childDn = "ou=Child" + RUN + "," + topDn;

		assertEquals(1, BizEamManagerSupport.createDept(SITE, "*", null, null, "Top" + RUN, top).status);
		assertEquals(top, attr(topDn, "eamParentDeptCode"));
		assertEquals("KINS/Top" + RUN, attr(topDn, "eamDeptFullName"));
		assertEquals(top, sql("SELECT PARENT_DEPT_CODE FROM EAM_DEPT WHERE DEPT_CODE = ?", top));
		assertEquals(-1, BizEamManagerSupport.createDept(SITE, "*", null, null, "Again" + RUN, top).status);

		assertEquals(1, BizEamManagerSupport.createDept(SITE, top, new String[] { m1 }, null, "Child" + RUN, child).status);
		assertEquals(top, attr(childDn, "eamParentDeptCode"));
		assertEquals(child, attr(userDn(m1), "eamDeptCode"));
		assertEquals(child, sql("SELECT DEPT_CODE FROM EAM_DEPT_USER WHERE MEMBER_ID = ?", m1));

		// m2 in, m1 out, m3 manager, new name
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, top, child, new String[] { m2 }, new String[] { m1 }, m3, "Renamed" + RUN).status);
		assertEquals(m3, attr(childDn, "eamManagerId"));
		assertEquals("Renamed" + RUN, attr(childDn, "eamDeptName"));
		assertEquals(child, attr(userDn(m2), "eamDeptCode"));
		assertEquals(child, attr(userDn(m3), "eamDeptCode"));
		assertNull(attr(userDn(m1), "eamDeptCode"));
		assertEquals("", sql("SELECT DEPT_CODE FROM EAM_USER WHERE MEMBER_ID = ?", m1));
		assertEquals("Renamed" + RUN, sql("SELECT DEPT_NAME FROM EAM_USER WHERE MEMBER_ID = ?", m2));

		// manager cleared (the former manager leaves), m1 back in
		assertEquals(1, BizEamManagerSupport.modifyDept(SITE, top, child, new String[] { m1 }, null, "", "Renamed" + RUN).status);
		assertNull(attr(childDn, "eamManagerId"));
		assertNull(attr(userDn(m3), "eamDeptCode"));
		assertEquals("", sql("SELECT DEPT_CODE FROM EAM_USER WHERE MEMBER_ID = ?", m3));
		assertEquals(child, attr(userDn(m1), "eamDeptCode"));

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
		assertNull(sql("SELECT DEPT_CODE FROM EAM_DEPT WHERE DEPT_CODE = ?", top));
		assertEquals(1, BizEamManagerSupport.removeUser(SITE, new String[] { m1, m2, m3 }).status);
	}

	private static com.biz.app.support.ResultMessage createUser(String id, String deptCode) {
		return BizEamManagerSupport.createUser(SITE, id, "1212", "Kim", null, null, null, "kim@kins.example", null, "M",
				null, "dev", null, null, null, "POLICY001", "C", deptCode);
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
