/*
 * Maps DAO calls onto BizLdapQueryExecutor: each key names a statement loaded by
 * BizLdapQueryMapManager, and the parameter fills its templates. Selects take a fresh copy of the
 * statement and may run on a connection the caller holds. Add, modify and remove always pass null,
 * so the executor borrows and releases a pooled connection for each call. Every failure is logged
 * with its key and rethrown unchecked.
 */
package com.biz.app.common.repository.dao.ldap;

import com.biz.app.common.repository.dao.BizRepositoryBaseDao;
import com.biz.app.common.repository.ldap.BizLdapQueryExecutor;
import com.biz.app.common.repository.ldap.BizLdapQueryMapManager;
import com.biz.app.common.repository.ldap.BizLdapStatement;

import java.util.List;

import netscape.ldap.LDAPConnection;

import org.apache.log4j.Logger;

/**
 * Base of the LDAP DAOs: runs the query-map statement of the given id through the executor, on
 * its pooled connection or on the connection given. Failures come back as RuntimeException.
 */
public class BizLdapBaseDaoImpl implements BizRepositoryBaseDao {

    protected final Logger log = Logger.getLogger(getClass());

    private BizLdapQueryExecutor ldapQueryExecutor;

    public BizLdapQueryExecutor getLdapQueryExecutor() {
        return ldapQueryExecutor;
    }

    public void setLdapQueryExecutor(BizLdapQueryExecutor ldapQueryExecutor) {
        this.ldapQueryExecutor = ldapQueryExecutor;
    }

    public List selectData(String key, Object param) {
        return selectData(key, param, null);
    }

    public List selectData(String key, Object param, LDAPConnection ld) {
        try {
            return ldapQueryExecutor.queryForList(BizLdapQueryMapManager.getLdapSelectQuery(key), param, ld);
        } catch (Exception e) {
            throw failure(key, e);
        }
    }

    /**
     * The first entry; an empty Map when a Map statement finds nothing.
     */
    public Object selectOneData(String key, Object param) {
        return selectOneData(key, param, null);
    }

    public Object selectOneData(String key, Object param, LDAPConnection ld) {
        try {
            return ldapQueryExecutor.queryForObject(BizLdapQueryMapManager.getLdapSelectQuery(key), param, ld);
        } catch (Exception e) {
            throw failure(key, e);
        }
    }

    public Object addData(String key, Object param) {
        try {
            ldapQueryExecutor.insert(statement(key), param, null);
            // Nothing of the new entry is read back, so the result is always null.
            return null;
        } catch (Exception e) {
            throw failure(key, e);
        }
    }

    public int modifyData(String key, Object param) {
        try {
            // Number of entries changed; 0 when no attribute row of the statement applies to the
            // parameter.
            return ldapQueryExecutor.update(statement(key), param, null);
        } catch (Exception e) {
            throw failure(key, e);
        }
    }

    public int removeData(String key, Object param) {
        try {
            // Each entry found is deleted together with its whole subtree.
            return ldapQueryExecutor.delete(statement(key), param, null);
        } catch (Exception e) {
            throw failure(key, e);
        }
    }

    private BizLdapStatement statement(String key) {
        BizLdapStatement statement = BizLdapQueryMapManager.getStatement(key);
        // An unknown key fails here, before any connection is taken; the callers' catch logs it
        // and rethrows it unchanged.
        if (statement == null) {
            throw new IllegalArgumentException("no LDAP statement " + key);
        }
        return statement;
    }

    private RuntimeException failure(String key, Exception e) {
        log.error(key + " : " + e);
        // RuntimeExceptions keep their own type; checked ones such as LDAPException are wrapped
        // with the original as cause.
        return (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }
}
