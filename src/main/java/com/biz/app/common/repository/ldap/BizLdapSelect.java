package com.biz.app.common.repository.ldap;

/**
 * A search statement: base, scope (base, one, sub), filter and the attributes read. Entries come
 * back as Maps under the attributes' keys, or as beans of <code>resultClass</code> through its
 * String setters; the pseudo attribute <code>dn</code> is the entry DN.
 */
public class BizLdapSelect extends BizLdapStatement {

	private String resultClass;

	public String getResultClass() {
		return resultClass;
	}

	public void setResultClass(String resultClass) {
		this.resultClass = resultClass;
	}
}
