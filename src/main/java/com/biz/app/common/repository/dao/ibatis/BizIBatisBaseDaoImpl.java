/*
 * Runs iBatis statements by query id on connections borrowed from the pool. Every data method has
 * two modes. In session mode it opens a SqlMapSession on its own pooled connection and closes it
 * afterwards. Otherwise it binds a pooled connection to the shared SqlMapClient and releases it
 * afterwards. Each method logs the query, wraps any failure in a RuntimeException and returns the
 * connection in a finally block, so a call to getSqlMapClientTemplate must always be followed by
 * releaseConnection.
 */
package com.biz.app.common.repository.dao.ibatis;

import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.BizRepositoryBaseDao;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapSession;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * iBatis 를 활용한 BizRepositoryBaseDao 구현 클래스.
 */
public class BizIBatisBaseDaoImpl implements BizRepositoryBaseDao {
	/**
	 * Created from the runtime class, so log lines from subclasses carry the subclass name.
	 */
	protected Logger log = null;
	
	/**
	 * Shared client whose user connection is set by getSqlMapClientTemplate and cleared by
	 * releaseConnection, so it holds at most one bound connection at a time.
	 */
	protected SqlMapClient sqlMap = null;
	
	// for pooling
	private BizRepositoryPoolIF pool = null;
	/**
	 * Picks the mode in every data method; false by default, so the shared-client mode is used
	 * unless a caller sets it.
	 */
	private boolean useNewSession = false;
	
	
	public BizIBatisBaseDaoImpl() {
		this.log = Logger.getLogger(this.getClass());
	}
	
	public BizIBatisBaseDaoImpl(SqlMapClient sqlMap) {
		this();
		this.sqlMap = sqlMap;
	}
	
	/**
	 * Only this constructor sets the pool, and every data method borrows from and releases to it.
	 */
	public BizIBatisBaseDaoImpl(BizRepositoryPoolIF pool, SqlMapClient sqlMap) {
		this(sqlMap);
		this.pool = pool;
	}
	
	/**
	 * Borrows a connection from the pool and binds it to the shared client; the caller owns it
	 * until releaseConnection hands it back.
	 */
	public SqlMapClient getSqlMapClientTemplate() throws Exception{
		sqlMap.setUserConnection((Connection)pool.getConnection());
		return this.sqlMap;
	}
	
	/**
	 * The session keeps its own pooled connection, which closeSession later returns, so the shared
	 * client's binding is left untouched.
	 */
	public SqlMapSession getSqlMapSession() throws Exception{
		return sqlMap.openSession((Connection)pool.getConnection());
	}
	
	public boolean isUseNewSession() {
		return useNewSession;
	}

	public void setUseNewSession(boolean useNewSession) {
		this.useNewSession = useNewSession;
	}

	public SqlMapClient getSqlMapClient() {
		return sqlMap;
	}
	
	public void setSqlMapClient(SqlMapClient sqlMap) {
		this.sqlMap = sqlMap;
	}
	
	/**
	 * iBatis 를 활용하여 query id 를 바탕으로 데이터베이스 추가 시킨다.
	 * @param queryId : iBatis Query ID
	 * @param parameter
	 * @return Object
	 */
	public Object addData(String queryId, Object parameter) {
		this.log.debug("Query ID : " + queryId + "\nParameter : " + parameter);
		Object primaryKey = null;
		SqlMapSession sqlMapSession = null;
		
		try {
			if (useNewSession) {
				sqlMapSession = getSqlMapSession();
				primaryKey = sqlMapSession.insert(queryId, parameter);
			} else {
				primaryKey = getSqlMapClientTemplate().insert(queryId, parameter);
			}
			
			this.log.debug("Primary Key : " + primaryKey);
		} catch(Exception se) {
			// Logs only the exception object; the full cause travels in the RuntimeException
			// thrown next.
			this.log.error(se);
			throw new RuntimeException(se);
		} finally {
			// Runs on failure too, so the connection goes back to the pool; if getSqlMapSession
			// threw, the session is still null and closeSession skips it.
			if (useNewSession) {
				closeSession(sqlMapSession);
			} else {
				releaseConnection();
			}
		}
		return primaryKey;
	}
	
	/**
	 * iBatis 를 활용하여 query id 를 바탕으로 데이터베이스 수정 시킨다.
	 * @param queryId : iBatis Query ID
	 * @param parameter
	 * @return int
	 */
	public int modifyData(String queryId, Object parameter) {
		this.log.debug("Query ID : " + queryId + "\nParameter : " + parameter);
		int affectedRows = 0;
		SqlMapSession sqlMapSession = null;
		
		try {
			if (useNewSession) {
				sqlMapSession = getSqlMapSession();
				affectedRows = sqlMapSession.update(queryId, parameter);
			} else {
				// In this mode the returned count is the client's update result, with the pooled
				// connection bound beforehand.
				affectedRows = getSqlMapClientTemplate().update(queryId, parameter);
			}
			
			this.log.debug("Affected Rows : " + affectedRows);
		} catch(Exception se) {
			this.log.error(se);
			throw new RuntimeException(se);
		} finally {
			if (useNewSession) {
				closeSession(sqlMapSession);
			} else {
				releaseConnection();
			}
		}
		return affectedRows;
	}
	
	/**
	 * iBatis 를 활용하여 query id 를 바탕으로 데이터베이스 삭제 시킨다.
	 * @param queryId : iBatis Query ID
	 * @param parameter
	 * @return int
	 */
	public int removeData(String queryId, Object parameter) {
		this.log.debug("Query ID : " + queryId + "\nParameter : " + parameter);
		int affectedRows = 0;
		SqlMapSession sqlMapSession = null;
		
		try {
			if (useNewSession) {
				sqlMapSession = getSqlMapSession();
				affectedRows = sqlMapSession.delete(queryId, parameter);
			} else {
				affectedRows = getSqlMapClientTemplate().delete(queryId, parameter);
			}
			
			this.log.debug("Affected Rows : " + affectedRows);
		} catch(Exception se) {
			this.log.error(se);
			throw new RuntimeException(se);
		} finally {
			if (useNewSession) {
				closeSession(sqlMapSession);
			} else {
				releaseConnection();
			}
		}
		return affectedRows;
	}
	
	/**
	 * iBatis 를 활용하여 query id 를 바탕으로 데이터를 가져온다.
	 * @param queryId : iBatis Query ID
	 * @param parameter
	 * @return List
	 */
	public List selectData(String queryId, Object parameter) {
		this.log.debug("Query ID : " + queryId + "\nParameter : " + parameter);
		List resultList = null;
		SqlMapSession sqlMapSession = null;
		
		try {
			if (useNewSession) {
				sqlMapSession = getSqlMapSession();
				resultList = sqlMapSession.queryForList(queryId, parameter);
			} else {
				resultList = getSqlMapClientTemplate().queryForList(queryId, parameter);
			}
			
			// Calls size on the returned list, so a null result would land in the catch and be
			// rethrown.
			this.log.debug("Result Count : " + resultList.size());
		} catch(Exception se) {
			this.log.error(se);
			throw new RuntimeException(se);
		} finally {
			if (useNewSession) {
				closeSession(sqlMapSession);
			} else {
				releaseConnection();
			}
		}
		return resultList;
	}
	
	/**
	 * iBatis 를 활용하여 query id 를 바탕으로 데이터를 가져온다.
	 * @param queryId : iBatis Query ID
	 * @param parameter
	 * @return Object
	 */
	public Object selectOneData(String queryId, Object parameter) {
		this.log.debug("Query ID : " + queryId + "\nParameter : " + parameter);
		Object result = null;
		SqlMapSession sqlMapSession = null;
		
		try {
			if (useNewSession) {
				sqlMapSession = getSqlMapSession();
				result = sqlMapSession.queryForObject(queryId, parameter);
			} else {
				result = getSqlMapClientTemplate().queryForObject(queryId, parameter);
			}
			
			this.log.debug("Result : " + result);
		} catch(Exception se) {
			this.log.error(se);
			throw new RuntimeException(se);
		} finally {
			if (useNewSession) {
				closeSession(sqlMapSession);
			} else {
				releaseConnection();
			}
		}
		return result;
	}
	
	public void releaseConnection() {
		try {
			// Reads the bound connection before clearing it; clearing first would lose the
			// reference, and the connection would never return to the pool.
			pool.releaseConnection(sqlMap.getCurrentConnection());
			sqlMap.setUserConnection(null);
		} catch(Exception e) {
			this.log.error(e);
			throw new RuntimeException(e);
		}
	}
	
	public void closeSession(SqlMapSession sqlMapSession) {
		try {
			if (sqlMapSession != null) {
				// Returns the session's connection before closing the session, in the same order
				// as releaseConnection.
				pool.releaseConnection(sqlMapSession.getCurrentConnection());
				sqlMapSession.setUserConnection(null);
				sqlMapSession.close();
			}
		} catch(Exception e) {
			// A failure here is rethrown from the finally block, so it replaces any exception
			// raised by the query itself.
			this.log.error(e);
			throw new RuntimeException(e);
		}
	}
}
