package com.biz.app.support.eam.ldap;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.domain.BizResourceEntry;

/**
 * J22: the application catalogue built from the directory's DNs.
 */
public class BizApplicationLoaderTest {

	@BeforeClass
	public static void setUp() throws Exception {
		LdapTestServer.startPools();
	}

	@Test
	public void loadAllApplication() throws Exception {
		Map applications = BizApplicationLoader.loadAllApplication("KINS");
		BizApplication application = (BizApplication) applications.get("APPL000005");
		assertEquals("Sample application", application.getName());
		assertEquals("KINS", application.getCompanyCode());
		assertEquals(2, application.getChildren().size());
		BizResourceEntry leaf = application.findResource("RESC050211");
		assertEquals("RESC050201", leaf.getParent().getCode());
		assertEquals("RESC050200", leaf.getParent().getParent().getCode());
		assertSame(application, leaf.getParent().getParent().getParent());
		assertTrue(application.displayInfo(0).contains("\t\t\t[RESC050211"));
		BizApplicationLoader.main(new String[0]);
	}
}
