/*
 * Generic keyed data access: each call names a statement by key and passes one parameter object,
 * and modify and remove return an int.
 */
package com.biz.app.common.repository.dao;

import java.util.List;

/**
 *<pre>
 * Repository base
 *</pre>
 */
public interface BizRepositoryBaseDao {
    public List selectData(String key, Object param);
    public Object selectOneData(String key, Object param);
    public Object addData(String key, Object param);
    public int modifyData(String key, Object param);
    public int removeData(String key, Object param);
}
