/*
 * Holds every named pool in one process-wide map behind a singleton. addPool registers a pool once
 * and immediately creates idle objects up to its minimum. getPool and iterator read the map.
 * destroyPool closes a pool and removes its entry; destroyPools closes all and keeps the entries.
 */
package com.biz.app.common.pooling.impl;

import com.biz.app.common.pooling.BizObjectPoolIF;
import com.biz.app.common.pooling.BizObjectPoolManagerIF;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BizObjectPoolManagerImpl implements BizObjectPoolManagerIF
{
    private static final Logger LOG = Logger.getLogger(BizObjectPoolManagerImpl.class);
    
    private static BizObjectPoolManagerIF poolManager = new BizObjectPoolManagerImpl();

    /**
     * Keys are pool names and values are pools; setPoolMap may replace this map, including with
     * null.
     */
    private Map poolMap = new HashMap();
    
    private BizObjectPoolManagerImpl() {}
    
    public static BizObjectPoolManagerIF getInstance()
    {
    	return poolManager;
    }
    
    public BizObjectPoolIF getPool(String poolName)
    {
        BizObjectPoolIF pool = null;
        
        // A null map, possible after setPoolMap(null), makes every lookup return null.
        if (poolMap != null) {
            pool = (BizObjectPoolIF)poolMap.get(poolName);
        }
        
    	return pool;
    }
    
    /**
     * Registers a new pool and fills it up to its minimum idle count.
     *
     * @param poolName
     * @param pool
     */
    public void addPool(String poolName, BizObjectPoolIF pool)
    {
        int idleCount = 0;
        
        if (poolMap != null) {
            // A duplicate name or an already registered pool instance is ignored silently, with no
            // error and no prefill.
            if (!poolMap.containsKey(poolName) && !poolMap.containsValue(pool)) {
                poolMap.put(poolName, pool);
                
                try {
                    // The pool must be a BizObjectPoolImpl; otherwise the cast fails and is
                    // rethrown as RuntimeException, and the pool is not kept. If getMinIdle
                    // returns 3 and getNumActive returns 1, addObject runs twice.
                    if ((idleCount = ((BizObjectPoolImpl)pool).getMinIdle() - ((BizObjectPoolImpl)pool).getNumActive()) > 0) {
                        for (int i=0; i<idleCount; i++) {
                            ((BizObjectPoolImpl)pool).addObject();
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e);
                    poolMap.remove(poolName);
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
    public Iterator iterator()
    {
        return poolMap.keySet().iterator();
    }
    
    public Map getPoolMap()
    {
        return poolMap;
    }
    
    public void setPoolMap(Map poolMap)
    {
        this.poolMap = poolMap;
    }
    
    public void destroyPool(String poolName) throws Exception
    {
        BizObjectPoolIF pool = (BizObjectPoolIF) poolMap.get(poolName);
        
        if (pool != null) {
            // The pool is closed and leaves the map, so the name can be registered again.
            pool.close();
            poolMap.remove(poolName);
        }
    }
    
    public void destroyPools() throws Exception
    {
        Exception failure = null;
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            String poolName = (String)iterator.next();
            BizObjectPoolIF pool = (BizObjectPoolIF)poolMap.get(poolName);
            // A null entry is skipped, and a pool whose close fails does not keep the remaining
            // pools open: the first failure is thrown once all are closed.
            try {
                if (pool != null) {
                    pool.close();
                }
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
