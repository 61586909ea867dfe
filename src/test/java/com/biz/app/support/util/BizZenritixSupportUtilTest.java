/*
 * Checks two support pieces: BizZenritixSupportUtil.convertData, whose mode for each item comes
 * from the shared SSOConfig property info.encrypt.<item>, and the ZenritixStatus message strings,
 * which constructing a ZenritixStatus loads into static fields. The first test adds its three
 * properties to the singleton configuration and removes them in a finally block, so later tests
 * see the configuration as before. The second writes a temporary properties file and points the
 * status file name at that file, then at a missing file, then at null.
 */
package com.biz.app.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nortenor.config.SSOConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

import zenritix.crypto.km.util.ZenritixStatus;

/**
 * Stored-data encryption by info.encrypt.&lt;item&gt;, and the status messages.
 */
public class BizZenritixSupportUtilTest {

	/** convertData for 0 (plain), 1 (fixed SEED, hex) and 2 (Base64), both ways. */
	@Test
	public void convertDataBothWays() throws Exception {
		// The configuration is a process-wide singleton, so it is loaded only when nothing loaded
		// it earlier; settings made by other tests stay in place.
		if (SSOConfig.getInstance().getConfig() == null) {
			SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
		}
		Properties config = (Properties) SSOConfig.getInstance().getConfig();
		// The item name passed to convertData picks the property, so each item gets its own mode;
		// going by the assertions, a first argument of 1 converts to the stored form and 0
		// converts back.
		config.setProperty("info.encrypt.plaintest", "0");
		config.setProperty("info.encrypt.seedtest", "1");
		config.setProperty("info.encrypt.base64test", "2");
		try {
			assertEquals("1212", BizZenritixSupportUtil.convertData(1, "plaintest", "1212"));
			assertEquals("1212", BizZenritixSupportUtil.convertData(0, "plaintest", "1212"));

			// Mode 1 must change the value, give hex digits only and give the same text on a
			// second call, so the stored form is repeatable; converting it back with 0 must give
			// 1212.
			String seed = BizZenritixSupportUtil.convertData(1, "seedtest", "1212");
			assertFalse("1212".equals(seed));
			assertTrue(seed, seed.matches("[0-9A-Fa-f]+"));
			assertEquals(seed, BizZenritixSupportUtil.convertData(1, "seedtest", "1212"));
			assertEquals("1212", BizZenritixSupportUtil.convertData(0, "seedtest", seed));

			assertEquals("MTIxMg==", BizZenritixSupportUtil.convertData(1, "base64test", "1212"));
			assertEquals("1212", BizZenritixSupportUtil.convertData(0, "base64test", "MTIxMg=="));
		} finally {
			// Runs even when an assertion fails, so the shared configuration never keeps these
			// items.
			config.remove("info.encrypt.plaintest");
			config.remove("info.encrypt.seedtest");
			config.remove("info.encrypt.base64test");
		}
	}

	/** Messages from a file, else the built-in Korean ones. */
	@Test
	public void statusMessagesFromFileOrFallback() throws Exception {
		File file = File.createTempFile("status", ".properties");
		file.deleteOnExit();
		Properties messages = new Properties();
		messages.setProperty("STAT_E_ID_NOT_EXIST", "no such id");
		FileOutputStream out = new FileOutputStream(file);
		messages.store(out, null);
		out.close();

		// The constructor loads the messages, and a name set with setEnvStatusFileName is used by
		// the next construction, so each name change is followed by a new ZenritixStatus before
		// the static field is checked.
		ZenritixStatus status = new ZenritixStatus(file.getPath());
		status.setEnvStatusFileName(file.getPath());
		new ZenritixStatus(file.getPath());
		assertEquals("no such id", ZenritixStatus.sSTAT_E_ID_NOT_EXIST);

		// A file name that does not exist, with a null argument, must leave the built-in messages
		// in the static fields.
		status.setEnvStatusFileName(new File(file.getParentFile(), "missing-LANG.properties").getPath());
		new ZenritixStatus(null);
		assertEquals("해당 아이디의 사용자가 없습니다.", ZenritixStatus.sSTAT_E_ID_NOT_EXIST);

		// no file name: an error for the caller, not the end of the JVM
		status.setEnvStatusFileName(null);
		try {
			new ZenritixStatus(null);
			fail("no message file accepted");
		} catch (NullPointerException e) {
		}
	}
}
