/*
 * Registry of named pools: lookup, registration, iteration over names, and closing one pool or all
 * of them.
 */
package com.biz.app.common.pooling;

import java.util.Iterator;

public interface BizObjectPoolManagerIF
{
    public BizObjectPoolIF getPool(String poolName);
    
    public void addPool(String poolName, BizObjectPoolIF pool);
    
    public Iterator iterator();
    
    public void destroyPools() throws Exception;
    
    public void destroyPool(String poolName) throws Exception;
}
