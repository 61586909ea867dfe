/*
 * Creates and tears down the repository object pools named in BizConfiguration, registering each
 * in BizObjectPoolManagerImpl under its configured name. lifecycleEvent sends a start event either
 * to createAllPools (ldap pools, then db pools) or to createRepositoryPool (only the pool the
 * repository uses), and a stop event to destroyRepositoryPool. Each pool and query map writes a
 * load-complete flag back into the configuration once built. Repeated start events, or calls from
 * other loaders, therefore reuse what exists instead of building it twice.
 */
package com.biz.app.support;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.BizObjectPoolIF;
import com.biz.app.common.pooling.BizObjectPoolLoader;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.repository.ldap.BizLdapQueryMapManager;
import com.nortenor.exception.SSOException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Repository Object Pool 생성을 지원하는 클래스
 *
 */
public class BizRepositoryPoolZenritixSupport {
    private static final Logger LOG = Logger.getLogger(BizRepositoryPoolZenritixSupport.class);
    
    /**
     * Lifecycle Event에 따라서 실행하는 작업을 구분
     *  
     * @param event start, stop
     */
    public static void lifecycleEvent(String event) throws SSOException {
        LOG.debug(event + " event occurred.");
        // Any other event string is ignored; a null event passes the log line and then fails on
        // equals inside this try, so it too surfaces as SSOException.
        try {
            if(event.equals("start")) {
                // Repository Connection Pool Loading
                if(BizConfiguration.getInstance().getBoolean("object-pool[@auto-loading]", false)) {
                    createAllPools();    
                } else {
                    createRepositoryPool();
                }
            } else if(event.equals("stop")) {
                // Connection Pool 삭제
                destroyRepositoryPool();
            }
        }
        catch(Throwable t) {
            // Every failure, checked or unchecked and including errors, is wrapped, so callers
            // deal with SSOException alone.
            throw new SSOException(t);
        }   
    }

    /** 
     * 기동시 모든 Pool을 생성
     */
    public static void createAllPools() {
        // 1. LDAP Pool
        createObjectPools("ldap");
        
        // 2. DB Connection Pool
        createObjectPools("db");
    }

    
    /** 
     * 설정된 Pool을 생성한다.
     * 
     * @param poolType repository type(ldap, db)
     */
    private static void createObjectPools(String poolType) {
        // Names come from the name attribute of each object-pool entry of this type, for example
        // object-pool.ldap[@name].
        List poolNameList = BizConfiguration.getInstance().getList("object-pool." + poolType + "[@name]");
        String poolName = null;
        for(int i = 0, limit = poolNameList.size(); i < limit; i++) {
            poolName = (String)poolNameList.get(i);
            
            // Blank names are skipped rather than registered as a pool.
            if("".equals(poolName)) continue;
            
            createPool(poolType, poolName);
        }
    }

    /**
     * 설정 정보에 따라서 Repository Pool 생성
     * 
     * @param poolType
     * @param poolName
     */
    private static void createPool(String poolType, String poolName) {
        // The settings map and the entry position are both looked up by the name attribute; the
        // position builds the flag key, e.g. type db at index 1 gives
        // object-pool.db(1)[@load-complete].
        Map repositoryInfoMap = BizConfiguration.getInstance().getPropertyMapByAttribute("object-pool." + poolType, "name", poolName); 
        int index = BizConfiguration.getInstance().getIndexOfProperty("object-pool." + poolType, "name", poolName);
        
        // The flag is set only after the pool is registered, so if loading throws, the flag stays
        // unset and a later call tries again.
        if(!BizConfiguration.getInstance().getBoolean("object-pool." + poolType + "(" + index + ")[@load-complete]")) {
            BizObjectPoolIF repositoryPool = BizObjectPoolLoader.getInstance().loadConnectionPool(repositoryInfoMap, poolType);
            BizObjectPoolManagerImpl.getInstance().addPool(poolName, repositoryPool);
            BizConfiguration.getInstance().setProperty("object-pool." + poolType + "(" + index + ")[@load-complete]", "true");
            
            LOG.info(poolName + " Pool Created.");
        } else {
            LOG.info(poolName + " Pool Exist.");
        }
    }

    
    /** 
     * Repository 종류에 따라서 LDAP Connection Pool / JDBC Connection Pool을 생성
     */
    public static void createRepositoryPool() {
        LOG.debug("Creating Repository Pool...");
        
        Map repositoryInfoMap = null;
        BizObjectPoolIF repositoryPool = null;
        
        // Repository Pool 생성(설정대로)
        String repositoryPoolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
        // The type is used as the object-pool section name, so it selects between entries such as
        // object-pool.ldap and object-pool.db.
        String poolType = BizConfiguration.getInstance().getString("repository[@type]");
        
        int index = -1;
        
        repositoryInfoMap = BizConfiguration.getInstance().getPropertyMapByAttribute("object-pool." + poolType, "name", repositoryPoolName);
        
        index = BizConfiguration.getInstance().getIndexOfProperty("object-pool." + poolType, "name", repositoryPoolName);
        // Same guard as createPool, but keyed by repository.connection-pool.name; a pool already
        // built by createAllPools is found through the shared flag and not rebuilt.
        if(!BizConfiguration.getInstance().getBoolean("object-pool." + poolType + "(" + index + ")[@load-complete]")) {
            repositoryPool = BizObjectPoolLoader.getInstance().loadConnectionPool(repositoryInfoMap, poolType);
            BizObjectPoolManagerImpl.getInstance().addPool(repositoryPoolName, repositoryPool);
            BizConfiguration.getInstance().setProperty("object-pool." + poolType + "(" + index + ")[@load-complete]", "true");
            
            LOG.info(repositoryPoolName + " Pool Created.");
        } else {
            LOG.info(repositoryPoolName + " Pool Exist.");
        }
    } 

    
    /**
     * Repository Connection Pool Release
     */
    private static void destroyRepositoryPool() throws Exception {
        LOG.debug("Destroy Object Pool...");
        // Delegates to the manager in which the create methods registered the pools.
        BizObjectPoolManagerImpl.getInstance().destroyPools();
    }
    

    /**
     * RepositoryQueryMap XML 파일에서 RepositoryQueryMap Object 생성
     */
    public static void loadQueryMap() {
        // Repository Query Map 로드
        String poolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
        // The query-map entry is matched by the repository pool's name, so the query-map.ldap and
        // object-pool entries share that name.
        int queryMapIndex = BizConfiguration.getInstance().getIndexOfProperty("query-map.ldap", "name", poolName);
        
        // Same load-once flag as the pools, stored on the query-map entry.
        if(!BizConfiguration.getInstance().getBoolean("query-map.ldap(" + queryMapIndex + ")[@load-complete]")) {
            // The rule file and the map file are both read from children of the matched entry.
            BizLdapQueryMapManager.loadQueryMap(
                    BizConfiguration.getInstance().getString("query-map.ldap(" + queryMapIndex + ").digester-rule-file"), 
                    BizConfiguration.getInstance().getString("query-map.ldap(" + queryMapIndex + ").config-file"));
            
            BizConfiguration.getInstance().setProperty("query-map.ldap(" + queryMapIndex + ")[@load-complete]", "true");
            
            LOG.info(poolName + " Query Map Created.");
        } else {
            LOG.info(poolName + " Query Map Exist.");
        }
    }
}
