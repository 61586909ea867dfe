/*
 * Loads a site's applications and their resource trees from an LDAP repository through
 * BizApplicationLoaderDao. Class initialisation needs the repository pool, which it builds on
 * demand only in local mode, and the query map before the DAO's query executor is set, and it
 * fixes how many trailing DN components lie above a resource. loadAllApplication fetches the
 * applications, turns each resource DN into a key list of the components below the application,
 * attaches single-component resources directly, then calls loadResource for each direct child to
 * link deeper resources to their parents.
 */
package com.biz.app.support.eam.ldap;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.BizApplicationLoaderDao;
import com.biz.app.common.repository.dao.ldap.BizApplicationLoaderDaoImpl;
import com.biz.app.common.repository.dao.ldap.BizLdapBaseDaoImpl;
import com.biz.app.common.repository.ldap.BizLdapQueryExecutor;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.domain.BizResource;
import com.biz.app.eam.domain.BizResourceEntry;
import com.biz.app.support.BizRepositoryPoolZenritixSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.ldap.LDAPDN;

import org.apache.log4j.Logger;

/**
 * Application을 불러오는 클래스
 * 
 */
public class BizApplicationLoader {
    private static final Logger LOG = Logger.getLogger(BizApplicationLoader.class);
    
    /**
     * The applications of the site loaded last, keyed by code; each load replaces the map.
     */
    private static Map applicationMap = new HashMap();
    private static BizApplicationLoaderDao applicationLoaderDao;
    /**
     * Count of trailing DN components stripped from each resource DN; set during class
     * initialisation.
     */
    private static int applicationDepth = 0;
    
    static {
        applicationLoaderDao = new BizApplicationLoaderDaoImpl();
        
        String poolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
        BizRepositoryPoolIF repositoryPool = (BizRepositoryPoolIF)BizObjectPoolManagerImpl.getInstance().getPool(poolName);
        // Outside local mode a missing pool aborts class initialisation, so the pool must exist,
        // for example through lifecycleEvent start, before this class is first used.
        if(repositoryPool == null) {
            if(!"local".equalsIgnoreCase(BizConfiguration.getInstance().getString("mode"))) {
                LOG.error(poolName + " does not exist.");
                throw new RuntimeException(poolName + " does not exist.");
            }
            
            BizRepositoryPoolZenritixSupport.createRepositoryPool();
        }
        // Runs after the pool is ensured, so the executor below is created only once pool and
        // query map are in place.
        BizRepositoryPoolZenritixSupport.loadQueryMap();
        
        ((BizLdapBaseDaoImpl)applicationLoaderDao).setLdapQueryExecutor(new BizLdapQueryExecutor(poolName));
        // Example: a root-dn of three components gives a depth of 7.
        applicationDepth = 4 + BizConfiguration.getInstance().getString("query-map.ldap.root-dn").split(",").length;
    }

    private BizApplicationLoader() {}
    
    public static Map getApplicationMap() { return applicationMap; }
    
    public static BizApplication getApplication(String applicationCode) {
        return (BizApplication)applicationMap.get(applicationCode);
    }
    
    /**
     * Site에 등록된 모든 Application정보 검색
     * 
     * @param siteName
     * @return
     */
    public static Map loadAllApplication(String siteName) {
        List applicationList = applicationLoaderDao.getAllApplication(siteName);
        Map loadedMap = new HashMap();
        long startTime = 0, endTime = 0; 
        // An empty list still replaces the map, leaving it empty.
        for (int i = 0, limit = applicationList.size(); i < limit; i++) {
            BizApplication application = (BizApplication)applicationList.get(i);
            // Every loaded application gets the requested site name as its company code; a
            // repeated code keeps the later application.
            application.setCompanyCode(siteName);
            loadedMap.put(application.getCode(), application);
            LOG.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            LOG.debug("APPLICATION : " + application);
            startTime = System.currentTimeMillis();
            // A failure here keeps the map of the previous load.
            loadResourceOfApplication(application);
            endTime = System.currentTimeMillis();
            LOG.debug("Elipse Time : " + ((double)(endTime - startTime) / 1000.0D));
            LOG.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        }
        
        applicationMap = loadedMap;
        return applicationMap;
    }
    
    /**
     * Application에 속하는 Resource들 검색
     *
     * @param application
     */
    private static void loadResourceOfApplication(BizApplication application) {
        List resourceList = applicationLoaderDao.getResourceOfApplication(application);
        Map entryMap = new HashMap();
        Map resourceMap = new HashMap();
        String[] dns = null;
        String[] dnHeader = null;
        
        for (int i = 0, limit = resourceList.size(); i < limit; i++) {
            BizResource resource = (BizResource)resourceList.get(i);
            
            // Application 하위 부분의 DN 요소만 사용
            dns = LDAPDN.explodeDN(resource.getDn(), true);
            // Keeps the leading, resource-side components and drops the trailing applicationDepth
            // ones; e.g. a 9-component DN with depth 7 yields 2 components. A DN with fewer
            // components than the depth throws NegativeArraySizeException.
            dnHeader = new String[dns.length - applicationDepth];
            System.arraycopy(dns, 0, dnHeader, 0, dnHeader.length);
            
            // Lists compare and hash by their elements, so this key can later be matched by a
            // subList holding the same components.
            List dsList = Arrays.asList(dnHeader);
            entryMap.put(dsList, resource);
            resourceMap.put(dsList, resource);

            // One remaining component means the resource sits directly below the application.
            if(dsList.size() == 1) {
                application.addChild((BizResourceEntry)resourceMap.get(dsList), null);
            }
        }

        // Only direct children are walked here; loadResource links every deeper level starting
        // from them.
        Map childrenMap = application.getChildren(); 
        if(childrenMap != null) {
            Iterator iterator = application.getChildren().keySet().iterator();
            while(iterator.hasNext()) {
                BizResourceEntry resource = (BizResourceEntry)iterator.next();
                
                loadResource(resource, entryMap, resourceMap);
            }
        }
    }

    /**
     * 각각의 Resource에 연결된 하위 Resource들을 찾아서 Resource를 연결 
     * 
     * @param resource
     * @param entryMap
     * @param resourceMap
     */
    private static void loadResource(BizResourceEntry resource, Map entryMap, Map resourceMap) {
        // A key list under top-level code T ends with T, so each list with T at index i from the
        // end down to 1 links its prefix entry to the entry one level up. Example: key [a, b, T]
        // at i = 2 adds [a, b, T] as a child of [b, T].
        Iterator iterator = entryMap.keySet().iterator();
        while(iterator.hasNext()) {
            List dsList = (List)iterator.next();
            
            if(dsList.contains(resource.getCode())) {
                for (int i = dsList.size() - 1; i > 0; i--) {
                    if (resource.getCode().equals(dsList.get(i))) {
                        BizResourceEntry child = (BizResourceEntry)resourceMap.get(dsList.subList(0, i+1));
                        BizResourceEntry parent = (BizResourceEntry)resourceMap.get(dsList.subList(1, i+1));
                        parent.addChild(child, null);
                        // Removes the key made of the first i elements from resourceMap only;
                        // entryMap keeps every key, so this loop's iteration is unaffected.
                        resourceMap.remove(dsList.subList(0, i));
                    }
                }
            }
        }
    }
    
    /**
     * Manual run: loads one site's applications, then logs one application's tree and the load
     * time; it relies on the configuration and pool that class initialisation requires.
     */
    public static void main(String[] args) throws Exception {
        long startTime = System.currentTimeMillis();
        BizApplicationLoader.loadAllApplication("KINS");
        long endTime = System.currentTimeMillis();
        
        BizApplication application = (BizApplication)BizApplicationLoader.getApplicationMap().get("APPL000005");
        
        LOG.debug(application.displayInfo(0));

        LOG.debug("Elipse Time : " + ((double)(endTime - startTime) / 1000.0D));
    }
}
