package com.biz.app.common.repository.dao.ibatis;

import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.BizLoginDao;
import com.biz.app.eam.domain.BizUser;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 로그인 관련 Dao 처리
 */
public class BizLoginDaoImpl extends BizIBatisBaseDaoImpl implements BizLoginDao {
	
	public BizLoginDaoImpl() {
		super();
	}
	
	public BizLoginDaoImpl(SqlMapClient sqlMap) {
		super(sqlMap);
	}
	
	public BizLoginDaoImpl(SqlMapClient sqlMap, boolean useNewSession) {
		this(sqlMap);
		super.setUseNewSession(useNewSession);
	}
	
	public BizLoginDaoImpl(BizRepositoryPoolIF pool, SqlMapClient sqlMap) {
		super(pool, sqlMap);
	}
	
	public BizLoginDaoImpl(BizRepositoryPoolIF pool, SqlMapClient sqlMap, boolean useNewSession) {
		this(pool, sqlMap);
		super.setUseNewSession(useNewSession);
	}
	
	/**
	 * 항상 null 을 반환한다.
	 * @param siteName
	 * @param userId
	 * @param usePolicy
	 * @return BizUser
	 */
	public BizUser getUser(String siteName, String userId, boolean usePolicy) {
		// Always null; callers needing data should use getUserMap.
		return null;
	}
	
	/**
	 * 사용자 정보를 가져온다.
	 * @param siteName
	 * @param userId
	 * @param usePolicy
	 * @return Map
	 */
	public Map getUserMap(String siteName, String userId, boolean usePolicy) {
		Map parameterMap = new HashMap();
		
		parameterMap.put("siteName", siteName);
		parameterMap.put("userId", userId);
		
		// Delegates with a map keyed by siteName and userId; the certificate variant uses dn
		// instead of userId.
		return getUserMap(parameterMap, usePolicy);
	}
	
	/**
	 * 인증서로 사용자 정보를 가져온다.
	 * @param siteName
	 * @param dn
	 * @param usePolicy
	 * @return Map
	 */
	public Map getUserMapByCertification(String siteName, String dn, boolean usePolicy) {
		Map parameterMap = new HashMap();
		
		parameterMap.put("siteName", siteName);
		parameterMap.put("dn", dn);
		
		return getUserMap(parameterMap, usePolicy);
	}
	
	/**
	 * usePolicy picks a query that also returns the user's policy; result is null when no row
	 * matches.
	 */
	private Map getUserMap(Map parameterMap, boolean usePolicy) {
		Map userMap = null;
		
		if (usePolicy) {
			userMap = (Map) super.selectOneData("login.getUserWithPolicy", parameterMap);
		} else {
			userMap = (Map) super.selectOneData("login.getUser", parameterMap);
		}
		
		return userMap;
	}
	
	/**
	 * 사이트 기본 정책 코드를 가져온다.
	 * @param siteName : 사이트명
	 * @return Map
	 */
	public Map getSiteDefaultPolicyCode(String siteName) {
		// Passes siteName itself as the parameter, not a map, so the query must accept a scalar.
		return (Map) super.selectOneData("login.getSiteDefaultPolicyCode", siteName);
	}
	
	/**
	 * 사이트 정책 정보를 가져온다.
	 * @param siteName : 사이트명
	 * @param policyCode : 정책 코드
	 * @return Map
	 */
	public Map getPolicy(String siteName, String policyCode) {
		Map parameterMap = new HashMap();
		
		parameterMap.put("siteName", siteName);
		parameterMap.put("policyCode", policyCode);
		
		return (Map) super.selectOneData("login.getPolicy", parameterMap);
	}
	
	/**
	 * 패스워드 불일치 횟수를 증가시킨다.
	 * @param siteName : 사이트명
	 * @param userId : 사용자 아이디
	 */
	public void increasePasswordMismatch(String siteName, String userId) {
		Map parameterMap = new HashMap();
		
		parameterMap.put("siteName", siteName);
		parameterMap.put("userId", userId);
		
		// Statement increments the stored mismatch count; no value is computed here.
		super.modifyData("login.increasePasswordMismatch", parameterMap);
	}
	
	/**
	 * 접근정보를 수정한다.
	 * @param siteName : 사이트명
	 * @param userId : 사용자 아이디
	 * @param userIp : 사용자 아이피
	 */
	public void modifyUserAccessInfo(String siteName, String userId, String userIp) {
		Map parameterMap = new HashMap();
		
		parameterMap.put("siteName", siteName);
		parameterMap.put("userId", userId);
		parameterMap.put("userIp", userIp);
		
		super.modifyData("login.modifyUserAccessInfo", parameterMap);
	}
	
	/**
	 * 접근정보를 수정한다.
	 * @param siteName : 사이트명
	 * @param userId : 사용자 아이디
	 * @param userIp : 사용자 아이피
	 * @param userMap : DUMMY_3 값을 가진 사용자 정보
	 */
	public void modifyUserAccessInfo(String siteName, String userId, String userIp, Map userMap) {
		// Same statement as the three-argument overload, with dummy3 also set; there dummy3 is
		// absent from the map.
		Map parameterMap = new HashMap();
		
		parameterMap.put("siteName", siteName);
		parameterMap.put("userId", userId);
		parameterMap.put("userIp", userIp);
		// userMap must be non-null; a missing DUMMY_3 key puts null into dummy3.
		parameterMap.put("dummy3", userMap.get("DUMMY_3"));
		
		super.modifyData("login.modifyUserAccessInfo", parameterMap);
	}
}
