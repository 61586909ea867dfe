package com.biz.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.biz.app.common.logging.BizLogManager;
import com.biz.app.common.logging.BizLoggerInfo;

import java.util.List;

import org.junit.Test;

/**
 * Logger levels through BizLogManager.
 */
public class BizLogManagerTest {

	/** Change a level, read it back (a child inherits it), find it in the list (root first); an unknown level is DEBUG. */
	@Test
	public void listReadAndChangeLevels() {
		String name = "com.biz.app.leveltest";
		BizLogManager.changeLogLevel(name, "WARN");
		assertEquals("WARN", BizLogManager.getLogger(name).getLevel());
		assertEquals("WARN", BizLogManager.getLogger(name + ".inherits").getLevel());

		List loggers = BizLogManager.getLoggerList();
		assertEquals("RootLogger", ((BizLoggerInfo) loggers.get(0)).getName());
		boolean listed = false;
		for (int i = 1; i < loggers.size(); i++) {
			BizLoggerInfo info = (BizLoggerInfo) loggers.get(i);
			listed |= name.equals(info.getName()) && "WARN".equals(info.getLevel());
		}
		assertTrue(listed);

		BizLogManager.changeLogLevel(new BizLoggerInfo(name, "ERROR"));
		assertEquals("ERROR", BizLogManager.getLogger(name).getLevel());
		BizLogManager.changeLogLevel(name, "NOSUCHLEVEL");
		assertEquals("DEBUG", BizLogManager.getLogger(name).getLevel());
	}
}
