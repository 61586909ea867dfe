package com.nortenor.web;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * One site (IdP or SP) for the tests: the war's src/main/webapp in Jetty with JSP, in its own JVM,
 * because SSOConfig is one per JVM.
 */
public class SiteServer {

	/**
	 * args: port, context path, webapp folder.
	 */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
		// JSP support comes in as a container initializer
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext context = new WebAppContext(args[2], args[1]);
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		server.join();
	}

	/**
	 * Starts a site with the home folder; the JVM works in workDir (its H2 access log is
	 * workDir/target/eamdb) and writes its output to workDir/&lt;name&gt;.log.
	 */
	public static Process start(File home, int port, String path, File workDir) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(java,
				"--add-exports", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
				"-Dsoltato.home.path=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				SiteServer.class.getName(), String.valueOf(port), path, new File("src/main/webapp").getAbsolutePath()));
		builder.directory(workDir);
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(workDir, home.getName() + ".log")));
		Process process = builder.start();
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return process;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new IllegalStateException(path + " did not start, see " + home.getName() + ".log");
	}
}
