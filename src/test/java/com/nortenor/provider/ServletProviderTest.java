/*
 * Deploys src/main/webapp at /IDP in one Jetty server, started once for the class on a port Jetty
 * chooses and stopped after all tests. The test then sends a GET and a POST to ServletProvider
 * over HTTP.
 */
package com.nortenor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The war's web.xml in Jetty; ServletProvider answers GET with its page and POST with 405.
 */
public class ServletProviderTest {

	private static Server server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS choose; the bound port is read from the connector after start.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/IDP");
		// Classes on the test classpath take priority over those in the webapp.
		context.setParentLoaderPriority(true);
		// A failure during deployment makes start throw, instead of the server running with the
		// context unavailable.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void getAnswersPageAndPostIsRefused() throws Exception {
		URL url = new URL("http://127.0.0.1:" + port + "/IDP/ServletProvider");
		HttpURLConnection get = (HttpURLConnection) url.openConnection();
		assertEquals(200, get.getResponseCode());
		InputStream in = get.getInputStream();
		// The \A delimiter makes Scanner return the whole stream as one token; an empty body would
		// throw NoSuchElementException.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// The body is the failure message, so a wrong page shows up in the report.
		assertTrue(body, body.startsWith("<HTML>") && body.contains("<body>"));

		HttpURLConnection post = (HttpURLConnection) url.openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		// The request is sent when getResponseCode is called after this write.
		post.getOutputStream().write("a=b".getBytes());
		assertEquals(405, post.getResponseCode());
	}
}
