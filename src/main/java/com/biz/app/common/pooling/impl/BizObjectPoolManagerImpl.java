/*
 * Holds every named pool in one process-wide map behind a singleton. addPool registers a pool once
 * and immediately creates idle objects up to its minimum. getPool and iterator read the map.
 * destroyPool and destroyPools close pools without removing their map entries.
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
                    // rethrown as RuntimeException, with the pool already stored. If getMinIdle
                    // returns 3 and getNumActive returns 1, addObject runs twice.
                    if ((idleCount = ((BizObjectPoolImpl)pool).getMinIdle() - ((BizObjectPoolImpl)pool).getNumActive()) > 0) {
                        for (int i=0; i<idleCount; i++) {
                            ((BizObjectPoolImpl)pool).addObject();
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e);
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
            // The pool is closed but stays in the map, so getPool still returns it afterwards.
            pool.close();
        }
    }
    
    public void destroyPools() throws Exception
    {
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            String poolName = (String)iterator.next();
            BizObjectPoolIF pool = (BizObjectPoolIF)poolMap.get(poolName);
            // A null entry, such as one stored by BizObjectPoolLoader for an unhandled type,
            // throws NullPointerException here and stops the remaining pools from closing.
            pool.close();
        }
    }
}
