/*
 * Reads an XML pool configuration with SAX and turns each pool element into a registered pool.
 * loadObjectPool parses the file with the one shared instance as content handler. startElement
 * gathers the pool's name and type, plus each child element's value attribute, into infoMap.
 * endElement then builds a DB or LDAP pool from that map and adds it to BizObjectPoolManagerImpl.
 * Because infoMap is a single instance field that every pool reuses, parses must not overlap.
 */
package com.biz.app.common.pooling;

import com.biz.app.common.digester.BizDigesterLoader;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.util.BizResourceUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BizObjectPoolLoader extends DefaultHandler {
	private static final Logger LOG = Logger.getLogger(BizObjectPoolLoader.class);

	/**
	 * This single instance is the content handler for every parse, so the infoMap it holds is
	 * shared across all loads.
	 */
	private static BizObjectPoolLoader objectPoolLoader = new BizObjectPoolLoader();

	private Map infoMap = null;

	// Pick an available SAX driver when none is configured.
	static {
		// When org.xml.sax.driver is unset, this tries Crimson and then Xerces; if neither class
		// loads, class initialization fails with a RuntimeException.
		String saxParser = System.getProperty("org.xml.sax.driver");
		if (saxParser == null) {
			try {
				Class.forName("org.apache.crimson.parser.XMLReaderImpl");
				System.setProperty("org.xml.sax.driver", "org.apache.crimson.parser.XMLReaderImpl");
			} catch (ClassNotFoundException cnfe) {
				try {
					Class.forName("org.apache.xerces.parsers.SAXParser");
					System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
				} catch (ClassNotFoundException ce) {
					throw new RuntimeException("SAX XML Parser가 정의되지 않았습니다.\n"
							+ "org.xml.sax.driver 시스템 파라미터를 설정하십시오.");
				}

			}
		}
	}

	private BizObjectPoolLoader() {
	}

	public static BizObjectPoolLoader getInstance() {
		return objectPoolLoader;
	}

	/**
	 * Parses the pool configuration file and registers each configured pool.
	 * 
	 * @param configFilePath
	 * @throws Exception
	 */
	public static void loadObjectPool(String configFilePath) throws Exception {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Validation is on only when the system property javax.xml.parsers.validation is the
		// string "true".
		saxParserFactory.setValidating(Boolean.getBoolean("javax.xml.parsers.validation"));

		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(objectPoolLoader);
		xmlReader.parse(BizResourceUtil.getInputSource(configFilePath));
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Each pool element starts with an emptied map, so settings from an earlier pool never
		// carry over.
		if ("pool".equals(name)) {
			if (infoMap == null) {
				infoMap = new HashMap();
			} else {
				infoMap.clear();
			}
			infoMap.put("pool-name", attributes.getValue("name"));
			infoMap.put("pool-type", attributes.getValue("type"));
		} else if (!"object-pools".equals(name)) {
			// Any other element is stored under its own qualified name with its value attribute.
			// An element before the first pool finds infoMap still null and throws
			// NullPointerException.
			infoMap.put(name, attributes.getValue("value"));
		}
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		if ("pool".equals(name)) {
			BizObjectPoolIF pool = null;

			String poolType = (String) infoMap.get("pool-type");
			// Type names are matched case-sensitively here. THREAD, COMMUNICATION, OBJECT and
			// unknown types leave pool null, and that null is what goes to addPool.
			if ("DB".equals(poolType)) {
				pool = loadDBConnectionPool(infoMap);
			} else if ("LDAP".equals(poolType)) {
				pool = loadLDAPConnectionPool(infoMap);
			} else if ("THREAD".equals(poolType)) {
			} else if ("COMMUNICATION".equals(poolType)) {
			} else if ("OBJECT".equals(poolType)) {
			}
			BizObjectPoolManagerImpl.getInstance().addPool((String)infoMap.get("pool-name"), pool);
			LOG.info(infoMap.get("pool-name") + " Pool Created.");
		}
	}

	public BizObjectPoolIF loadDBConnectionPool(String poolName) {
		BizObjectPoolIF dbPool = null;
		PoolingDriver poolingDriver = new PoolingDriver();
		try {
			// Fetches a pool already registered under this name in the DBCP PoolingDriver and
			// casts it to BizObjectPoolIF. The error text points at a .jocl file of the same name.
			dbPool = (BizObjectPoolIF) poolingDriver.getConnectionPool(poolName);
		} catch (SQLException se) {
			LOG.error("Could not create DB Connection Pool.\n" + "Check config-file " + poolName + ".jocl");
			throw new RuntimeException(se);
		}
		return dbPool;
	}

	public BizObjectPoolIF loadLDAPConnectionPool(String ruleFilePath, String configFilePath) {
		BizObjectPoolIF ldapPool = null;
		try {
			// A Digester built from the rule file parses the config file, and the parsed root
			// object is cast to the pool type. Any failure is logged and rethrown unchecked.
			ldapPool = (BizObjectPoolIF) BizDigesterLoader.getLoader(ruleFilePath).parse(
					BizResourceUtil.getInputSource(configFilePath));
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
		return ldapPool;
	}

	public BizObjectPoolIF loadConnectionPool(Map infoMap, String poolType) {
		BizObjectPoolIF objectPool = null;
		// Unlike endElement, this dispatch ignores case; other types return null.
		if ("DB".equalsIgnoreCase(poolType)) {
			objectPool = loadDBConnectionPool(infoMap);
		} else if ("LDAP".equalsIgnoreCase(poolType)) {
			objectPool = loadLDAPConnectionPool(infoMap);
		}
		return objectPool;
	}

	/**
	 * Looks up the DB pool whose name is the config-file name without its extension.
	 * 
	 * @param infoMap
	 * @return
	 */
	public BizObjectPoolIF loadDBConnectionPool(Map infoMap) {
		BizObjectPoolIF dbPool = null;
		try {
        	// The xml-parser entry is required here, because System.setProperty throws
        	// NullPointerException for a null value.
        	System.setProperty("org.xml.sax.driver", (String) infoMap.get("xml-parser"));
			// Loading the driver class lets it register itself with DriverManager before the pool
			// is looked up.
			Class.forName((String) infoMap.get("jdbc-driver"));
			PoolingDriver poolingDriver = new PoolingDriver();
			// The pool name is the config-file up to its last dot: "mydb.jocl" gives "mydb". A
			// name with no dot makes substring throw StringIndexOutOfBoundsException.
			dbPool = (BizObjectPoolIF) poolingDriver.getConnectionPool(((String) infoMap.get("config-file")).substring(0,
					((String) infoMap.get("config-file")).lastIndexOf(".")));
		} catch (ClassNotFoundException cnfe) {
			LOG.error("jdbc-driver(" + infoMap.get("jdbc-driver") + ") not found.");
			throw new RuntimeException(cnfe);
		} catch (SQLException se) {
			LOG.error(se, se);
			throw new RuntimeException(se);
		}
		return dbPool;
	}

	public BizObjectPoolIF loadLDAPConnectionPool(Map infoMap) {
		BizObjectPoolIF ldapPool = null;
		try {
			// The digester-rule-file and config-file entries come from child elements of the pool
			// element.
			ldapPool = (BizObjectPoolIF) BizDigesterLoader.getLoader((String) infoMap.get("digester-rule-file")).parse(
					BizResourceUtil.getInputSource((String) infoMap.get("config-file")));
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
		return ldapPool;
	}

	public static void main(String[] args) throws Exception {
		// Loads the default configuration, then prints each registered pool's configuration text.
		BizObjectPoolLoader.loadObjectPool("config/object-pools-config.xml");
		for (Iterator iterator = BizObjectPoolManagerImpl.getInstance().iterator(); iterator.hasNext();) {
			String poolName = (String) iterator.next();

			BizObjectPoolIF pool = BizObjectPoolManagerImpl.getInstance().getPool(poolName);

			System.out.println(pool.getConfiguration());
		}
	}
}
