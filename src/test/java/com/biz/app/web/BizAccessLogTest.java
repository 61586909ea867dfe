package com.biz.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.web.listener.BizHttpSessionListener;
import com.biz.app.web.logging.BizJDBCLogWriter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

/**
 * J24: the access log row and its logout time.
 */
public class BizAccessLogTest {
	private static final String URL = "jdbc:h2:./target/eamdb;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:sql/eam.sql'";

	/** J24: log writes a row through BizJDBCAppender; the session listener's logout fills LOGOUT_DATE. */
	@Test
	public void logThenLogoutOnSessionEnd() throws Exception {
		final String sessionId = UUID.randomUUID().toString();
		Map logMap = new HashMap();
		logMap.put("SESSION_ID", sessionId);
		logMap.put("USER_ID", "test");
		logMap.put("USER_NAME", "Test User");
		logMap.put("USER_IP", "127.0.0.1");
		logMap.put("SITE_NAME", "KINS");
		BizJDBCLogWriter.log(logMap);
		assertEquals("Test User", read(sessionId, "USER_NAME"));
		assertNull(read(sessionId, "LOGOUT_DATE"));

		final Map attributes = new HashMap();
		attributes.put(BizConfiguration.getInstance().getString("token-key.user-id"), "test");
		attributes.put(BizConfiguration.getInstance().getString("token-key.user-ip"), "127.0.0.1");
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getId".equals(method.getName())) {
							return sessionId;
						}
						return "getAttribute".equals(method.getName()) ? attributes.get(args[0]) : null;
					}
				});
		new BizHttpSessionListener().sessionDestroyed(new HttpSessionEvent(session));
		assertNotNull(read(sessionId, "LOGOUT_DATE"));
	}

	private static Object read(String sessionId, String column) throws Exception {
		Connection conn = DriverManager.getConnection(URL, "sa", "");
		try {
			PreparedStatement pstmt = conn.prepareStatement("SELECT " + column + " FROM ACCESS_LOG WHERE SESSION_ID = ?");
			pstmt.setString(1, sessionId);
			ResultSet rs = pstmt.executeQuery();
			assertTrue(rs.next());
			return rs.getObject(1);
		} finally {
			conn.close();
		}
	}
}
