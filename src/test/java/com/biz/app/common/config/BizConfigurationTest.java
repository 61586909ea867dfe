package com.biz.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The shipped EAM configuration through BizConfiguration.
 */
public class BizConfigurationTest {

	/** main prints the sample keys of config/application.xml. */
	@Test
	public void mainPrintsSampleKeys() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			BizConfiguration.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.contains("repository.type : ldap"));
		assertTrue(printed, printed.contains("repository.connection-pool.name : ldap-pool"));
		assertTrue(printed, printed.contains("[SESSION_ID, USER_ID, USER_NAME, USER_IP, SITE_NAME]"));
	}

	/** A lookup by an attribute value that no element holds, and values that hold commas. */
	@Test
	public void missingAttributeAndEscapedValues() {
		BizConfiguration config = BizConfiguration.getInstance();
		assertEquals(-1, config.getIndexOfProperty("object-pool.db", "name", "nosuchpool"));

		// the DN depth arithmetic needs the whole root DN
		assertEquals("o=Government of Korea,c=KR", config.getString("query-map.ldap.root-dn"));
		assertEquals(1, config.getStringArray("db-logging.logout-sql").length);
	}
}
