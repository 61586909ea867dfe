package com.nortenor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.biz.app.LdapTestServer;
import com.biz.app.common.logging.log4j.appender.BizJDBCAppender;
import com.biz.app.common.logging.log4j.layout.BizJDBCLayout;
import com.biz.app.common.logging.log4j.message.BizJDBCLogMessage;
import com.nortenor.Util;
import com.nortenor.provider.IdentificationProvider;
import com.nortenor.provider.ProviderFactory;
import com.nortenor.SAMLUtil;
import com.nortenor.provider.ServiceProvider;
import com.nortenor.session.RemoteSession;
import com.nortenor.session.SessionEvent;
import com.nortenor.session.SessionManager;
import com.nortenor.token.SSOToken;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.AuthnRequest;

/**
 * Single sign-on over HTTP: the IdP (/IDP) and the SP (/SP) as two Jetty JVMs on copies of home/idp
 * and home/sp, their metadata moved to free ports; the sample directory in this JVM. The IdP sends
 * its session events to this test; the SP listens for them.
 */
public class SsoRoundTripTest {
	private static int idpPort = freePort();
	private static int spPort = freePort();
	private static final String IDP = "http://127.0.0.1:" + idpPort + "/IDP";
	private static final String SP = "http://127.0.0.1:" + spPort + "/SP";

	private static File work;
	private static String cryptoType;
	private static Process idp;
	private static Process sp;
	private static ServerSocket idpEvents;
	private static int spEventPort;

	@BeforeClass
	public static void start() throws Exception {
		LdapTestServer.start();
		work = new File(new File(SsoRoundTripTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "web-it");
		work.mkdirs();
		idpEvents = new ServerSocket(0);
		spEventPort = freePort();
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		stopSites();
		idpEvents.close();
	}

	/** Login form, the user's attributes at the SP, single logout ending both sessions and the access-log row. */
	@Test
	public void signOnAndSingleLogout() throws Exception {
		sites("DEFAULT");
		String samlResponse = roundTrip(true);
		// parseSAMLResponse gives the asked attributes' values, to this SP only; forcelogin false asks no login
		String output = call("sp", "parse", samlResponse);
		assertTrue(output, output.contains("PARSE test@@@Test User@@@ null@@@null@@@ NONE_LOGIN"));
	}

	/** The same under crypto.type=JCAOS; the logout without Referer (the IdP's other LogoutResponse forms). */
	@Test
	public void signOnUnderJcaos() throws Exception {
		sites("JCAOS");
		roundTrip(false);
	}

	/** A tampered AuthnRequest is refused. */
	@Test
	public void tamperedRequestIsRefused() throws Exception {
		sites("DEFAULT");
		Browser browser = new Browser().get(SP + "/sso/Start.jsp");
		String xml = new String(Base64.getDecoder().decode(browser.fields().get("SAMLRequest")), "UTF-8");
		String tampered = Base64.getEncoder().encodeToString(xml.replace("/SP/sso/Response.jsp", "/SP/sso/Other.jsp").getBytes("UTF-8"));
		browser.submit("SAMLRequest", tampered);
		assertEquals(403, browser.status);
		assertTrue(browser.body, browser.body.contains("signature is wrong"));
		// checkAuthentication of a logged-in user takes a request without RequestedAuthnContext
		assertTrue(call("idp", "auth").contains("AUTH true"));
	}

	/** Subject login without the form; the IdP's login event reaches session.send.ip, a logout event at the SP's session.listen.port ends the user's SP session. */
	@Test
	public void subjectLoginAndSessionEvents() throws Exception {
		sites("DEFAULT");
		// A request without RelayState is answered at the default ACS
		Browser plain = new Browser().get(SP + "/sso/Start.jsp?id=test&pwd=1212");
		plain.body = plain.body.replaceAll("<input type=\"hidden\" name=\"RelayState\"[^>]*>", "");
		assertEquals(SP + "/sso/Response.jsp", plain.submit().action());
		idpEvents.setSoTimeout(500);
		try {
			while (true) {
				idpEvents.accept().close();
			}
		} catch (SocketTimeoutException e) {
			// earlier tests' events drained
		}
		idpEvents.setSoTimeout(10000);
		Browser browser = new Browser().get(SP + "/sso/Start.jsp?id=test&pwd=1212");
		assertEquals(IDP + "/sso/Request.jsp", browser.action());
		browser.submit();
		assertEquals(SP + "/sso/Response.jsp", browser.action());
		browser.submit();
		assertTrue(browser.body, browser.body.contains("<td id=\"id\">test</td>"));

		Socket in = idpEvents.accept();
		SessionEvent login = (SessionEvent) new ObjectInputStream(in.getInputStream()).readObject();
		in.close();
		assertTrue(login.isLogin());
		assertEquals("test", login.getId());

		Constructor<SessionEvent> event = SessionEvent.class.getDeclaredConstructor(String.class, long.class, int.class);
		event.setAccessible(true);
		Socket out = new Socket("127.0.0.1", spEventPort);
		new ObjectOutputStream(out.getOutputStream()).writeObject(event.newInstance("test", System.currentTimeMillis(), 0));
		out.close();
		for (int i = 0; i < 50 && browser.get(SP + "/sso/Start.jsp").action() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(IDP + "/sso/Request.jsp", browser.action());
	}

	/** Each logout ends the user's HTTP sessions since the last one; an AuthnRequest without RequestedAuthnContext makes a RemoteSession. */
	@Test
	public void logoutEndsEachSessionOnce() {
		final List<String> ended = new ArrayList<String>();
		for (final String id : new String[] { "1", "2" }) {
			SessionManager.getInstance().addHttpSession("u", (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { HttpSession.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if ("invalidate".equals(method.getName())) {
								ended.add(id);
							}
							return id;
						}
					}));
			SessionManager.getInstance().logoutSession("u");
		}
		assertEquals(Arrays.asList("1", "2"), ended);
		assertNull(new RemoteSession((AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME)).getAuthnContextClassRef());
	}

	/** An SP's Subject AuthnRequest read back by receiveReAuthRequest where the IdP's key is (both forms). */
	@Test
	public void reAuthRequestIsReadBack() throws Exception {
		sites("DEFAULT");
		String request = new Browser().get(SP + "/sso/Start.jsp?id=test&pwd=1212").fields().get("SAMLRequest");
		String output = call("idp", "reauth", request);
		assertTrue(output, output.contains("REAUTH test@@@1212 true test 1212"));
		String unsigned = new String(Base64.getDecoder().decode(request), "UTF-8").replaceAll("<ds:Signature[\\s\\S]*</ds:Signature>", "");
		output = call("idp", "reauth", Base64.getEncoder().encodeToString(unsigned.getBytes("UTF-8")));
		assertTrue(output, output.contains("REAUTH  false null null"));
	}

	/**
	 * Runs Call in a JVM of a site's home; its output.
	 */
	private static String call(String home, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
				"-Dsoltato.home.path=" + new File(work, home).getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				Call.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
		String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		process.waitFor();
		return output;
	}

	/**
	 * ServiceProvider calls on strings: "reauth" (both receiveReAuthRequest forms, with the IdP's key)
	 * "parse" (parseSAMLResponse for id and name, at the SP, as KINS_SP and KINS_SP2; a Subject request without
	 * forcelogin) or "auth" (checkAuthentication of a request without RequestedAuthnContext, at the IdP).
	 */
	public static class Call {
		public static void main(String[] args) throws Exception {
			if ("parse".equals(args[0])) {
				ServiceProvider provider = (ServiceProvider) ProviderFactory.getProvider();
				System.out.println("PARSE " + provider.parseSAMLResponse(args[1] + "@@@id@@@name") + " "
						+ ((ServiceProvider) ProviderFactory.getProvider("KINS_SP2")).parseSAMLResponse(args[1] + "@@@id@@@name") + " "
						+ provider.generateAuthRequest("s", "test", "1212", "APPLDEFAULT", false).getSubject().getNameID().getValue());
				return;
			}
			ServiceProvider provider = (ServiceProvider) ProviderFactory.getProvider("KINS_SP");
			final Map attributes = new HashMap();
			HttpSession session = (HttpSession) Proxy.newProxyInstance(Call.class.getClassLoader(),
					new Class[] { HttpSession.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							return "setAttribute".equals(method.getName()) ? attributes.put(args[0], args[1]) : attributes.get(args[0]);
						}
					});
			if ("auth".equals(args[0])) {
				AuthnRequest authnRequest = (AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
				SAMLUtil.checkAndMarshall(authnRequest);
				attributes.put("AuthnRequest", Util.domToStr(authnRequest.getDOM().getOwnerDocument(), "UTF-8"));
				attributes.put("_TOKEN", new SSOToken("[USER]\nid=test"));
				HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Call.class.getClassLoader(),
						new Class[] { HttpServletRequest.class }, (proxy, method, a) -> session);
				System.out.println("AUTH " + ((IdentificationProvider) ProviderFactory.getProvider()).checkAuthentication(request));
				return;
			}
			String pair = provider.receiveReAuthRequest(args[1]);
			boolean read = provider.receiveReAuthRequest(args[1], session);
			System.out.println("REAUTH " + pair + " " + read + " " + attributes.get("REAUTH_SSOID") + " " + attributes.get("REAUTH_SSOPWD"));
		}
	}

	/**
	 * The round trip; returns the IdP's SAMLResponse.
	 */
	private String roundTrip(boolean referer) throws Exception {
		// The SP's start page answers the auto-POST form of a signed AuthnRequest to the IdP
		Browser browser = new Browser();
		browser.referer = referer;
		browser.get(SP + "/sso/Start.jsp");
		assertEquals(IDP + "/sso/Request.jsp", browser.action());
		assertTrue(new String(Base64.getDecoder().decode(browser.fields().get("SAMLRequest")), "UTF-8").contains("SignatureValue"));
		// The IdP keeps the request and sends the user to its login page
		browser.submit();
		assertEquals(IDP + "/sso/Login.jsp", browser.url);
		// A wrong password is refused; test/1212 logs in and the Response goes to the SP's ACS
		browser.submit("id", "test", "pwd", "wrong");
		assertTrue(browser.body, browser.body.contains("INVALID_PASSWORD"));
		browser.submit("id", "test", "pwd", "1212");
		assertEquals(SP + "/sso/Response.jsp", browser.action());
		String samlResponse = browser.fields().get("SAMLResponse");
		// The SP shows the user's attributes, in a new session
		String preLogin = browser.sessionId(SP);
		browser.submit();
		assertTrue(preLogin, !preLogin.equals(browser.sessionId(SP)));
		assertEquals(SP + "/sso/Start.jsp", browser.url);
		assertTrue(browser.body, browser.body.contains("<td id=\"id\">test</td>"));
		// The access-log row of the IdP session
		String session = browser.sessionId(IDP);
		assertNull(logoutDate(session));

		// LogoutRequest to the IdP, which ends the SP session over the back channel and answers
		browser.get(SP + "/sso/SPLogout.jsp");
		assertEquals(IDP + "/sso/IDPLogout.jsp", browser.action());
		browser.submit();
		assertEquals(SP + "/sso/SPLogout.jsp", browser.action());
		browser.submit();
		assertTrue(browser.body, browser.body.contains("Logged out: urn:oasis:names:tc:SAML:2.0:status:Success"));
		assertNotNull(logoutDate(session));
		// both sessions ended: the SP starts a new sign-on and the IdP asks for the login again
		browser.get(SP + "/sso/Start.jsp").submit();
		assertEquals(IDP + "/sso/Login.jsp", browser.url);
		return samlResponse;
	}

	/** The access-log appender on pool type basicDataSource; a row that fails leaves the rows before it written once. */
	@Test
	public void accessLogAppenderWritesEachRowOnce() throws Exception {
		String url = "jdbc:h2:mem:accesslog;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/eam.sql'";
		BizJDBCAppender appender = new BizJDBCAppender();
		appender.setURL(url);
		appender.setUser("sa");
		appender.setPassword("");
		appender.setDbPoolType("basicDataSource");
		BizJDBCLayout layout = new BizJDBCLayout();
		layout.setTable("ACCESS_LOG");
		layout.setColumns("SESSION_ID,USER_NAME");
		appender.setLayout(layout);
		appender.setBufferSize(2);
		Logger log = Logger.getLogger("accesslog");
		log.setAdditivity(false);
		log.addAppender(appender);
		// the second name is longer than USER_NAME allows
		for (String name : new String[] { "Kim", new String(new char[129]).replace('\0', 'x'), "Lee" }) {
			BizJDBCLogMessage message = new BizJDBCLogMessage();
			message.setMessage("SESSION_ID", "accesslog");
			message.setMessage("USER_NAME", name);
			log.info(message);
		}
		ResultSet rs = DriverManager.getConnection(url, "sa", "").createStatement().executeQuery("SELECT COUNT(*) FROM ACCESS_LOG WHERE USER_NAME = 'Kim'");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
	}

	/**
	 * LOGOUT_DATE of the session's access-log row (which must exist).
	 */
	private static Object logoutDate(String session) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(work, "target/eamdb").getAbsolutePath() + ";AUTO_SERVER=TRUE", "sa", "");
		try {
			PreparedStatement pstmt = conn.prepareStatement("SELECT LOGOUT_DATE FROM ACCESS_LOG WHERE SESSION_ID = ? AND USER_ID = 'test'");
			pstmt.setString(1, session);
			ResultSet rs = pstmt.executeQuery();
			assertTrue(session, rs.next());
			return rs.getObject(1);
		} finally {
			conn.close();
		}
	}

	/**
	 * IdP and SP on fresh copies of the home folders with this crypto type (restarted only when it changes).
	 */
	private static void sites(String type) throws Exception {
		if (type.equals(cryptoType)) {
			return;
		}
		stopSites();
		idp = SiteServer.start(home("idp", type, idpEvents.getLocalPort()), idpPort, "/IDP", work);
		sp = SiteServer.start(home("sp", type, spEventPort), spPort, "/SP", work);
		cryptoType = type;
	}

	private static File home(String name, String type, int eventPort) throws Exception {
		Path from = new File("home", name).toPath();
		Path to = new File(work, name).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Iterator<Path> it = files.iterator(); it.hasNext();) {
				Path file = it.next();
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else if (file.toString().endsWith("metadata.xml")) {
					Files.write(target, new String(Files.readAllBytes(file), "UTF-8").replace(":9001/IDP/", ":" + idpPort + "/IDP/")
							.replace(":9000/SP/", ":" + spPort + "/SP/").getBytes("UTF-8"));
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		FileWriter properties = new FileWriter(new File(to.toFile(), "cfg/dsserver.properties"), true);
		properties.write("\ncrypto.type=" + type + "\nsession.listen.port=" + eventPort + "\nsession.send.ip=127.0.0.1\n");
		properties.close();
		return to.toFile();
	}

	private static void stopSites() throws Exception {
		for (Process process : new Process[] { idp, sp }) {
			if (process != null) {
				process.destroy();
				process.waitFor();
			}
		}
	}
}
