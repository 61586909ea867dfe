/*
 * Checks the application catalogue loaded for site KINS from the sample directory, and the
 * in-memory resource tree that can be built without it. The LDAP and DB pools are started once for
 * the class.
 */
package com.biz.app.support.eam.ldap;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.biz.app.LdapTestServer;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.domain.BizResource;
import com.biz.app.eam.domain.BizResourceEntry;

/**
 * The application catalogue built from the directory's DNs.
 */
public class BizApplicationLoaderTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// startPools also rebuilds any pool that an earlier stop in this JVM closed.
		LdapTestServer.startPools();
	}

	@Test
	public void loadAllApplication() throws Exception {
		// RESC050211 sits under RESC050201, which sits under RESC050200, which sits under the
		// application itself. displayInfo indents each entry by its depth, so this depth-3 leaf
		// shows three tabs.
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

	/**
	 * Trees: one child per code, and displayInfo of entries added by code and of an emptied entry.
	 */
	@Test
	public void resourceTree() {
		BizResource menu = new BizResource("h", "KINS", "M1", "Menu");
		menu.addChild(new BizResource("h", "KINS", "M2", "Page"), null);
		// A second child with the same code M2 is dropped, so the child count stays at 1.
		menu.addChild(new BizResource("h", "KINS", "M2", "Page"), null);
		assertEquals(1, menu.getChildren().size());
		// addChild by code returns the new entry; at depth 2 under the menu it prints with two
		// tabs.
		BizResourceEntry tab = menu.findResource("M2").addChild("M3", null);
		assertTrue(menu.displayInfo(0).contains("\t\t[M3"));
		tab.getParent().removeChild(tab);
		assertFalse(menu.displayInfo(0).contains("M3"));
	}
}
