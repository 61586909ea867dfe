// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.protocol;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Reads one attribute of one entry from an LDAP server (anonymous, through JNDI), values as bytes.
 */
public class LDAP {
	private String url;
	private DirContext ctx;
	private ArrayList objects = new ArrayList();

	public void connect(String host, int port) {
		url = "ldap://" + host + ":" + port;
	}

	public void search(String dn, String attribute) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put("java.naming.ldap.attributes.binary", attribute);
		ctx = new InitialDirContext(env);
		objects.clear();
		Attribute attr = ctx.getAttributes(dn, new String[] { attribute }).get(attribute);
		if (attr == null) throw new NamingException("no " + attribute + " in " + dn);
		NamingEnumeration values = attr.getAll();
		while (values.hasMore()) objects.add(values.next());
	}

	public ArrayList getObject() {
		return objects;
	}

	public void close() throws NamingException {
		if (ctx != null) ctx.close();
	}
}
