package com.biz.app.common.pooling.repository;

import com.biz.app.common.pooling.BizObjectPoolIF;

/**
 *<pre>
 * Biz application repository pool interface
 *</pre>
 */
public interface BizRepositoryPoolIF extends BizObjectPoolIF {
    /**
     * get connection from pool
     *
     *@return connection
     *@throws Exception exception
     */
    public Object getConnection() throws Exception;

    /**
     * release connection
     *
     *@param connection connection object
     *@throws Exception exception contains SQL exception and etc..
     */
    public void releaseConnection(Object connection) throws Exception;
}
