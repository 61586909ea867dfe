package com.biz.app.common.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * Finds a resource by path: first on the classpath, then on the file system.
 */
public class BizResourceUtil {

	private BizResourceUtil() {
	}

	/**
	 * The URL of a classpath resource or of a file; null when neither exists.
	 */
	public static URL getUrl(String path) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = BizResourceUtil.class.getClassLoader();
		}
		URL url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
		if (url == null && new File(path).exists()) {
			try {
				url = new File(path).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		return url;
	}

	/**
	 * An InputSource on the resource, its system id set to the resource URL.
	 */
	public static InputSource getInputSource(String path) {
		URL url = getUrl(path);
		if (url == null) {
			throw new RuntimeException(path + " not found.");
		}
		try {
			InputSource source = new InputSource(url.openStream());
			source.setSystemId(url.toExternalForm());
			return source;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
