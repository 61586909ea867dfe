package com.nortenor.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SSOTokenTest {

	/** Groups and properties in order, the id from USER, values split at the first '='; bad lines refused. */
	@Test
	public void parse() throws Exception {
		SSOToken token = new SSOToken("[USER]\nid=test\n\nname=a=b\n[LOGIN]\nip=127.0.0.1\n");
		assertArrayEquals(new String[] { "USER", "LOGIN" }, token.getGroupNames());
		assertEquals(Arrays.asList("id", "name"), token.getPropertyNames("USER"));
		assertEquals("test", token.getId());
		assertEquals("a=b", token.getProperty("USER", "name"));
		String[] bad = { "id=test\n[USER]\n", "[USER]\nid\n" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new SSOToken(bad[i]);
				fail("accepted: " + bad[i]);
			} catch (IOException e) {
			}
		}
	}
}
