package com.biz.app.common.repository.ldap;

import com.biz.app.common.digester.BizDigesterLoader;
import com.biz.app.common.util.BizResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;

/**
 * Holds the statements of the loaded LDAP query maps under their ids (e.g. <code>login.getUser</code>).
 */
public class BizLdapQueryMapManager {
	private static final Logger LOG = Logger.getLogger(BizLdapQueryMapManager.class);

	private static Map statementMap = new HashMap();

	private BizLdapQueryMapManager() {
	}

	/**
	 * Parses a query map with its Digester rule file and registers its statements.
	 */
	public static void loadQueryMap(String digesterRuleFile, String configFile) {
		try {
			Digester digester = BizDigesterLoader.getLoader(digesterRuleFile);
			List statementList = new ArrayList();
			digester.push(statementList);
			digester.parse(BizResourceUtil.getInputSource(configFile));
			synchronized (statementMap) {
				for (int i = 0; i < statementList.size(); i++) {
					BizLdapStatement statement = (BizLdapStatement) statementList.get(i);
					statementMap.put(statement.getId(), statement);
				}
			}
			LOG.info(statementList.size() + " statements loaded from " + configFile);
		} catch (Exception e) {
			LOG.error(e, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The statement of this id; null when none is loaded.
	 */
	public static BizLdapStatement getStatement(String id) {
		synchronized (statementMap) {
			return (BizLdapStatement) statementMap.get(id);
		}
	}

	/**
	 * A copy of the select statement of this id, so callers may set its filter.
	 */
	public static BizLdapSelect getLdapSelectQuery(String id) {
		BizLdapStatement statement = getStatement(id);
		if (!(statement instanceof BizLdapSelect)) {
			throw new IllegalArgumentException("no LDAP select statement " + id);
		}
		return (BizLdapSelect) statement.copy();
	}
}
