/*
 * Contract for a pooled resource: its object factory, a readable configuration text, and close to
 * release it.
 */
package com.biz.app.common.pooling;

import org.apache.commons.pool.PoolableObjectFactory;

public interface BizObjectPoolIF {
	public PoolableObjectFactory getFactory();

	public void setFactory(PoolableObjectFactory factory);

	public String getConfiguration();

	public void close() throws Exception;
}
