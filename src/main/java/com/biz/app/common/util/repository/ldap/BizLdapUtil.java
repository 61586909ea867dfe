package com.biz.app.common.util.repository.ldap;

import java.util.ArrayList;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * DN and search-result helpers.
 */
public class BizLdapUtil {

	private BizLdapUtil() {
	}

	/**
	 * The DN without its last <code>depth</code> RDNs: ("ou=b,ou=a,ou=s,o=x,c=y", 4) gives "ou=b";
	 * empty when nothing is left.
	 */
	public static String getHeaderDn(String dn, int depth) {
		String[] rdns = LDAPDN.explodeDN(dn, false);
		StringBuffer header = new StringBuffer();
		for (int i = 0; i < rdns.length - depth; i++) {
			if (i > 0) header.append(",");
			header.append(rdns[i]);
		}
		return header.toString();
	}

	/**
	 * The values of one attribute over all entries found.
	 */
	public static List convertSearchResultToList(LDAPSearchResults results, String attributeName) throws LDAPException {
		List list = new ArrayList();
		while (results.hasMoreElements()) {
			LDAPAttribute attribute = results.next().getAttribute(attributeName);
			if (attribute != null) {
				String[] values = attribute.getStringValueArray();
				for (int i = 0; i < values.length; i++) list.add(values[i]);
			}
		}
		return list;
	}
}
