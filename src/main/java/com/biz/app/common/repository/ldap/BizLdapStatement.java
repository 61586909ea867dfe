package com.biz.app.common.repository.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * One statement of the LDAP query map, built by Digester. <code>dn</code> is the entry DN of an
 * add, modify or remove (or the search base when a filter is given), and the base of a select.
 * In templates <code>#key#</code> takes the escaped parameter value and <code>$key$</code> the raw one.
 * Each attribute is { LDAP name, result key, value template, operation }.
 */
public class BizLdapStatement implements Cloneable {

	private String id;

	private String dn;

	private String scope = "sub";

	private String filter;

	private List attributes = new ArrayList();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public List getAttributes() {
		return attributes;
	}

	public void addAttribute(String name, String key, String value, String op) {
		attributes.add(new String[] { name, key, value, op });
	}

	/**
	 * A copy whose dn and filter can be changed without touching the loaded statement.
	 */
	public BizLdapStatement copy() {
		try {
			return (BizLdapStatement) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
