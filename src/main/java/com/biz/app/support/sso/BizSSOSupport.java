package com.biz.app.support.sso;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.repository.dao.BizLoginDao;
import com.biz.app.common.repository.dao.BizRepositoryDaoLoader;
import com.biz.app.common.util.BizDateUtil;
import com.biz.app.common.util.BizSimpleRepository;
import com.biz.app.support.BizRepositoryPoolZenritixSupport;
import com.biz.app.support.ResultMessage;
import com.biz.app.support.util.BizZenritixSupportUtil;
import com.nortenor.crypto.CryptoApiFactory;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zenritix.crypto.km.util.ZenritixStatus;

/**
 * The login on the configured repository (LDAP or DB through BizLoginDao).
 * status: 0 logged in, 101 logged in with an expired password, 100 the password must be changed,
 * or a ZenritixStatus error code. On a login result[0] is the SSOToken text.
 */
public class BizSSOSupport {
	private static final Logger LOG = Logger.getLogger(BizSSOSupport.class);

	/** logged in, but the password has expired */
	public static final int STAT_PASSWORD_EXPIRED = 101;
	/** the password was never changed and must be */
	public static final int STAT_PASSWORD_CHANGE = 100;
	/** signed login data: a header of this many characters, then the Base64 CMS SignedData */
	private static final int SIGNED_DATA_HEADER = 10;

	/**
	 * Password login.
	 */
	public static ResultMessage login(String compCode, String id, String password, String ip) {
		ResultMessage resultMessage = new ResultMessage();
		try {
			BizLoginDao loginDao = getLoginDao();
			String userId = BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", id);
			Map userMap = loginDao.getUserMap(compCode, userId, true);
			if (checkUser(resultMessage, userMap)) {
				String encPassword = BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "passwd", password);
				String lastChange = (String) userMap.get("LAST_PASSWORD_CHANGE_TIME");
				if (!encPassword.equals(userMap.get("USER_PASSWORD"))) {
					// the DAO disables the account at the allowed count
					loginDao.increasePasswordMismatch(compCode, userId);
					setError(resultMessage, ZenritixStatus.STAT_E_PW_NO_MATCH, "password mismatch");
				} else if (lastChange == null || "".equals(lastChange)) {
					setError(resultMessage, STAT_PASSWORD_CHANGE, "password must be changed");
				} else {
					if (isExpired(lastChange, getPolicy(loginDao, compCode, userMap))) {
						resultMessage.status = STAT_PASSWORD_EXPIRED;
					}
					setLogin(resultMessage, loginDao, compCode, userMap, ip);
				}
			}
		} catch (Exception e) {
			LOG.error("login failed: " + id, e);
			setError(resultMessage, ZenritixStatus.STAT_M_FAILED, e.toString());
		}
		return resultMessage;
	}

	/**
	 * Certificate login: the signed data is verified and the user found by the signer's DN.
	 * The IP is the one registered in BizSimpleRepository.
	 */
	public static ResultMessage login(String compCode, String signedData) throws Exception {
		ResultMessage resultMessage = new ResultMessage();
		Map certInfo = new HashMap();
		CryptoApiFactory.getCryptoApi().verifySignature(signedData.substring(SIGNED_DATA_HEADER), certInfo);

		BizLoginDao loginDao = getLoginDao();
		Map userMap = loginDao.getUserMapByCertification(compCode, String.valueOf(certInfo.get("dn")), false);
		if (checkUser(resultMessage, userMap)) {
			setLogin(resultMessage, loginDao, compCode, userMap, BizSimpleRepository.getRemoteAddress());
		}
		return resultMessage;
	}

	/**
	 * The login DAO of the repository pool; the pool is created when missing.
	 */
	private static synchronized BizLoginDao getLoginDao() {
		String pool = BizConfiguration.getInstance().getString("repository.connection-pool.name");
		if (BizObjectPoolManagerImpl.getInstance().getPool(pool) == null) {
			BizRepositoryPoolZenritixSupport.createRepositoryPool();
		}
		int type = "db".equalsIgnoreCase(BizConfiguration.getInstance().getString("repository[@type]"))
				? BizRepositoryDaoLoader.REPOSITORY_DB_IBATIS : BizRepositoryDaoLoader.REPOSITORY_LDAP;
		return (BizLoginDao) BizRepositoryDaoLoader.getRepositoryDao("login", pool, type);
	}

	/**
	 * false with the status set when the user is missing (10001) or disabled (10010).
	 */
	private static boolean checkUser(ResultMessage resultMessage, Map userMap) {
		if (userMap == null || userMap.get("USER_ID") == null) {
			setError(resultMessage, ZenritixStatus.STAT_E_ID_NOT_EXIST, "no such user");
			return false;
		}
		if ("D".equals(userMap.get("USER_STATUS"))) {
			setError(resultMessage, ZenritixStatus.STAT_E_USER_DISABLE, "user disabled");
			return false;
		}
		return true;
	}

	/**
	 * The user's policy, or the site default policy when the user has none.
	 */
	private static Map getPolicy(BizLoginDao loginDao, String compCode, Map userMap) {
		if (userMap.get("PASS_VALID_DAY") != null) {
			return userMap;
		}
		Map policyCode = loginDao.getSiteDefaultPolicyCode(compCode);
		return (policyCode == null) ? new HashMap() : loginDao.getPolicy(compCode, (String) policyCode.get("POLICY_CODE"));
	}

	/**
	 * true when PASS_VALID_DAY (0 = never) days have passed since the last change.
	 */
	private static boolean isExpired(String lastChange, Map policy) throws Exception {
		Object validDay = (policy == null) ? null : policy.get("PASS_VALID_DAY");
		int days = (validDay == null || "".equals(validDay)) ? 0 : Integer.parseInt(String.valueOf(validDay).trim());
		long changed = new SimpleDateFormat(BizDateUtil.DEFAULT_PATTERN).parse(lastChange).getTime();
		return days > 0 && changed + days * 24L * 60 * 60 * 1000 < System.currentTimeMillis();
	}

	/**
	 * Records the access and puts the token text into result[0].
	 */
	private static void setLogin(ResultMessage resultMessage, BizLoginDao loginDao, String compCode, Map userMap, String ip) throws Exception {
		String userId = (String) userMap.get("USER_ID");
		loginDao.modifyUserAccessInfo(compCode, userId, ip, userMap);

		StringBuffer token = new StringBuffer();
		token.append("[USER]\n")
			.append("id=").append(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_DECRYPT, "id", userId)).append('\n')
			.append("name=").append(getValue(userMap, "USER_NAME")).append('\n')
			.append("dn=").append(getValue(userMap, "USER_DN")).append('\n')
			.append("deptCode=").append(getValue(userMap, "DEPT_CODE")).append('\n')
			.append("deptName=").append(getValue(userMap, "DEPT_NAME")).append('\n')
			.append("email=").append(getValue(userMap, "EMAIL")).append('\n')
			.append("[LOGIN]\n")
			.append("ip=").append(ip == null ? "" : ip).append('\n')
			.append("time=").append(BizDateUtil.getCurrentDate()).append('\n');
		resultMessage.result = new Object[] { token.toString() };
	}

	private static String getValue(Map map, String key) {
		Object value = map.get(key);
		return (value == null) ? "" : String.valueOf(value);
	}

	private static void setError(ResultMessage resultMessage, int status, String message) {
		resultMessage.status = status;
		resultMessage.message = message;
	}
}
