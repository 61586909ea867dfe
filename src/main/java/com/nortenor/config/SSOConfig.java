package com.nortenor.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.nortenor.util.StringUtil;

/**
 * The server settings: <code>&lt;soltato.home.path&gt;/cfg/dsserver.properties</code>, loaded on first use.
 * Paths in the settings are read against the home folder.
 */
public class SSOConfig {
	private final static Logger log = Logger.getLogger(SSOConfig.class);

	public static final String HOME_PATH = "soltato.home.path";
	public static final String CONFIG_FILE = "cfg" + File.separator + "dsserver.properties";

	public static final String SITE_NAME = "site.name";
	public static final String SESSION_NAME = "session.name";
	public static final String SITE_ACL = "site.acl";

	private static SSOConfig instance = null;

	private Properties config = null;
	private String homeDir = null;

	private SSOConfig() {
		homeDir = System.getProperty(HOME_PATH);
		if (homeDir != null && new File(homeDir, CONFIG_FILE).exists()) {
			try {
				loadConfigure(new File(homeDir, CONFIG_FILE).getPath());
			} catch (Exception e) {
				log.error("cannot load " + CONFIG_FILE + " under " + homeDir, e);
			}
		}
	}

	public static synchronized SSOConfig getInstance() {
		if (instance == null) {
			instance = new SSOConfig();
		}
		return instance;
	}

	/**
	 * Loads (or replaces) the settings from a properties file.
	 */
	public void loadConfigure(String path) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		config = props;
		// <home>/cfg/dsserver.properties
		homeDir = new File(path).getAbsoluteFile().getParentFile().getParentFile().getPath();
		log.info("configuration loaded: " + path);
	}

	/**
	 * The loaded settings, or null when nothing is loaded.
	 */
	public Object getConfig() {
		return config;
	}

	public String getProperty(String key) {
		if (config == null) return null;
		String value = config.getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * A comma separated value as a List of String; empty when absent.
	 */
	public List getProperties(String key) {
		String value = getProperty(key);
		return value == null ? new ArrayList() : Arrays.asList(StringUtil.spiltWith(value, ","));
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public boolean getBoolean(String key) {
		return "true".equalsIgnoreCase(getProperty(key));
	}

	/**
	 * The value as an int; 0 when absent.
	 */
	public int getInteger(String key) {
		String value = getProperty(key);
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	public String getHomeDir() {
		return homeDir;
	}

	/**
	 * A file or folder under the home folder; null when the home is unknown.
	 */
	public String getHomeDir(String name) {
		if (homeDir == null) return null;
		return homeDir + File.separator + name;
	}

	/**
	 * The path a setting names, read against the home folder; null when the setting is absent.
	 */
	public String getHomeDirPath(String key) {
		String value = getProperty(key);
		if (value == null) return null;
		if (new File(value).isAbsolute() || homeDir == null) return value;
		return homeDir + File.separator + value;
	}

	/**
	 * This site's entity name, as in the metadata.
	 */
	public static String getSiteName() {
		return getInstance().getProperty(SITE_NAME);
	}

	/**
	 * Name put in front of the SP session id in the AuthnRequest.
	 */
	public static String getSessionName() {
		return getInstance().getProperty(SESSION_NAME);
	}

	/**
	 * Whether the SP sends its application code for access control.
	 */
	public static boolean isACL() {
		return getInstance().getBoolean(SITE_ACL);
	}
}
