/*
 * Creates DAO instances by reflection for a named connection pool, backed either by iBATIS SQL
 * maps or by LDAP query maps. The class to build is read from configuration key
 * dao.<name>.db-ibatis.class or dao.<name>.ldap.class. The query-map entry is found by matching
 * its name to the pool name. Each query map is loaded only once, and this is recorded with a
 * load-complete flag in the shared BizConfiguration. The shorter overloads resolve file paths from
 * configuration and all end in the five-argument method.
 */
package com.biz.app.common.repository.dao;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.ldap.BizLdapBaseDaoImpl;
import com.biz.app.common.repository.ldap.BizLdapQueryExecutor;
import com.biz.app.common.repository.ldap.BizLdapQueryMapManager;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BizRepositoryDaoLoader {
    /**
     * Codes the repositoryType argument is compared with in both switch statements.
     */
    public static final int REPOSITORY_DB_IBATIS = 0;
    public static final int REPOSITORY_LDAP = 1;

    /**
     * logger for debug
     */
    private static final Logger LOG = Logger.getLogger(BizRepositoryDaoLoader.class);

    /**
     * SqlMapClients built so far, by sql-map-config path: every DAO of a query map shares one.
     */
    private static Map sqlMapClients = new HashMap();

    /**
     * Shortcut for the "login" DAO; the configured class must implement BizLoginDao or the cast
     * throws ClassCastException.
     */
    public static BizLoginDao getRepositoryDao(String pool, int repositoryType, String propertyFilePath, String rulePath) {
        return (BizLoginDao) getRepositoryDao("login", pool, repositoryType, propertyFilePath, rulePath);
    }

    public static Object getRepositoryDao(String daoName, String pool, int repositoryType) {
        String propertyFilePath = null;
        String rulePath = null;
        int queryMapIdx = 0;
        // Starts as the LDAP key and only the DB case replaces it, so the config file is read from
        // query-map.db(n) or query-map.ldap(n).
        String queryMapKeyName = "ldap";
        switch(repositoryType) {
            case REPOSITORY_DB_IBATIS:
                queryMapIdx = BizConfiguration.getInstance().getIndexOfProperty("query-map.db", "name", pool);
                queryMapKeyName = "db";
                break;
            case REPOSITORY_LDAP:
                queryMapIdx = BizConfiguration.getInstance().getIndexOfProperty("query-map.ldap", "name", pool);
                // Only LDAP needs a digester rule file, so rulePath stays null for DB. Example:
                // pool "main" at index 1 of query-map.ldap reads
                // query-map.ldap(1).digester-rule-file and query-map.ldap(1).config-file.
                rulePath = BizConfiguration.getInstance().getString("query-map.ldap("+queryMapIdx+").digester-rule-file");
                break;
        }
        propertyFilePath = BizConfiguration.getInstance().getString("query-map."+queryMapKeyName+"("+queryMapIdx+").config-file");
        return getRepositoryDao(daoName, pool, repositoryType, propertyFilePath, rulePath);
    }

    public static Object getRepositoryDao(String daoName, String pool, int repositoryType, String propertyFilePath, String rulePath) {
        Object repositoryDao = null;
        String className = null;

        // The pool must already be registered under this name and implement BizRepositoryPoolIF; a
        // missing pool ends the call with RuntimeException before any DAO class is loaded.
        BizRepositoryPoolIF repositoryPool = (BizRepositoryPoolIF) BizObjectPoolManagerImpl.getInstance().getPool(pool);
        if(repositoryPool == null) {
            String message = pool + " can not find.";
            LOG.error(message);
            throw new RuntimeException(message);
        }

        switch(repositoryType) {
            case REPOSITORY_DB_IBATIS:
                SqlMapClient sqlMap = null;
                if(propertyFilePath == null) {
                    String message = "configFilePath is empty.";
                    LOG.error(message);
                    throw new RuntimeException(message);
                }
                try {
                    // The index is looked up again by pool name because this method can be called
                    // directly with paths, bypassing the overload that computed it.
                    int idx = BizConfiguration.getInstance().getIndexOfProperty("query-map.db", "name", pool);

                    // build the SqlMapClient only while the query-map is not loaded yet
                    if(!BizConfiguration.getInstance().getBoolean("query-map.db("+idx+")[@load-complete]")) {
                        Reader reader = Resources.getResourceAsReader(propertyFilePath);
                        try {
                            sqlMap = SqlMapClientBuilder.buildSqlMapClient(reader);
                        } finally {
                            reader.close();
                        }
                        sqlMapClients.put(propertyFilePath, sqlMap);
                        // The entry is marked loaded only after a successful build, so a later
                        // call for the same pool reuses the client built then.
                        BizConfiguration.getInstance().setProperty("query-map.db("+idx+")[@load-complete]", "true");
                    }
                    sqlMap = (SqlMapClient) sqlMapClients.get(propertyFilePath);

                    // constructor signature depends on the use-new-session setting
                    Class[] argTypes = null;
                    Object[] initArgs = null;

                    // Defaults to false when unset. When true, the DAO class needs a public (pool,
                    // SqlMapClient, boolean) constructor; otherwise it needs a (pool,
                    // SqlMapClient) one, and getConstructor throws NoSuchMethodException if the
                    // needed constructor is absent.
                    boolean newSession = BizConfiguration.getInstance().getBoolean("query-map.db("+idx+").use-new-session", false);
                    if(newSession) {
                        argTypes = new Class[] { BizRepositoryPoolIF.class, SqlMapClient.class, boolean.class };
                        // The boolean is autoboxed for the reflective call, which matches it to
                        // the primitive boolean parameter.
                        initArgs = new Object[] { repositoryPool, sqlMap, newSession };
                    } else {
                        argTypes = new Class[] { BizRepositoryPoolIF.class, SqlMapClient.class };
                        initArgs = new Object[] { repositoryPool, sqlMap };
                    }

                    className = BizConfiguration.getInstance().getString("dao."+daoName+".db-ibatis.class");
                    Constructor constructor = Class.forName(className).getConstructor(argTypes);
                    repositoryDao = constructor.newInstance(initArgs);
                } catch (Exception e) {
                    // Any failure is logged with its stack trace and rethrown wrapped in
                    // RuntimeException. This covers an unreadable or invalid config file, an
                    // unknown class, a missing constructor, and an exception from the constructor
                    // itself.
                    LOG.error(e, e);
                    throw new RuntimeException(e);
                }
                break;

            case REPOSITORY_LDAP:
                int idx = BizConfiguration.getInstance().getIndexOfProperty("query-map.ldap", "name", pool);
                // load the query-map only once
                if(!BizConfiguration.getInstance().getBoolean("query-map.ldap("+idx+")[@load-complete]")) {
                    // The flag is set only after loadQueryMap returns, so if loading throws, the
                    // entry stays unloaded and a later call tries again.
                    BizLdapQueryMapManager.loadQueryMap(rulePath, propertyFilePath);
                    BizConfiguration.getInstance().setProperty("query-map.ldap("+idx+")[@load-complete]", "true");
                }

                try {
                    className = BizConfiguration.getInstance().getString("dao."+daoName+".ldap.class");
                    // The LDAP DAO class needs a public no-argument constructor and must extend
                    // BizLdapBaseDaoImpl for the cast; each new DAO gets its own
                    // BizLdapQueryExecutor bound to the pool name.
                    repositoryDao = Class.forName(className).newInstance();
                    ((BizLdapBaseDaoImpl)repositoryDao).setLdapQueryExecutor(new BizLdapQueryExecutor(pool));
                } catch (Exception e) {
                    LOG.error(e, e);
                    throw new RuntimeException(e);
                }
                break;
        }

        // Logs the concrete class actually built, which comes from configuration.
        LOG.info(repositoryDao.getClass().getName() + " created.");
        return repositoryDao;
    }
}
