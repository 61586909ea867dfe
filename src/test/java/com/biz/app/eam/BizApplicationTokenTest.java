package com.biz.app.eam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.domain.BizResource;
import com.biz.app.eam.domain.BizResourcePermission;
import com.biz.app.eam.xml.BizApplicationContentHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * J22 (content handler part): an application's token message read back by BizApplicationContentHandler.
 */
public class BizApplicationTokenTest {

	/** A preloaded tree: R1 (R11 (R111), R12), R2; permissions null as the loader leaves them. */
	private static BizApplication tree() {
		BizApplication application = new BizApplication("o=Government of Korea,c=KR", "KINS", "APPL000005", "Sample & <App>");
		BizResource r1 = resource("RESC050001", "2");
		BizResource r11 = resource("RESC050011", "1");
		BizResource r2 = resource("RESC050002", "1");
		application.addChild(r1, null);
		application.addChild(r2, null);
		r1.addChild(r11, null);
		r1.addChild(resource("RESC050012", "2"), null);
		r11.addChild(resource("RESC050111", "1"), null);
		return application;
	}

	private static BizResource resource(String code, String order) {
		BizResource resource = new BizResource("o=Government of Korea,c=KR", "KINS", code, "name of " + code);
		resource.setResourceOrder(order);
		resource.setResourceValue("/" + code);
		return resource;
	}

	private static BizApplication parse(String xml) throws Exception {
		BizApplicationContentHandler handler = new BizApplicationContentHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler.getApplication();
	}

	/** J22: createTokenMessage -> BizApplicationContentHandler gives the same tree and permissions. */
	@Test
	public void tokenMessageRoundTrip() throws Exception {
		BizApplication user = tree().createUserApplication(BizResourcePermission.getPermission(5));
		BizApplication read = parse(user.createTokenMessage());

		assertEquals("APPL000005", read.getCode());
		assertEquals("Sample & <App>", read.getName());
		assertEquals("KINS", read.getCompanyCode());
		assertEquals(5, read.getPermission().getPermission());
		BizResource leaf = (BizResource) read.findResource("RESC050111");
		assertEquals("/RESC050111", leaf.getResourceValue());
		assertEquals(5, leaf.getPermission().getPermission());
		assertEquals("RESC050011", leaf.getParent().getCode());
		assertEquals("RESC050001", leaf.getParent().getParent().getCode());
		assertSame(read, leaf.getParent().getParent().getParent());
		// siblings come out in resource order
		String xml = user.createTokenMessage();
		assertTrue(xml.indexOf("RESC050002") < xml.indexOf("RESC050001"));
	}
}
