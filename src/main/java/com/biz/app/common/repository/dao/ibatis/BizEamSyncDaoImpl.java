package com.biz.app.common.repository.dao.ibatis;

import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.BizEamSyncDao;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.util.Map;

/**
 * EAM 연동 Data 관련 Dao 처리
 */
public class BizEamSyncDaoImpl extends BizIBatisBaseDaoImpl implements BizEamSyncDao {
	
	public BizEamSyncDaoImpl() {
		super();
	}
	
	public BizEamSyncDaoImpl(SqlMapClient sqlMap) {
		super(sqlMap);
	}
	
	public BizEamSyncDaoImpl(SqlMapClient sqlMap, boolean useNewSession) {
		this(sqlMap);
		super.setUseNewSession(useNewSession);
	}
	
	public BizEamSyncDaoImpl(BizRepositoryPoolIF pool, SqlMapClient sqlMap) {
		super(pool, sqlMap);
	}
	
	public BizEamSyncDaoImpl(BizRepositoryPoolIF pool, SqlMapClient sqlMap, boolean useNewSession) {
		this(pool, sqlMap);
		super.setUseNewSession(useNewSession);
	}
	
	/**
	 * EAM 연동된 사용자 정보를 저장 한다.
	 * @param userMap
	 */
	public void createUser(Map userMap) {
		try {
			// Binds a pooled connection to the shared sqlMap; releaseConnection in finally hands
			// it back to the pool.
			sqlMap = super.getSqlMapClientTemplate();
			// Autocommit off so the three inserts commit or roll back together.
			sqlMap.getCurrentConnection().setAutoCommit(false);
			log.debug("PARAMETER : " + userMap);
			// Order is user, then detail, then department link; each insert reuses the same map.
			sqlMap.insert("eam-sync.addUser", userMap);
			sqlMap.insert("eam-sync.addUserDetail", userMap);
			sqlMap.insert("eam-sync.addDeptUser", userMap);
			sqlMap.getCurrentConnection().commit();
		}catch(Exception e) { 
           try { 
        	   sqlMap.getCurrentConnection().rollback(); 
           }catch(Exception ee) {
        	   log.error(e,e);
        	   new RuntimeException(e);
           }
           log.error(e,e);
           throw new RuntimeException(e);
		}finally { 
           releaseConnection(); 
		}
	}

	/**
	 * EAM 연동된 사용자 정보를 수정 한다.
	 * @param userMap
	 */
	public void modifyUser(Map userMap) {
		super.modifyData("eam-sync.modifyUserDetail", userMap);
	}

	/**
	 * EAM 연동된 사용자 정보를 삭제 한다.
	 * @param userIds
	 */
	public void removeUser(String[] userIds) {
		if(userIds.length == 0) return;		// no ids, nothing to remove
		// Builds a quoted, comma-separated id list, e.g. {"a","b'c"} gives 'a','b''c'.
		StringBuffer userIdList = new StringBuffer();
		
		for(int i=0,limit=userIds.length;i<limit;i++){
			// Single quotes inside an id are doubled so the list stays a valid SQL string literal.
			userIdList.append("'").append(quoteLiteral(userIds[i])).append("'").append(",");
		}
		// Drops the trailing comma.
		userIdList.deleteCharAt(userIdList.length()-1);
		try {
			sqlMap = super.getSqlMapClientTemplate();
			sqlMap.getCurrentConnection().setAutoCommit(false);
			// Deletes run child rows first (department link, detail) and the user row last, the
			// reverse of createUser.
			sqlMap.delete("eam-sync.removeDeptUser",userIdList.toString());
			sqlMap.delete("eam-sync.removeUserDetail",userIdList.toString());
			sqlMap.delete("eam-sync.removeUser",userIdList.toString());
			sqlMap.getCurrentConnection().commit();
		}catch(Exception e) { 
           try { 
        	   sqlMap.getCurrentConnection().rollback(); 
           }catch(Exception ee) {
        	   log.error(e,e);
        	   new RuntimeException(e);
           }
           log.error(e,e);
           throw new RuntimeException(e);
		}finally { 
           releaseConnection();
		}
	}

	/**
	 * Doubles single quotes, e.g. O'Neil becomes O''Neil; null passes through as null.
	 */
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * EAM 연동된 부서 정보 추가
	 * @param deptMap
	 */
	public void createDept(Map deptMap) {
		super.addData("eam-sync.addDept", deptMap);
	}
	
	/**
	 * EAM 연동된 부서 정보 수정
	 * @param deptMap
	 */
	public void modifyDept(Map deptMap) {
		super.modifyData("eam-sync.modifyDept", deptMap);
	}

	/**
	 * EAM 연동된 부서 정보 삭제
	 * @param deptMap
	 */
	public void removeDept(Map deptMap) {
		super.removeData("eam-sync.removeDept", deptMap);
	}
	
	/**
	 * EAM 연동된 직위 정보 추가
	 * @param positionMap
	 */
	public void createPosition(Map positionMap) {
		super.addData("eam-sync.addPosition", positionMap);
	}
	
	/**
	 * EAM 연동된 직위 정보 수정
	 * @param positionMap
	 */
	public void modifyPosition(Map positionMap) {
		super.modifyData("eam-sync.modifyPosition", positionMap);
	}

	/**
	 * EAM 연동된 직위 정보 삭제 
	 * @param positionMap
	 */
	public void removePosition(Map positionMap) {
		super.removeData("eam-sync.removePosition", positionMap);
	}
	
}
