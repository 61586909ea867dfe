/*
 * Turns query-map statements into LDAP operations through the netscape LDAP SDK. Each public
 * method fills the statement's dn and filter templates through fill, which looks up every #key# or
 * $key$ with valueOf and escapes # values for their place. Update and delete first resolve their
 * targets (one DN, or every DN a filter finds), then act on each. A connection the caller gives is
 * used and left open; otherwise one is borrowed from the named pool and released in a finally
 * block, even when the operation fails.
 */
package com.biz.app.common.repository.ldap;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;

import org.apache.log4j.Logger;

/**
 * Runs query-map statements on a connection of the named pool, or on a connection the caller
 * gives. The parameter is a Map, a bean (its getters) or a scalar (the value of every key).
 * Select results are Maps (a single value as String, several as a List, a missing attribute as
 * null) or beans of the result class; a search under a missing base finds nothing.
 */
public class BizLdapQueryExecutor {
	private static final Logger LOG = Logger.getLogger(BizLdapQueryExecutor.class);

	/**
	 * A key between two equal delimiters: group 1 is # or $ (the back reference makes the closing
	 * one match), group 2 the name, so "uid=#id#" matches and "#id$" does not.
	 */
	private static final Pattern KEY = Pattern.compile("([#$])([A-Za-z_][A-Za-z0-9_]*)\\1");

	/**
	 * How fill escapes # values: RAW not at all, DN and FILTER through escape.
	 */
	private static final int RAW = 0;
	private static final int DN = 1;
	private static final int FILTER = 2;

	private String poolName;

	/**
	 * Uses the repository pool (<code>repository.connection-pool.name</code>).
	 */
	public BizLdapQueryExecutor() {
		this(BizConfiguration.getInstance().getString("repository.connection-pool.name"));
	}

	public BizLdapQueryExecutor(String poolName) {
		this.poolName = poolName;
	}

	public List queryForList(BizLdapSelect statement, Object param) throws Exception {
		return queryForList(statement, param, null);
	}

	public List queryForList(BizLdapSelect statement, Object param, LDAPConnection ld) throws Exception {
		// Only a connection borrowed here is released here; the caller's one stays open for its
		// further calls.
		LDAPConnection conn = (ld == null) ? borrow() : ld;
		try {
			return search(conn, statement, param);
		} finally {
			if (ld == null) release(conn);
		}
	}

	/**
	 * The first entry found; when none, an empty Map (null for a result class).
	 */
	public Object queryForObject(BizLdapSelect statement, Object param, LDAPConnection ld) throws Exception {
		List list = queryForList(statement, param, ld);
		if (!list.isEmpty()) {
			return list.get(0);
		}
		// A Map caller gets an empty Map rather than null, so it can read keys without a null
		// check; a bean caller gets null.
		return (statement.getResultClass() == null) ? new HashMap() : null;
	}

	/**
	 * Adds the entry; attributes whose value is empty are left out.
	 */
	public void insert(BizLdapStatement statement, Object param, LDAPConnection ld) throws Exception {
		LDAPAttributeSet attributeSet = new LDAPAttributeSet();
		for (int i = 0; i < statement.getAttributes().size(); i++) {
			String[] attribute = (String[]) statement.getAttributes().get(i);
			// Attribute values use RAW mode, so # keys are not escaped here, since the value is
			// never parsed as a DN or filter.
			String value = fill(attribute[2], param, RAW);
			// A missing or null parameter value fills as empty, so such an attribute is not added
			// at all.
			if (value.length() == 0) continue;
			// Two rows with the same LDAP name build one multi-valued attribute, e.g. two
			// objectClass rows give both values.
			if (attributeSet.getAttribute(attribute[0]) == null) {
				attributeSet.add(new LDAPAttribute(attribute[0], value));
			} else {
				attributeSet.getAttribute(attribute[0]).addValue(value);
			}
		}
		LDAPConnection conn = (ld == null) ? borrow() : ld;
		try {
			conn.add(new LDAPEntry(fill(statement.getDn(), param, DN), attributeSet));
		} finally {
			if (ld == null) release(conn);
		}
	}

	/**
	 * Replaces each attribute whose keys the parameter has (an empty value removes it), removes
	 * a single value (op <code>delete</code>) or the whole attribute (op <code>clear</code>).
	 * Returns the number of entries changed.
	 */
	public int update(BizLdapStatement statement, Object param, LDAPConnection ld) throws Exception {
		LDAPModificationSet modifications = new LDAPModificationSet();
		for (int i = 0; i < statement.getAttributes().size(); i++) {
			String[] attribute = (String[]) statement.getAttributes().get(i);
			// clear applies whatever the parameter holds: REPLACE with no values removes the
			// attribute.
			if ("clear".equals(attribute[3])) {
				modifications.add(LDAPModification.REPLACE, new LDAPAttribute(attribute[0]));
				continue;
			}
			// With a Map parameter, a row whose keys the Map lacks is skipped, so {cn=x} leaves a
			// "$mail$" row untouched; a key present with null still fills as empty and so removes
			// the attribute below.
			if (!hasKeys(attribute[2], param)) continue;
			String value = fill(attribute[2], param, RAW);
			if ("delete".equals(attribute[3])) {
				// DELETE without values would remove the whole attribute, so an empty value drops
				// the row instead.
				if (value.length() > 0) modifications.add(LDAPModification.DELETE, new LDAPAttribute(attribute[0], value));
			} else {
				modifications.add(LDAPModification.REPLACE,
						(value.length() == 0) ? new LDAPAttribute(attribute[0]) : new LDAPAttribute(attribute[0], value));
			}
		}
		// Nothing to change: returns before borrowing a connection or searching for targets.
		if (modifications.size() == 0) return 0;

		LDAPConnection conn = (ld == null) ? borrow() : ld;
		try {
			// Every target gets the same modification set; a failure on one DN stops the loop with
			// earlier DNs already changed.
			List dnList = targets(conn, statement, param);
			for (int i = 0; i < dnList.size(); i++) {
				conn.modify((String) dnList.get(i), modifications);
			}
			return dnList.size();
		} finally {
			if (ld == null) release(conn);
		}
	}

	/**
	 * Removes the entries with everything under them; returns their number.
	 */
	public int delete(BizLdapStatement statement, Object param, LDAPConnection ld) throws Exception {
		LDAPConnection conn = (ld == null) ? borrow() : ld;
		try {
			List dnList = targets(conn, statement, param);
			for (int i = 0; i < dnList.size(); i++) {
				deleteTree(conn, (String) dnList.get(i));
			}
			return dnList.size();
		} finally {
			if (ld == null) release(conn);
		}
	}

	private void deleteTree(LDAPConnection conn, String dn) throws LDAPException {
		// "1.1" asks for no attributes, so only DNs come back. Children are read in full before
		// recursing, and each entry is deleted after its subtree, since LDAP refuses to delete an
		// entry that still has children.
		LDAPSearchResults results = conn.search(dn, LDAPConnection.SCOPE_ONE, "(objectclass=*)", new String[] { "1.1" }, false);
		List children = new ArrayList();
		while (results.hasMoreElements()) {
			children.add(results.next().getDN());
		}
		for (int i = 0; i < children.size(); i++) {
			deleteTree(conn, (String) children.get(i));
		}
		LOG.debug("delete " + dn);
		conn.delete(dn);
	}

	/**
	 * The statement's DN, or the DNs its filter finds under it.
	 */
	private List targets(LDAPConnection conn, BizLdapStatement statement, Object param) throws LDAPException {
		List dnList = new ArrayList();
		String dn = fill(statement.getDn(), param, DN);
		// Without a filter the DN itself is the single target, even when no such entry exists; the
		// modify or delete on it then fails.
		if (statement.getFilter() == null) {
			dnList.add(dn);
			return dnList;
		}
		String filter = fill(statement.getFilter(), param, FILTER);
		LDAPSearchResults results = conn.search(dn, scope(statement.getScope()), filter, new String[] { "1.1" }, false);
		while (results.hasMoreElements()) {
			dnList.add(results.next().getDN());
		}
		return dnList;
	}

	private List search(LDAPConnection conn, BizLdapSelect statement, Object param) throws Exception {
		List nameList = new ArrayList();
		for (int i = 0; i < statement.getAttributes().size(); i++) {
			String name = ((String[]) statement.getAttributes().get(i))[0];
			// dn is not a real attribute; toResult fills it from the entry name.
			if (!"dn".equalsIgnoreCase(name)) nameList.add(name);
		}
		String[] names = (String[]) nameList.toArray(new String[0]);
		// An empty attribute list would ask the server for all user attributes; "1.1" asks for
		// none when only dn is read.
		if (names.length == 0) names = new String[] { "1.1" };
		String base = fill(statement.getDn(), param, DN);
		String filter = (statement.getFilter() == null) ? "(objectclass=*)" : fill(statement.getFilter(), param, FILTER);
		LOG.debug(statement.getId() + " : " + base + " " + filter);

		List resultList = new ArrayList();
		try {
			LDAPSearchResults results = conn.search(base, scope(statement.getScope()), filter, names, false);
			while (results.hasMoreElements()) {
				resultList.add(toResult(results.next(), statement));
			}
		} catch (LDAPException e) {
			// A base that does not exist is read as no match, giving an empty list; other LDAP
			// errors propagate.
			if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) throw e;
		}
		return resultList;
	}

	private Object toResult(LDAPEntry entry, BizLdapSelect statement) throws Exception {
		Object result = (statement.getResultClass() == null) ? new HashMap() : Class.forName(statement.getResultClass()).newInstance();
		for (int i = 0; i < statement.getAttributes().size(); i++) {
			String[] attribute = (String[]) statement.getAttributes().get(i);
			Object value = null;
			if ("dn".equalsIgnoreCase(attribute[0])) {
				value = entry.getDN();
			} else if (entry.getAttribute(attribute[0]) != null) {
				String[] values = entry.getAttribute(attribute[0]).getStringValueArray();
				// One value is stored as a String and several as a new List of Strings; an
				// attribute the entry lacks leaves null.
				value = (values.length == 1) ? (Object) values[0] : new ArrayList(Arrays.asList(values));
			}
			if (result instanceof Map) {
				((Map) result).put(attribute[1], value);
			} else if (value != null) {
				// Bean results use setX(String) built from the result key, so key "userName" calls
				// setUserName; null values are skipped, leaving the bean's default.
				result.getClass().getMethod("set" + Character.toUpperCase(attribute[1].charAt(0)) + attribute[1].substring(1), new Class[] { String.class }).invoke(result, new Object[] { value });
			}
		}
		return result;
	}

	private static int scope(String scope) {
		if ("base".equalsIgnoreCase(scope)) return LDAPConnection.SCOPE_BASE;
		if ("one".equalsIgnoreCase(scope)) return LDAPConnection.SCOPE_ONE;
		return LDAPConnection.SCOPE_SUB;
	}

	/**
	 * Whether a Map parameter holds every key the template names (other parameters always do).
	 */
	private static boolean hasKeys(String template, Object param) {
		if (template == null || !(param instanceof Map)) return true;
		Matcher matcher = KEY.matcher(template);
		while (matcher.find()) {
			if (!((Map) param).containsKey(matcher.group(2))) return false;
		}
		return true;
	}

	private static String fill(String template, Object param, int mode) {
		if (template == null) return "";
		StringBuffer text = new StringBuffer();
		Matcher matcher = KEY.matcher(template);
		while (matcher.find()) {
			Object value = valueOf(param, matcher.group(2));
			String part = (value == null) ? "" : String.valueOf(value);
			// In DN mode "cn=#name#,ou=users" with name "a,b" gives "cn=a\,b,ou=users".
			if ("#".equals(matcher.group(1))) part = escape(part, mode);
			// quoteReplacement stops $ and \ in values from being read as group references by
			// appendReplacement.
			matcher.appendReplacement(text, Matcher.quoteReplacement(part));
		}
		matcher.appendTail(text);
		return text.toString();
	}

	private static Object valueOf(Object param, String key) {
		if (param == null) return null;
		if (param instanceof Map) return ((Map) param).get(key);
		// A scalar parameter answers every key with itself, so "#id#" and "#name#" both take it.
		if (param instanceof String || param instanceof Number || param instanceof Boolean) return param;
		try {
			return param.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1), new Class[0]).invoke(param, new Object[0]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * RFC 4514 escaping for DN values, RFC 4515 for filter values.
	 */
	private static String escape(String value, int mode) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// DN mode puts a backslash before each special character, and before a leading space
			// or # or a trailing space.
			if (mode == DN && (",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && (c == ' ' || c == '#')) || (i == value.length() - 1 && c == ' '))) {
				text.append('\\').append(c);
			} else if (mode == FILTER && "\\*()\0".indexOf(c) >= 0) {
				// Filter mode writes two hex digits: '*' is 0x2A, 0x100|0x2A gives "12a", and
				// dropping the first digit leaves \2a.
				text.append('\\').append(Integer.toHexString(0x100 | c).substring(1));
			} else {
				text.append(c);
			}
		}
		return text.toString();
	}

	private LDAPConnection borrow() throws Exception {
		// The pool is looked up by name on each borrow, so one registered after this executor is
		// built is still found.
		BizRepositoryPoolIF pool = (BizRepositoryPoolIF) BizObjectPoolManagerImpl.getInstance().getPool(poolName);
		if (pool == null) {
			throw new IllegalStateException(poolName + " does not exist.");
		}
		return (LDAPConnection) pool.getConnection();
	}

	private void release(LDAPConnection conn) throws Exception {
		((BizRepositoryPoolIF) BizObjectPoolManagerImpl.getInstance().getPool(poolName)).releaseConnection(conn);
	}
}
