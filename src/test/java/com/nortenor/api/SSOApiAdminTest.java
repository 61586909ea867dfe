/*
 * Runs the login paths of SSOApiAdmin end to end: an embedded Jetty server with a LocalConnector
 * hands raw HTTP requests to LoginServlet, which calls login or serviceCheck and writes the result
 * code, the session token's id, _APPLICATION_INFO and the XML on four lines that post splits apart
 * again. start loads the LDAP and repository pools and the DEFAULT crypto settings before the
 * server starts, and all tests share that server, the directory and the singleton configurations.
 * Tests that add users, switch the repository to the database or change the crypto type undo those
 * changes in finally blocks, since other tests expect the sample users and DEFAULT crypto.
 */
package com.nortenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.crypto.api.CryptoBackEndTest;
import com.nortenor.token.SSOToken;
import com.nortenor.util.Base64;
import com.unboundid.ldap.sdk.Entry;

/**
 * Login through SSOApiAdmin and BizSSOSupport (IdP home, sample directory, H2 repository); the
 * requests are served by Jetty on a LocalConnector (no port).
 */
public class SSOApiAdminTest {
	/**
	 * Suffix of each user DN in the sample directory; uid=<id> followed by this names the entry
	 * that the helpers read, copy and delete.
	 */
	private static final String PEOPLE = ",ou=people,ou=KINS,o=Government of Korea,c=KR";
	private static Server server;
	private static LocalConnector connector;

	/** Answers, one per line: the code, the token's id, the _APPLICATION_INFO, the XML. */
	public static class LoginServlet extends HttpServlet {
		/**
		 * A post with actionName is a service check; any other post is a login, with the third
		 * argument true only when loginAppCode is present. A null token prints as an empty second
		 * line, which the tests read as no login.
		 */
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			StringBuffer xml = new StringBuffer();
			SSOApiAdmin api = new SSOApiAdmin();
			int code = (request.getParameter("actionName") != null) ? api.serviceCheck(request, xml)
					: api.login(request, xml, request.getParameter("loginAppCode") != null);
			SSOToken token = (SSOToken) request.getSession().getAttribute("_TOKEN");
			// The XML goes last because it may hold newlines of its own, and post splits into at
			// most four parts.
			response.getWriter().print(code + "\n" + (token == null ? "" : token.getId()) + "\n"
					+ request.getSession().getAttribute("_APPLICATION_INFO") + "\n" + xml);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Pools and crypto settings must exist before the first request reaches the servlet.
		LdapTestServer.startPools();
		setCryptoType("DEFAULT");
		server = new Server();
		// A LocalConnector serves requests in memory, so the tests open no network port.
		connector = new LocalConnector(server);
		server.addConnector(connector);
		// SESSIONS gives the servlet an HttpSession, which holds the token and application info
		// and which loginRenewsSession relies on.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(LoginServlet.class, "/login");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** POSTs name/value pairs; returns code, token id, application, XML. */
	private static String[] post(String... params) throws Exception {
		StringBuffer body = new StringBuffer();
		// params must hold name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// at the last name. Only values are URL-encoded.
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// Content-Length uses the character count, which equals the byte count because the names
		// are ASCII literals and URLEncoder output is ASCII.
		String response = connector.getResponse("POST /login HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
		// The body starts after the first blank line. For example, a body of 0, test, null and the
		// XML on separate lines gives code 0, id test, application null (a missing attribute
		// prints as null) and the XML, with any newlines inside the XML kept.
		return response.substring(response.indexOf("\r\n\r\n") + 4).split("\n", 4);
	}

	private static String[] login(String id, String pwd) throws Exception {
		// loginType 0 with id and pwd is the plain login page form.
		return post("id", id, "pwd", pwd, "loginType", "0");
	}

	private static void assertLogin(String[] result, String code, String id, String xmlPart) {
		// The XML is the assertion message, so a wrong code shows the server's full answer.
		assertEquals(result[3], code, result[0]);
		assertEquals(id, result[1]);
		assertTrue(result[3], result[3].contains(xmlPart));
	}

	/** The client's login block: fixed-width compcode, id and password, SEED-encrypted. */
	private static String clientBlock(String id, String pwd) throws Exception {
		// Four fields padded with spaces on the right to 4, 255, 255 and 20 characters, 534 in
		// all; a longer value is not cut and would shift the fields after it.
		String block = String.format("%-4s%-255s%-255s%-20s", "0000", "KINS", id, pwd);
		// Encrypts with whichever back end the factory holds at the time, so the block matches the
		// crypto type that setCryptoType set last.
		return CryptoApiFactory.getCryptoApi().encrypt(block);
	}

	/** A copy of user test (outside departments and groups) with this id and attribute changes (null removes). */
	private static void addDirectoryUser(String id, String... changes) throws Exception {
		com.unboundid.ldap.sdk.LDAPConnection conn = LdapTestServer.connect();
		try {
			// duplicate gives a copy, so the fetched entry stays as it is; the DN and the uid and
			// eamUserDn values must all name the new id.
			Entry entry = conn.getEntry("uid=test" + PEOPLE).duplicate();
			entry.setDN("uid=" + id + PEOPLE);
			entry.setAttribute("uid", id);
			entry.setAttribute("eamUserDn", "uid=" + id + PEOPLE);
			String[] departments = { "eamDeptCode", "eamDeptName", "eamParentDeptCode", "eamTopDeptCode", "eamUgrpCode" };
			// Without department and group attributes the copy belongs to none of them.
			for (int i = 0; i < departments.length; i++) entry.removeAttribute(departments[i]);
			// changes alternate attribute and value; a null value removes the attribute, as
			// newtest does with eamLastPwdChangeTime.
			for (int i = 0; i < changes.length; i += 2) {
				if (changes[i + 1] == null) entry.removeAttribute(changes[i]);
				else entry.setAttribute(changes[i], changes[i + 1]);
			}
			// Any entry with this id is deleted first, so add does not fail on an entry left by an
			// earlier test.
			removeDirectoryUsers(id);
			conn.add(entry);
		} finally {
			conn.close();
		}
	}

	private static void removeDirectoryUsers(String... ids) throws Exception {
		com.unboundid.ldap.sdk.LDAPConnection conn = LdapTestServer.connect();
		try {
			for (int i = 0; i < ids.length; i++) {
				// Missing entries are skipped, so cleanup can name users that were never added.
				if (conn.getEntry("uid=" + ids[i] + PEOPLE) != null) conn.delete("uid=" + ids[i] + PEOPLE);
			}
		} finally {
			conn.close();
		}
	}

	private static String directoryValue(String id, String attribute) throws Exception {
		com.unboundid.ldap.sdk.LDAPConnection conn = LdapTestServer.connect();
		try {
			// Gives the attribute's first value; for a missing entry getEntry returns null and
			// this throws a NullPointerException.
			return conn.getEntry("uid=" + id + PEOPLE).getAttributeValue(attribute);
		} finally {
			conn.close();
		}
	}

	/** The login page's post on the directory: success, expired, disabled, unknown (a filter character too) and empty id. */
	@Test
	public void passwordLogin() throws Exception {
		// The token id is set on success and also on an expired password; the star would match any
		// uid if it reached an LDAP filter unescaped, so it must count as an unknown id.
		assertLogin(login("test", "1212"), "0", "test", "<success>");
		assertLogin(login("expired", "1212"), "101", "expired", "EXPIRED_PASSWORD");
		assertLogin(login("locked", "1212"), "10010", "", "NOT_USED_ID");
		assertLogin(login("nobody", "1212"), "10001", "", "INVALID_ID");
		assertLogin(login("*", "1212"), "10001", "", "INVALID_ID");
		assertLogin(login("", "1212"), "1", "", "NOT_EXIST_DATA");
	}

	/** Wrong passwords raise the count; the allowed count (5) disables the account; a never changed password must be changed. */
	@Test
	public void passwordRules() throws Exception {
		try {
			addDirectoryUser("locktest");
			// Wrong passwords one to four raise eamPwdMismatchCount to 1, 2, 3 and 4 with the
			// account still usable; the fifth sets eamStatus to D, after which even the right
			// password gets 10010.
			for (int i = 1; i < 5; i++) {
				assertLogin(login("locktest", "bad"), "10003", "", "INVALID_PASSWORD");
				assertEquals(String.valueOf(i), directoryValue("locktest", "eamPwdMismatchCount"));
			}
			assertLogin(login("locktest", "bad"), "10003", "", "INVALID_PASSWORD");
			assertEquals("D", directoryValue("locktest", "eamStatus"));
			assertLogin(login("locktest", "1212"), "10010", "", "NOT_USED_ID");

			// newtest has no last change time and a count of 3, and must change its password
			// first; oktest keeps its change time, logs in, and its count is reset to 0.
			addDirectoryUser("newtest", "eamLastPwdChangeTime", null, "eamPwdMismatchCount", "3");
			assertLogin(login("newtest", "1212"), "100", "", "CHANGE_PASSWORD");
			addDirectoryUser("oktest", "eamPwdMismatchCount", "3");
			assertLogin(login("oktest", "1212"), "0", "oktest", "<success>");
			assertEquals("0", directoryValue("oktest", "eamPwdMismatchCount"));
		} finally {
			removeDirectoryUsers("locktest", "newtest", "oktest");
		}
	}

	/** The same on the DB repository (iBATIS login DAO, H2). */
	@Test
	public void passwordLoginOnDb() throws Exception {
		// Keeps the repository type and pool name so the finally block can put the directory
		// repository back for the other tests.
		BizConfiguration config = BizConfiguration.getInstance();
		Object type = config.getString("repository[@type]");
		Object pool = config.getString("repository.connection-pool.name");
		config.setProperty("repository[@type]", "db");
		config.setProperty("repository.connection-pool.name", "eamdb");
		try {
			assertLogin(login("test", "1212"), "0", "test", "<success>");
			BizRepositoryPoolIF db = (BizRepositoryPoolIF) BizObjectPoolManagerImpl.getInstance().getPool("eamdb");
			Connection conn = (Connection) db.getConnection();
			try {
				// MERGE with KEY (MEMBER_ID) is H2's upsert, so the row is reset even if an
				// earlier run left it; status C with count 0 makes it a usable account for the
				// lockout loop.
				PreparedStatement insert = conn.prepareStatement("MERGE INTO EAM_USER (MEMBER_ID, USER_ID, SITE_NAME, USER_PASSWORD, USER_NAME,"
						+ " USER_STATUS, POLICY_CODE, PASSWORD_MISMATCH_COUNT, LAST_PASSWORD_CHANGE_TIME) KEY (MEMBER_ID) VALUES (?, ?, 'KINS', '1212', ?, 'C', 'POLICY001', 0, ?)");
				insert.setString(1, "dblocktest");
				insert.setString(2, "dblocktest");
				insert.setString(3, "DB Lock");
				insert.setString(4, "20991231000000");
				insert.executeUpdate();
				assertLogin(login("expired", "1212"), "101", "expired", "EXPIRED_PASSWORD");
				assertLogin(login("locked", "1212"), "10010", "", "NOT_USED_ID");
				assertLogin(login("nobody", "1212"), "10001", "", "INVALID_ID");
				// After five wrong passwords the table itself must show count 5 and status D.
				for (int i = 1; i <= 5; i++) {
					assertLogin(login("dblocktest", "bad"), "10003", "", "INVALID_PASSWORD");
				}
				ResultSet rs = conn.createStatement().executeQuery("SELECT PASSWORD_MISMATCH_COUNT, USER_STATUS FROM EAM_USER WHERE MEMBER_ID = 'dblocktest'");
				assertTrue(rs.next());
				assertEquals(5, rs.getInt(1));
				assertEquals("D", rs.getString(2));
				assertLogin(login("dblocktest", "1212"), "10010", "", "NOT_USED_ID");
			} finally {
				// The test row is deleted before the connection goes back to the pool.
				conn.createStatement().executeUpdate("DELETE FROM EAM_USER WHERE MEMBER_ID = 'dblocktest'");
				db.releaseConnection(conn);
			}
		} finally {
			// Restores the saved values even when a step above fails.
			config.setProperty("repository[@type]", type);
			config.setProperty("repository.connection-pool.name", pool);
		}
	}

	/** loginFromClient, encryptInnerKey and serviceCheck under DEFAULT and JCAOS. */
	@Test
	public void clientLogin() throws Exception {
		// Each pass switches the type first, so clientBlock and decrypt use the same back end as
		// the API under test.
		String[] types = { "DEFAULT", "JCAOS" };
		try {
			for (int i = 0; i < types.length; i++) {
				setCryptoType(types[i]);
				SSOApiAdmin api = new SSOApiAdmin();
				assertEquals(types[i], 0, api.loginFromClient("0", clientBlock("test", "1212"), "127.0.0.1"));
				assertEquals("test", api.getToken().getId());
				assertEquals(10003, api.loginFromClient("0", clientBlock("test", "bad"), "127.0.0.1"));
				// data that does not decrypt, and a login type with no login, are no login
				assertEquals(1, api.loginFromClient("0", "0123456789abcdef", "127.0.0.1"));
				assertEquals(1, api.loginFromClient("1", clientBlock("test", "1212"), "127.0.0.1"));
				// encryptInnerKey must give text that the factory's decrypt turns back into the
				// input.
				String inner = api.encryptInnerKey("JSESSIONID=abc");
				assertEquals("JSESSIONID=abc", new String(CryptoApiFactory.getCryptoApi().decrypt(inner)));
				// serviceCheck with spCheck returns 0 and true without a login, so the token line
				// stays empty.
				assertLogin(post("actionName", "spCheck"), "0", "", "<success>true</success>");
			}
		} finally {
			// Later tests expect DEFAULT crypto.
			setCryptoType("DEFAULT");
		}
	}

	/** The IdP home with this crypto type; the factory makes its back end anew. */
	private static void setCryptoType(String type) throws Exception {
		// Reloading the file first drops any crypto.type set by an earlier call; after the reset,
		// the next getCryptoApi builds a back end for the new type.
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		((Properties) SSOConfig.getInstance().getConfig()).setProperty("crypto.type", type);
		CryptoBackEndTest.resetFactory();
	}

	/** The client's signed login block: a 10 character header, then Base64 of 7 bytes and CMS SignedData. */
	private static String signedBlock(String subject, boolean tamper) throws Exception {
		// Each call makes a fresh 2048-bit RSA key and a self-signed certificate for this subject,
		// valid from one minute before now to one hour after, so the server must map the
		// certificate's DN to a user.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Principal(subject), BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
				new X500Principal(subject), pair.getPublic()).build(signer);
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		cms.addCertificate(cert);
		// true encapsulates the signed text inside the SignedData.
		byte[] p7 = cms.generate(new CMSProcessableByteArray("login block".getBytes()), true).getEncoded();
		if (tamper) {
			// ISO-8859-1 maps each byte to one char and back, so only the content's last byte
			// changes and the signature no longer matches.
			p7 = new String(p7, "ISO-8859-1").replace("login block", "login bloc!").getBytes("ISO-8859-1");
		}
		// The 7 leading bytes stay zero, ahead of the DER.
		byte[] body = new byte[7 + p7.length];
		System.arraycopy(p7, 0, body, 7, p7.length);
		return "SIGNHEADER" + new String(Base64.encode(body));
	}

	/** loginType 3 logs in the certificate's user; a tampered block or an unknown DN does not. */
	@Test
	public void signedDataLogin() throws Exception {
		// Tampered, unknown and disabled certificates give 1 with ETC, 10001 and 10010, the same
		// codes as the password paths.
		assertLogin(post("encryptedData", signedBlock("uid=test" + PEOPLE, false), "loginType", "3"), "0", "test", "<success>");
		assertLogin(post("encryptedData", signedBlock("uid=test" + PEOPLE, true), "loginType", "3"), "1", "", "ETC");
		assertLogin(post("encryptedData", signedBlock("uid=nobody" + PEOPLE, false), "loginType", "3"), "10001", "", "INVALID_ID");
		assertLogin(post("encryptedData", signedBlock("uid=locked" + PEOPLE, false), "loginType", "3"), "10010", "", "NOT_USED_ID");
	}

	/** With EAM, loginType 0 and 3 put the user's application in _APPLICATION_INFO and the XML. */
	@Test
	public void eamLogin() throws Exception {
		// With loginAppCode the servlet passes true to login, and _APPLICATION_INFO must start
		// with [APPL000005- for both login types.
		String[] result = post("encryptedData", clientBlock("test", "1212"), "loginType", "0", "loginAppCode", "APPL000005");
		assertLogin(result, "0", "test", "code=\"APPL000005\"");
		assertTrue(result[2], result[2].startsWith("[APPL000005-"));
		result = post("encryptedData", signedBlock("uid=test" + PEOPLE, false), "loginType", "3", "loginAppCode", "APPL000005");
		assertLogin(result, "0", "test", "code=\"APPL000005\"");
		assertLogin(post("encryptedData", clientBlock("test", "bad"), "loginType", "0", "loginAppCode", "APPL000005"), "10003", "", "INVALID_PASSWORD");
		assertLogin(post("encryptedData", signedBlock("uid=test" + PEOPLE, true), "loginType", "3", "loginAppCode", "APPL000005"), "1", "", "ETC");
	}

	/** A login on an existing session gets a new session id. */
	@Test
	public void loginRenewsSession() throws Exception {
		String body = "id=test&pwd=1212&loginType=0";
		String head = "POST /login HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
		// The regex keeps only the JSESSIONID pair from the first reply's Set-Cookie header.
		String cookie = connector.getResponse(head + "\r\n" + body).replaceAll("(?s).*Set-Cookie: (JSESSIONID=[^;\r\n]*).*", "$1");
		String second = connector.getResponse(head + "Cookie: " + cookie + "\r\n\r\n" + body);
		// A new Set-Cookie without the old pair shows that the old session was replaced.
		assertTrue(second, second.contains("Set-Cookie: JSESSIONID=") && !second.contains(cookie));
	}
}
