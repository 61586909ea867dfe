package com.nortenor.token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The login token: groups of properties read from the login result text.
 * <pre>
 * [USER]
 * id=test
 * name=...
 * [LOGIN]
 * ip=127.0.0.1
 * </pre>
 * Blank lines are skipped; a property before any group, or a line that is neither, is an error.
 */
public class SSOToken implements Serializable {

	public static final String GROUP_USER = "USER";
	public static final String PROPERTY_ID = "id";

	private Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();

	public SSOToken(String tokenString) throws IOException {
		if (tokenString == null) throw new IOException("no token");
		BufferedReader reader = new BufferedReader(new StringReader(tokenString));
		Map<String, String> group = null;
		String line;
		while ((line = reader.readLine()) != null) {
			String text = line.trim();
			if (text.length() == 0) continue;
			if (text.startsWith("[") && text.endsWith("]")) {
				group = new LinkedHashMap<String, String>();
				groups.put(text.substring(1, text.length() - 1), group);
			} else if (group != null && text.indexOf('=') > 0) {
				int i = text.indexOf('=');
				group.put(text.substring(0, i), text.substring(i + 1));
			} else {
				throw new IOException("invalid token line: " + line);
			}
		}
	}

	/**
	 * The plain login id: property id of group USER.
	 */
	public String getId() {
		return getProperty(GROUP_USER, PROPERTY_ID);
	}

	public String[] getGroupNames() {
		return groups.keySet().toArray(new String[groups.size()]);
	}

	public List<String> getPropertyNames(String group) {
		Map<String, String> props = groups.get(group);
		return props == null ? new ArrayList<String>() : new ArrayList<String>(props.keySet());
	}

	public String getProperty(String group, String name) {
		Map<String, String> props = groups.get(group);
		return props == null ? null : props.get(name);
	}
}
