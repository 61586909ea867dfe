/*
 * Maintains users and departments in a primary repository through one shared manager DAO, and
 * mirrors each change into zero or more sync repositories through iBatis SqlMapClient statements.
 * A static initializer picks the primary DAO and one sync DAO per configured pool once, when the
 * class loads. Every method that writes to the sync repositories follows the same sequence. Unless
 * the external-pool flag is set, it builds an instance that borrows an LDAP connection and hands
 * it to the shared DAO. It then writes to the primary repository, turns off auto-commit on each
 * sync connection, runs its statements on all of them and only then commits each one; on failure
 * it rolls back the connections it reached, and in finally it releases those connections and
 * returns the LDAP connection. Results are ResultMessage objects with status 1 for success, -1 for
 * a rejected request and 0 for an exception, though the map-based create and modify methods
 * rethrow instead.
 */
package com.biz.app.support.eam.ldap;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.BizEamManagerDao;
import com.biz.app.common.repository.dao.BizEamSyncDao;
import com.biz.app.common.repository.dao.BizRepositoryDaoLoader;
import com.biz.app.common.repository.dao.ibatis.BizEamSyncDaoImpl;
import com.biz.app.common.repository.dao.ldap.BizEamManagerDaoImpl;
import com.biz.app.common.util.BizDateUtil;
import com.biz.app.common.util.repository.ldap.BizLdapUtil;
import com.biz.app.support.ResultMessage;
import com.biz.app.support.util.BizZenritixSupportUtil;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.nortenor.exception.EamException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

import org.apache.log4j.Logger;

public class BizEamManagerSupport {

	private static final Logger LOG = Logger.getLogger(BizEamManagerSupport.class);
	
	/*-----------------------------------------------------------------------*/
	// POOL에서 connection을 획득하기 위해 external-poolname이 사용되는 경우 해당 poolname이 설정됨
	
	private String externalPoolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
	
	/*-----------------------------------------------------------------------*/

	private LDAPConnection ld = null;

	/**
	 * Set by Connect to a fresh ResultMessage with an empty message each time an instance borrows
	 * a connection.
	 */
	protected ResultMessage rm	= null;

	/**
	 * Shared by every call in the process; each write method passes it the connection it just
	 * borrowed before any DAO call that needs it.
	 */
	private static BizEamManagerDao eamManagerDao = null;
	// 다중 연동의 경우 여러개의 DAO가 사용되어야 하므로 배열로 reference함 Array of Synchronizer DAO
	private static BizEamSyncDao eamSyncDao[] = null;		
	/**
	 * Read from the same configuration key as the instance field externalPoolName, so the primary
	 * DAO and Connect both resolve the same pool.
	 */
	private static String repositoryPoolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
	/**
	 * Position i in this list names the pool behind eamSyncDao[i]; the write methods use it only
	 * to label their sync log lines.
	 */
	private static List syncPoolNameList = null;
	// 부서 트리의 깊이를 카운트하기 위해 사용됨 root dn count +2(본사+상위부서)
	public static int deptDepth = 2 + BizConfiguration.getInstance().getString("query-map.ldap.root-dn").split(",").length;

	static{
		try {
			// The primary DAO is chosen by the repository type attribute, compared ignoring case,
			// so "db" and "DB" load the same iBatis DAO.
			String repositoryType = BizConfiguration.getInstance().getString("repository[@type]");
			if("DB".equalsIgnoreCase(repositoryType)){
				eamManagerDao = (BizEamManagerDao)BizRepositoryDaoLoader.getRepositoryDao("eam-manager", repositoryPoolName, BizRepositoryDaoLoader.REPOSITORY_DB_IBATIS);
			}else if("LDAP".equalsIgnoreCase(repositoryType)){
				eamManagerDao = (BizEamManagerDao)BizRepositoryDaoLoader.getRepositoryDao("eam-manager", repositoryPoolName, BizRepositoryDaoLoader.REPOSITORY_LDAP);
			}
			
			/** 연동 여부 결정(true 일경우 repository sync-pool-list 에 member-sync를 수행함) **/
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				// Only read when isSync is true; when it is false, eamSyncDao and this list stay
				// null and every write method skips its sync block under the same flag.
				syncPoolNameList = BizConfiguration.getInstance().getList("repository.sync.pool-name");
				// One slot per configured pool name, so a list of three pools yields three sync
				// DAOs filled in the loop below.
				eamSyncDao = new BizEamSyncDao[syncPoolNameList.size()];
				LOG.debug(new StringBuilder("Search repository to synchronize : ").append(syncPoolNameList.size()).append("(").append(syncPoolNameList).append(")").toString());
				for(int i = 0, limit = syncPoolNameList.size(); i < limit ; i++){
					// The type is read per index, as repository.sync(0).repository-type,
					// repository.sync(1).repository-type and so on, so each sync pool can be DB or
					// LDAP independently of the primary repository.
					repositoryType = BizConfiguration.getInstance().getString(new StringBuilder("repository.sync(").append(i).append(").repository-type").toString());
					if("DB".equalsIgnoreCase(repositoryType)){
						eamSyncDao[i] = (BizEamSyncDao)BizRepositoryDaoLoader.getRepositoryDao("eam-sync", (String)syncPoolNameList.get(i), BizRepositoryDaoLoader.REPOSITORY_DB_IBATIS);
					}else if("LDAP".equalsIgnoreCase(repositoryType)){
						eamSyncDao[i] = (BizEamSyncDao)BizRepositoryDaoLoader.getRepositoryDao("eam-sync", (String)syncPoolNameList.get(i), BizRepositoryDaoLoader.REPOSITORY_LDAP);
					}
					
					LOG.debug(new StringBuilder().append(repositoryType).append(" sync-repository[").append(syncPoolNameList.get(i)).append("] dao created.").toString());
				}
			}

		} catch (Exception e) {
			// Initialization errors fail the class, rather than leaving the DAO fields null.
			LOG.error(e, e);
			// Wrapping in RuntimeException makes class initialization fail, so any later use of
			// this class raises an error instead of running with half-built DAOs.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Instances exist only inside the write methods, each one holding a single borrowed LDAP
	 * connection for the length of one call.
	 */
	private BizEamManagerSupport() { }

	/**
	 * Returns the connection the instance borrowed in Connect, or null when the external-pool flag
	 * is set and no instance connection is used.
	 */
	private static LDAPConnection getConnection(BizEamManagerSupport eamManagerSupport){
		LDAPConnection ld = null;
		
		// Re-reads the flag on each call; the callers check the same flag before building the
		// instance, so the instance is not null here.
		if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
			ld = eamManagerSupport.getLdapContext();
		}
		
		return ld;
	}

	/**
	 * <blockquote><pre>
	 * Cherokee에서 전달받은 사용자 생성 요청데이터를 파라메터로 통해 생성처리에 필요한 데이터를 생성함
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param userId
	 * @param userPassword
	 * @param userName
	 * @param homePhoneNumber
	 * @param homePostalAddress
	 * @param mobilePhoneNumber
	 * @param email
	 * @param officePhoneNumber
	 * @param gender
	 * @param ssn
	 * @param jobName
	 * @param empNo
	 * @param serialNo
	 * @param dn
	 * @param policyOid
	 * @param status
	 * @param deptCode
	 * @return
	 */
	public static ResultMessage createUser(
			String siteName, String userId, String userPassword, String userName, String homePhoneNumber, String homePostalAddress,
			String mobilePhoneNumber, String email, String officePhoneNumber, String gender,
			String ssn, String jobName, String empNo, String serialNo, String dn,
			String policyOid, String status, String deptCode) {

		// Fills in "EAM" as the creator id, so callers that do not name a registrant are recorded
		// as created by EAM.
		return createUser(
				siteName, userId, userPassword, userName, homePhoneNumber, homePostalAddress, mobilePhoneNumber, email, officePhoneNumber, gender,
				ssn, jobName, empNo, serialNo, dn, policyOid, status, deptCode, "EAM"
				);
	}

	/**
	 * Checks the department, builds the user map with converted identifiers and hands it to
	 * createUser(String, Map). Every failure becomes a ResultMessage: an EamException keeps its
	 * own code and message, anything else gets status 0.
	 */
	public static ResultMessage createUser(
			String siteName,
			String userId, String userPassword, String userName, String homePhoneNumber, String homePostalAddress,
			String mobilePhoneNumber, String email, String officePhoneNumber, String gender,
			String ssn, String jobName, String empNo, String serialNo, String dn,
			String policyOid, String status, String deptCode, String registerId) {

		ResultMessage resultMessage = null;

		try {

			// The department must exist before the user is built; its full name, parent and top
			// codes are copied into the user below.
			Map deptMap = eamManagerDao.getDept(siteName, deptCode);
			if(deptMap == null || deptMap.isEmpty()){
				throw new EamException(-1, "잘못된 부서 코드입니다.");
			}

			Map userMap = new HashMap();
			userMap.put("userId", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId));
			// 회원ID에는 변환하지 않은 userId를 그대로 사용함
			userMap.put("memberId", userId);
			// The password, ssn and employee number pass through convertData in PROCESSING_ENCRYPT
			// mode with their own field keys, while the remaining fields are stored as given.
			userMap.put("userPassword", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "passwd", userPassword));
			userMap.put("userName", userName);
			userMap.put("homePhoneNumber", homePhoneNumber);
			userMap.put("homePostalAddress", homePostalAddress);
			userMap.put("mobilePhoneNumber", mobilePhoneNumber);
			userMap.put("email", email);
			userMap.put("officePhoneNumber", officePhoneNumber);
			userMap.put("gender", gender);
			userMap.put("ssn", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "ssn", ssn));
			userMap.put("jobName", jobName);
			userMap.put("empNo", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "empno", empNo));
			userMap.put("serialNo", serialNo);
			userMap.put("dn", dn);
			userMap.put("policyOid", policyOid);
			userMap.put("userStatus", status);
			userMap.put("deptCode", deptCode);
			// The department's full name is stored as deptName; createUser(String, Map) later
			// copies it into deptFullName and prefixes it to the user's full name.
			userMap.put("deptName", deptMap.get("deptFullName"));		// eam사용자 부서명 Setting
			userMap.put("parentDeptCode", deptMap.get("parentDeptCode"));
			userMap.put("topDeptCode", deptMap.get("topDeptCode"));
			// registerId is "EAM" when the 18-argument overload is used.
			userMap.put("createUserId", registerId);

			// The map-based overload rethrows as RuntimeException, so its failures reach the
			// generic catch below and come back with status 0 and the wrapped exception's text,
			// since RuntimeException(e).getMessage() returns e.toString().
			resultMessage = createUser(siteName, userMap);

		}catch(EamException be){
			LOG.error(be, be);
			// Covers the missing-department case above, which returns status -1 with that message.
			resultMessage = createResultMessage(be.getErrorCode(), be.getMessage());
		}catch(Exception e){
			LOG.error(e, e);
			// Status 0 marks an unexpected exception, as opposed to -1 for a rejected request.
			resultMessage = createResultMessage(0, e.getMessage());
		}

		return resultMessage;
	}
	
	/**
	 * Returns status 1 when the id is free, -1 when a user with the converted id already exists,
	 * and 0 if the lookup throws.
	 */
	public static ResultMessage checkUserExist(String siteName, String userId){

		// Starts from success, so only a found user or an exception changes the result.
		ResultMessage resultMessage = createResultMessage(1, "Success");
		
		try {
			// users are stored under the converted id
			if(isExistUser(siteName, BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId))){
				// Same status and message that createUser returns for a duplicate, so callers can
				// treat both alike.
				resultMessage = createResultMessage(-1, "동일한 ID가 존재합니다.");
			}
		}catch(Exception e){
			LOG.error(e, e);
			resultMessage = createResultMessage(0, e.getMessage());
		}
		
		return resultMessage;
	}
	
	/**
	 * Expects the id already converted, because users are looked up by the stored form; it is true
	 * only when the DAO returns a non-null, non-empty map.
	 */
	private static boolean isExistUser(String siteName, String userId){
		
		boolean result = false;
		Map checkUserMap = eamManagerDao.getUser(siteName, userId);
		
		// A null map and an empty map both count as "no such user".
		if(checkUserMap != null && checkUserMap.size() > 0){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * <blockquote><pre>
	 * 사용자를 생성한다.
	 * 실질적인 생성 데이터 처리가 이루어지는 메소드
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param userMap
	 * @return
	 */
	public static ResultMessage createUser(String siteName, Map userMap) {

		// Writes an already-built user map. Unlike the wrapper overloads, it rethrows every
		// failure as RuntimeException after rolling back the sync repositories it reached.
		ResultMessage resultMessage = null;
		LDAPConnection ld = null;
		BizEamManagerSupport eamManagerSupport = null;
		// Starts as an empty array, so the rollback loops are safe when a failure happens before
		// the sync block allocates the real array.
		SqlMapClient sqlMap[] = new SqlMapClient[0];
		// Counts the sync connections taken so far; rollback and release visit only indexes below
		// this count.
		int syncCount = 0;

		try {
			
			// With an external pool, no instance is built and the shared DAO keeps whatever
			// connection it already has.
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport = new BizEamManagerSupport();
				eamManagerSupport.Connect();
				ld = getConnection(eamManagerSupport);
				((BizEamManagerDaoImpl)eamManagerDao).setLdapConnection(ld);
			}

			// userMap's userId must already be converted, as the wrapper overload does, or the
			// duplicate check misses stored users.
			if(isExistUser(siteName, (String)userMap.get("userId"))){
				// This early return still runs the finally block, which releases nothing from the
				// sync pools (syncCount is 0) and returns the LDAP connection.
				return createResultMessage(-1, "동일한 ID가 존재합니다.");
			}

			userMap.put("deptFullName", userMap.get("deptName"));
			// Full name is department name, a dash, then user name; deptName "HQ/Sales" with
			// userName "Lee" gives "HQ/Sales-Lee".
			userMap.put("userFullName", userMap.get("deptName") + "-" + userMap.get("userName"));
			userMap.put("createDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
			userMap.put("createTime", BizDateUtil.getCurrentDate("HHmmss"));
			// Creation date and time are stored as separate yyyyMMdd and HHmmss strings, while the
			// password change time uses BizDateUtil's default format.
			userMap.put("lastPasswordChangeTime", BizDateUtil.getCurrentDate());
	
			// The primary write happens before any sync work, and it is not undone by the sync
			// rollback below if a sync repository fails.
			eamManagerDao.createUser(siteName, userMap);
	
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				// One client per sync DAO, in the same order as syncPoolNameList.
				sqlMap = new SqlMapClient[eamSyncDao.length];
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i] = ((BizEamSyncDaoImpl)eamSyncDao[i]).getSqlMapClientTemplate();
					// Incremented before setAutoCommit so that a failure on this very connection
					// still gets rolled back and released.
					syncCount ++;
					sqlMap[i].getCurrentConnection().setAutoCommit(false);
	
					// Each sync repository gets the user row, its detail row and its department
					// link, in that order, all from the same map.
					sqlMap[i].insert("eam-sync.addUser", userMap);
					sqlMap[i].insert("eam-sync.addUserDetail", userMap);
					sqlMap[i].insert("eam-sync.addDeptUser", userMap);
	
					LOG.debug(new StringBuilder("[DATA-SYNC]Insert success : ").append(syncPoolNameList.get(i)).toString());
				}
	
				// repository가 2개 이상일 경우 모두 insert처리후 모두 commit처리
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					// Commits only after every repository has accepted its inserts, so a failed
					// insert on the second repository leaves the first one uncommitted and rolled
					// back.
					sqlMap[i].getCurrentConnection().commit();
					LOG.debug(new StringBuilder("[DATA-SYNC]Commit success : ").append(syncPoolNameList.get(i)).toString());
				}
			}

			resultMessage = createResultMessage(1, "Success");
			LOG.info(new StringBuilder("USER INFO [").append(userMap.get("userName")).append("] Registered.").toString());

		}catch(LDAPException le){
			// If a rollback itself throws, that exception replaces the original one in the
			// RuntimeException that leaves the method.
			try{
				// syncCount counts repositories whose connection was taken, so rollback and release
				// reach a repository that failed midway too.
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception e){
				LOG.error(e, e);
				throw new RuntimeException(e);
			}

			LOG.error(le, le);
			// LDAPException is caught separately from other exceptions; both paths roll back the
			// same way and rethrow as RuntimeException.
			throw new RuntimeException(le);
		} catch (Exception e) {
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception ee){
				LOG.error(ee, ee);
				throw new RuntimeException(ee);
			}

			LOG.error(e);
			throw new RuntimeException(e);
		} finally{
			// Releases even after commit or rollback; each release goes back through the sync DAO
			// that handed out the client.
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				for(int i = 0; i < syncCount ; i++){
					((BizEamSyncDaoImpl)eamSyncDao[i]).releaseConnection();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Connection release success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			// Mirrors the guard that created the instance, so Disconnect is reached only when
			// eamManagerSupport was built.
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport.Disconnect();
			}
		}

		return resultMessage;
	}

	/**
	 * <blockquote><pre>
	 * Cherokee에서 전달받은 사용자 수정 요청데이터를 파라메터로 통해 수정처리에 필요한 데이터를 생성함
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param userId
	 * @param userPassword
	 * @param userName
	 * @param homePhoneNumber
	 * @param homePostalAddress
	 * @param mobilePhoneNumber
	 * @param email
	 * @param officePhoneNumber
	 * @param gender
	 * @param ssn
	 * @param jobName
	 * @param empNo
	 * @param serialNo
	 * @param dn
	 * @param policyOid
	 * @param status
	 * @return
	 */
	public static ResultMessage modifyUser(
			String siteName, String userId, String userPassword, String userName, String homePhoneNumber, String homePostalAddress,
			String mobilePhoneNumber, String email, String officePhoneNumber, String gender,
			String ssn, String jobName, String empNo, String serialNo, String dn,
			String policyOid, String status) {

		ResultMessage resultMessage = null;

		try {

			// Unlike createUser, no department lookup is made, and memberId is not set; only the
			// same four identifiers are converted.
			Map userMap = new HashMap();
			userMap.put("userId", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId));
			userMap.put("userPassword", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "passwd", userPassword));
			userMap.put("userName", userName);
			userMap.put("homePhoneNumber", homePhoneNumber);
			userMap.put("homePostalAddress", homePostalAddress);
			userMap.put("mobilePhoneNumber", mobilePhoneNumber);
			userMap.put("email", email);
			userMap.put("officePhoneNumber", officePhoneNumber);
			userMap.put("gender", gender);
			userMap.put("ssn", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "ssn", ssn));
			userMap.put("jobName", jobName);
			userMap.put("empNo", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "empno", empNo));
			userMap.put("serialNo", serialNo);
			userMap.put("dn", dn);
			userMap.put("policyOid", policyOid);
			userMap.put("userStatus", status);
			// Here the full name is the site name, a dash and the user name; site "S1" and
			// userName "Lee" give "S1-Lee".
			userMap.put("userFullName", new StringBuilder().append(siteName).append("-").append(userName).toString());

			resultMessage = modifyUser(siteName, userMap);

		} catch(Exception e){
			LOG.error(e, e);
			// Any failure from the map-based overload, including its wrapped RuntimeException,
			// comes back as status 0.
			resultMessage = createResultMessage(0, e.getMessage());
		}

		return resultMessage;
	}
	
	/**
	 * <blockquote><pre>
	 * Cherokee 또는 입력요청된 사용자 데이터를 이용하여 사용자 정보를 수정 또는 상태를 변경한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param userMap
	 * @return
	 */
	public static ResultMessage modifyUser(String siteName, Map userMap) {
		// Updates an existing user from the map, stamps the change as made by "EAM", and mirrors
		// only the detail row to the sync repositories. Failures are rethrown as RuntimeException
		// after rollback.
		ResultMessage resultMessage = null;
		LDAPConnection ld = null;
		BizEamManagerSupport eamManagerSupport = null;
		SqlMapClient sqlMap[] = new SqlMapClient[0];
		int syncCount = 0;

		try {

			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport = new BizEamManagerSupport();
				eamManagerSupport.Connect();
				ld = getConnection(eamManagerSupport);
				((BizEamManagerDaoImpl)eamManagerDao).setLdapConnection(ld);
			}
	
			// The change stamp is taken once per call, so the primary and sync repositories
			// receive the same date and time strings.
			userMap.put("sidoChangeUserId", "EAM");
			userMap.put("sidoChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
			userMap.put("sidoChangeTime", BizDateUtil.getCurrentDate("HHmmss"));
	
			// The map's userId must already be converted, matching what createUser stored.
			eamManagerDao.modifyUser(siteName, userMap);
	
			// 연동 repository에 변경된 사용자 정보 반영
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				sqlMap = new SqlMapClient[eamSyncDao.length];
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i] = ((BizEamSyncDaoImpl)eamSyncDao[i]).getSqlMapClientTemplate();
					syncCount ++;
					sqlMap[i].getCurrentConnection().setAutoCommit(false);
	
					// Only the user detail row is updated in sync repositories; the user and
					// department link rows are left as they are.
					sqlMap[i].update("eam-sync.modifyUserDetail", userMap);
					
					LOG.debug(new StringBuilder("[DATA-SYNC]Update success : ").append(syncPoolNameList.get(i)).toString());
				}
				// repository가 2개 이상일 경우 모두 update처리후 모두 commit처리
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i].getCurrentConnection().commit();
					LOG.debug(new StringBuilder("[DATA-SYNC]Commit success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			resultMessage = createResultMessage(1, "Success");
			LOG.info(new StringBuilder("USER INFO [").append(userMap.get("userName")).append("] Updated.").toString());
		}catch(LDAPException le){
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception ee){
				LOG.error(ee, ee);
				throw new RuntimeException(ee);
			}
			// Logged without the stack trace here, unlike the LDAPException path in createUser.
			LOG.error(le);
			throw new RuntimeException(le);
		}catch(Exception e){
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception ee){
				LOG.error(ee, ee);
				throw new RuntimeException(ee);
			}
			LOG.error(e);
			throw new RuntimeException(e);
		}finally{
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				for(int i = 0; i < syncCount ; i++){
					((BizEamSyncDaoImpl)eamSyncDao[i]).releaseConnection();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Connection release success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport.Disconnect();
			}
		}

		return resultMessage;
	}

	/**
	 * <blockquote><pre>
	 * Cherokee 또는 입력요청된 사용자 데이터 중 userId를 이용하여 사용자를 삭제한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param userIds
	 * @return
	 */
	public static ResultMessage removeUser(String siteName, String userIds[]) {
		// Deletes each listed user from the primary repository, then removes all of them from
		// every sync repository with one IN-list per statement. Unlike createUser, a failure is
		// returned as status 0 unless the rollback itself fails.
		ResultMessage resultMessage = null;
		LDAPConnection ld = null;
		BizEamManagerSupport eamManagerSupport = null;
		SqlMapClient sqlMap[] = new SqlMapClient[0];
		int syncCount = 0;
		StringBuffer userIdList = null;
		
		try {

			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport = new BizEamManagerSupport();
				eamManagerSupport.Connect();
				ld = getConnection(eamManagerSupport);
				((BizEamManagerDaoImpl)eamManagerDao).setLdapConnection(ld);
			}
			
			Map userMap = null;
			// Each raw id is converted before lookup; the found user map is what the
			// department-manager and user removal calls receive.
			for(int i = 0, limit = userIds.length; i < limit ; i++){
				userMap = eamManagerDao.getUser(siteName, BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userIds[i]));
				// The department-manager link goes first, then the user entry itself.
				eamManagerDao.removeDeptManager(siteName, userMap);
				eamManagerDao.removeUser(siteName, userMap);
			}

			// The length check keeps the trailing-comma removal below from running on an empty
			// buffer.
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]") && userIds.length > 0){
				// 한 번의 쿼리로 삭제하기 위해 IN 구문용 ID 목록 문자열을 만든다.
				userIdList = new StringBuffer();
				for(int i = 0, limit = userIds.length; i < limit ; i++){
					// Builds the IN list from the raw ids, not the converted ones; ids a and b'c
					// give 'a','b''c', after the last comma is dropped.
					userIdList.append(quoteLiteral(userIds[i])).append(",");
				}
				// Drops the trailing comma left by the loop.
				userIdList.deleteCharAt(userIdList.length()-1);
				
				// Same all-or-nothing commit pattern as createUser: every repository deletes
				// first, then all commit.
				sqlMap = new SqlMapClient[eamSyncDao.length];
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i] = ((BizEamSyncDaoImpl)eamSyncDao[i]).getSqlMapClientTemplate();
					syncCount ++;
					sqlMap[i].getCurrentConnection().setAutoCommit(false);

					// Deletes in the reverse of createUser's insert order: department link, detail
					// row, then the user row.
					sqlMap[i].delete("eam-sync.removeDeptUser", userIdList.toString());
					sqlMap[i].delete("eam-sync.removeUserDetail", userIdList.toString());
					sqlMap[i].delete("eam-sync.removeUser", userIdList.toString());

					LOG.debug(new StringBuilder().append("[DATA-SYNC]Delete success : ").append(syncPoolNameList.get(i)).toString());
				}

				// repository가 2개 이상일 경우 모두 delete처리후 모두 commit처리
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i].getCurrentConnection().commit();
					LOG.debug(new StringBuilder("[DATA-SYNC]Commit success : ").append(syncPoolNameList.get(i)).toString());
				}
			}

			resultMessage = createResultMessage(1, "Success");
			// When sync is off, userIdList is still null and the log shows "null" instead of the
			// ids.
			LOG.info(new StringBuilder("USER INFO [").append(userIdList).append("] Deleted.").toString());

		} catch (Exception e) {
			// Rollback covers only the sync repositories; the primary deletions above have already
			// been applied.
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception ee){
				LOG.error(ee, ee);
				throw new RuntimeException(ee);
			}
			LOG.error(e, e);
			// The exception is turned into status 0 here rather than rethrown, so callers must
			// check the status.
			resultMessage = createResultMessage(0, e.getMessage());
		}finally{
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				for(int i = 0; i < syncCount ; i++){
					((BizEamSyncDaoImpl)eamSyncDao[i]).releaseConnection();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Connection release success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport.Disconnect();
			}
		}

		return resultMessage;
	}

	/**
	 * errorId becomes the status field: 1 for success, -1 for a rejected request, 0 or an
	 * exception's code for failures.
	 */
	private static ResultMessage createResultMessage(int errorId, String errorMessage){
		ResultMessage resultMessage = new ResultMessage();

		resultMessage.status = errorId;
		resultMessage.message = errorMessage;

		return resultMessage;
	}

	private static String quoteLiteral(String value){
		// Wraps the value in single quotes and doubles any quote inside, so O'Neil becomes
		// 'O''Neil'; String.valueOf turns a null into the text null, giving 'null'.
		return new StringBuilder().append("'").append(String.valueOf(value).replace("'", "''")).append("'").toString();
	}

	/**
	 * <blockquote><pre>
	 * 부서를 생성한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param parentDeptCode	상위부서코드
	 * @return
	 */
	public static ResultMessage createDept(
			String siteName, String parentDeptCode, String deptMemberIds[], String deptManagerId, String deptName, String deptCode) {
		// Fills in the new department from its parent and hands it to createDept(String, Map);
		// EamException keeps its own code, other failures return status 0.
		ResultMessage resultMessage = null;

		try {

			//상위부서
			Map deptMap = eamManagerDao.getDept(siteName, parentDeptCode);

			// The parent must exist, including the "*" root code, which is looked up like any
			// other code.
			if(deptMap == null || deptMap.isEmpty()){
				throw new EamException(-1, "상위 부서 정보 에러.");
			}

			// "*" marks a top-level department; any other code is a real parent whose DN and child
			// count place the new department.
			if(!"*".equals(parentDeptCode)){
				// The new DN is the department name, a comma, and the prefix
				// BizLdapUtil.getHeaderDn takes from the parent's dn using deptDepth, which is 2
				// plus the number of comma-separated parts of the configured root DN (for example
				// 4 for a two-part root).
				deptMap.put("deptDn", new StringBuilder().append(deptName).append(",").append(BizLdapUtil.getHeaderDn((String)deptMap.get("dn"), deptDepth)).toString());
				deptMap.put("parentDeptCode", parentDeptCode);
				// Order is the number of departments directly under that prefix plus one, so with
				// 3 existing children the new one gets 4 and sorts last.
				deptMap.put("order", new Integer(eamManagerDao.getSubOneDeptCount(siteName, new StringBuilder().append(BizLdapUtil.getHeaderDn((String)deptMap.get("dn"), deptDepth)).append(",").toString())+ 1));
			}else{
				// At the top level the DN is just the department name.
				deptMap.put("deptDn", deptName);
				deptMap.put("parentDeptCode", deptCode);						// 자신이 상위부서가 된다.
				// The empty prefix counts top-level departments, again placing the new one after
				// them.
				deptMap.put("order", new Integer(eamManagerDao.getSubOneDeptCount(siteName, "")+ 1));
			}

			// Null and empty manager ids are passed through unchanged; any other id is converted
			// like user ids.
			deptMap.put("deptManagerId", (deptManagerId == null || "".equals(deptManagerId)) ? deptManagerId : BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", deptManagerId));	// no manager stays empty
			deptMap.put("deptName", deptName);
			deptMap.put("deptCode", deptCode);
			deptMap.put("status", "C");
			// The raw member ids go in unconverted; addDeptMembers converts them for the primary
			// repository and the sync block quotes them as they are.
			deptMap.put("members", deptMemberIds);
			resultMessage = createDept(siteName, deptMap);

		}catch(EamException be){
			LOG.error(be, be);
			resultMessage = createResultMessage(be.getErrorCode(), be.getMessage());
		}catch(Exception e){
			LOG.error(e, e);
			resultMessage = createResultMessage(0, e.getMessage());
		}

		return resultMessage;
	}

	/**
	 *
	 * <blockquote><pre>
	 * 부서를 생성한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param deptMap
	 * @return
	 */
	public static ResultMessage createDept(String siteName, Map deptMap){
		// Stores a department map after checking that its code is unused, adds its members, and
		// mirrors the department and its member list to each sync repository. Failures are
		// rethrown as RuntimeException after rollback.
		ResultMessage resultMessage = null;
		LDAPConnection ld = null;
		BizEamManagerSupport eamManagerSupport = null;
		SqlMapClient sqlMap[] = new SqlMapClient[0];
		int syncCount = 0;

		// The parent's deptFullName carried in the map gets "/" and the new name appended, so "HQ"
		// with "Sales" becomes "HQ/Sales"; this happens before the duplicate check, so it runs
		// even for a rejected code.
		try {
			
			// fullName
			deptMap.put("deptFullName", new StringBuilder().append(deptMap.get("deptFullName")).append("/").append(deptMap.get("deptName")).toString());
			
			// Same connection setup as the other write methods.
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport = new BizEamManagerSupport();
				eamManagerSupport.Connect();
				ld = getConnection(eamManagerSupport);
				((BizEamManagerDaoImpl)eamManagerDao).setLdapConnection(ld);
			}
			
			// These creation stamps overwrite any values copied from the parent department map.
			deptMap.put("createUserId", "EAM");
			deptMap.put("createDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
			deptMap.put("createTime", BizDateUtil.getCurrentDate("HHmmss"));

			// 동일한 부서코드로 생성불가능, 중복되면 안됨
			Map checkDeptMap = eamManagerDao.getDept(siteName, (String)deptMap.get("deptCode"));
			// A non-empty result means the code is taken; the message names the existing
			// department and the code, with status -1.
			if(checkDeptMap != null && checkDeptMap.size() > 0){
				return createResultMessage(-1, new StringBuilder().append("동일한 부서코드[").append(checkDeptMap.get("deptName")).append("-").append(deptMap.get("deptCode")).append("]가 존재합니다.").toString());
			}

			eamManagerDao.createDept(siteName, deptMap);
			// Members are added through the primary DAO only after the department itself exists.
			addDeptMembers(siteName, (String)deptMap.get("deptCode"), (String[])deptMap.get("members"));

			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				sqlMap = new SqlMapClient[eamSyncDao.length];
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i] = ((BizEamSyncDaoImpl)eamSyncDao[i]).getSqlMapClientTemplate();
					syncCount ++;
					sqlMap[i].getCurrentConnection().setAutoCommit(false);

					// The department row is inserted before its member rows in each sync
					// repository.
					sqlMap[i].insert("eam-sync.addDept", deptMap);

					// The members array is absent only when the caller put none in the map; an
					// empty array passes this check and is stopped by the length test below.
					String[] members = (String[]) deptMap.get("members");
					if(members!=null){
						StringBuffer memberIds = new StringBuffer();

						for(int j = 0, jLimit = members.length; j < jLimit ; j++){
							memberIds.append(quoteLiteral(members[j])).append(",");
						}

						// An empty array leaves the buffer empty, so no member insert is run and
						// deleteCharAt is not reached.
						if (memberIds.length() != 0) {
							memberIds.deleteCharAt(memberIds.length()-1);
							deptMap.put("memberIds", memberIds.toString());
							// The quoted list is stored in deptMap as memberIds so the mapped
							// statement can read it alongside the department fields.
							sqlMap[i].insert("eam-sync.addDeptMembers", deptMap);
						}
					}
					
					LOG.debug(new StringBuilder("[DATA-SYNC]Insert success : ").append(syncPoolNameList.get(i)).toString());
				}
				
				// repository가 2개 이상일 경우 모두 insert처리후 모두 commit처리
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i].getCurrentConnection().commit();
					LOG.debug(new StringBuilder("[DATA-SYNC]Commit success : ").append(syncPoolNameList.get(i)).toString());
				}
			}

			resultMessage = createResultMessage(1, "Success");
			LOG.info(new StringBuilder("DEPT INFO [").append(deptMap.get("deptName")).append("] Registered.").toString());

		}catch(LDAPException le){
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception e){
				LOG.error(e, e);
				throw new RuntimeException(e);
			}

			LOG.error(le, le);
			throw new RuntimeException(le);
		} catch (Exception e) {
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception ee){
				LOG.error(ee, ee);
				throw new RuntimeException(ee);
			}
			LOG.error(e);
			throw new RuntimeException(e);
		} finally{
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				for(int i = 0; i < syncCount ; i++){
					((BizEamSyncDaoImpl)eamSyncDao[i]).releaseConnection();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Connection release success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport.Disconnect();
			}
		}

		return resultMessage;
	}

	/**
	 * <blockquote><pre>
	 * 부서정보를 수정한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param parentDeptCode
	 * @param deptCode
	 * @param inMembers
	 * @param outMembers
	 * @param managerId
	 * @param deptName
	 */
	public static ResultMessage modifyDept(String siteName, String parentDeptCode, String deptCode, String inMembers[], String outMembers[], String managerId, String deptName) {

		// Updates a department's name, DN and manager, moves listed members out and in, and
		// applies the matching changes to each sync repository. Errors come back as status 0
		// instead of being rethrown.
		ResultMessage resultMessage = null;
		LDAPConnection ld = null;
		BizEamManagerSupport eamManagerSupport = null;
		SqlMapClient sqlMap[] = new SqlMapClient[0];
		int syncCount = 0;

		try {
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport = new BizEamManagerSupport();
				eamManagerSupport.Connect();
				ld = getConnection(eamManagerSupport);
				((BizEamManagerDaoImpl)eamManagerDao).setLdapConnection(ld);
			}

			// 새 부서명과 상위부서 DN으로 부서 DN을 구성함
			Map deptMap = null;
			// The DN is rebuilt from the new name with an "ou=" prefix, so a rename changes the
			// DN.
			String deptDn = new StringBuilder().append("ou=").append(deptName).toString();

			if(!"*".equals(parentDeptCode)){
				deptMap = eamManagerDao.getDept(siteName, parentDeptCode);
				// The parent's stored dn is cut down with getHeaderDn and deptDepth, as in
				// createDept, and appended after the new name.
				deptDn = new StringBuilder().append(deptDn).append(",").append(BizLdapUtil.getHeaderDn((String)deptMap.get("dn"), deptDepth)).toString();
			}

			// A fresh map replaces the parent lookup result, so no parent fields leak into the
			// update.
			deptMap = new HashMap();
			deptMap.put("deptDn", deptDn);
			deptMap.put("deptCode", deptCode);
			deptMap.put("deptName", deptName);
			deptMap.put("parentDeptCode", parentDeptCode);
			// Empty or null means no manager and is stored unchanged; any other id is converted.
			deptMap.put("managerId", (managerId == null || "".equals(managerId)) ? managerId : BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", managerId));	// no manager stays empty
			deptMap.put("sidoChangeUserId", "EAM");
			deptMap.put("sidoChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
			deptMap.put("sidoChangeTime", BizDateUtil.getCurrentDate("HHmmss"));

			// 수정전 부서 매니저 아이디를 확인하기 위함. 매니저 공백처리 동기화에 사용됨
			String originManagerId = (String)eamManagerDao.getDept(siteName, deptCode).get("managerId");
			// stored converted; the sync repository keeps plain ids
			if(originManagerId != null) originManagerId = BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_DECRYPT, "id", originManagerId);

			// Writes the department and manager change first; member changes below reuse the same
			// map.
			eamManagerDao.modifyDeptManager(siteName, deptMap);

			// 인원 제외
			if(outMembers != null && outMembers.length > 0 && !"".equals(outMembers[0])){

				// Departing members get blank department name, code and parent, so the same map
				// that carried the department now clears it on each member.
				deptMap.put("deptName", "");
				deptMap.put("deptCode", "");
				deptMap.put("parentDeptCode", "");

				// Checking only the first element treats an array like the one "".split(",")
				// returns, a single empty string, as no members.
				for(int i = 0, limit = outMembers.length; i < limit ; i++){
					deptMap.put("memberId", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", outMembers[i]));
					eamManagerDao.removeDeptMember(siteName, deptMap);
				}
			}

			// 인원 추가
			if(inMembers != null && inMembers.length > 0 && !"".equals(inMembers[0])){

				// 추가된 사용자는 부서 속성값을 모두 변경해줘야한다.
				deptMap.put("deptName", deptName);
				// Incoming members get this department's name, code and parent, restoring the
				// values blanked for departing members.
				deptMap.put("deptCode", deptCode);
				deptMap.put("parentDeptCode", parentDeptCode);

				for(int i = 0, limit = inMembers.length; i < limit ; i++){
					deptMap.put("memberId", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", inMembers[i]));
					eamManagerDao.addDeptMember(siteName, deptMap);
				}
			}

			// Each sync repository gets the same sequence: manager change, departing members,
			// incoming members.
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				sqlMap = new SqlMapClient[eamSyncDao.length];
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i] = ((BizEamSyncDaoImpl)eamSyncDao[i]).getSqlMapClientTemplate();
					syncCount ++;
					sqlMap[i].getCurrentConnection().setAutoCommit(false);

					// A new map per repository, holding the raw ids and department code the sync
					// statements use.
					Map memberMap = new HashMap();
					memberMap.put("deptCode", deptCode);

					StringBuffer memberIds = new StringBuffer();
					// With a new manager given, the existing link row decides between updating it
					// in place and moving the manager into this department.
					if(managerId != null && !"".equals(managerId)){
						memberMap.put("memberId", managerId);
						memberMap.put("deptName", deptName);
						memberMap.put("memberIds", quoteLiteral(managerId));

						// Looks up the department link for the given plain manager id in this
						// repository.
						Map resultMap = (Map)sqlMap[i].queryForObject("eam-sync.selectDeptMember", memberMap);

						if(resultMap != null && resultMap.size() > 0){
							// 새로입력된 매니저아이디가 기 존재하는 경우 변경되지 않은것이므로 update하지 않는다.
							if(!resultMap.get("USER_ID").equals(managerId)){
								// Runs only when the returned USER_ID differs from the given id; a
								// match means the manager is unchanged and nothing is written.
								sqlMap[i].update("eam-sync.modifyDeptMember", memberMap);
								sqlMap[i].update("eam-sync.modifyDeptNameOfUser", memberMap);
							}
						}else{
							// 이관된 담당자는 사용자 팀정보를 수정한다.
							sqlMap[i].delete("eam-sync.removeDeptUser", quoteLiteral(managerId));
							// The manager's old link rows are removed first, so after the insert
							// the manager belongs only to this department.
							sqlMap[i].insert("eam-sync.addDeptUser", memberMap);

							sqlMap[i].update("eam-sync.modifyDeptNameOfUser", memberMap);
						}
					}else if(originManagerId != null && !"".equals(originManagerId)){
						// 부서 매니저를 변경하지 않고 삭제만 시키는 경우를 대비하여 동기화 처리가 필요하다.
						sqlMap[i].delete("eam-sync.removeDeptUser", quoteLiteral(originManagerId));

						// 기존 매니저의 deptName만 빈값으로 처리
						memberMap.put("deptName", "");
						memberMap.put("memberIds", quoteLiteral(originManagerId));
						// A manager that was removed without a replacement loses its link row and
						// has its department name blanked.
						sqlMap[i].update("eam-sync.modifyDeptNameOfUser", memberMap);
					}

					// 제외인원 삭제
					if(outMembers != null && outMembers.length > 0 && !"".equals(outMembers[0])){
						// The buffer may be reused for incoming members below, so it is built here
						// and cleared there.
						for(int j = 0, jLimit = outMembers.length; j < jLimit ; j++){
							memberIds.append(quoteLiteral(outMembers[j])).append(",");
						}
						// Drops the trailing comma; the non-empty check above guarantees at least
						// one entry.
						memberIds.deleteCharAt(memberIds.length()-1);

						// Departing members lose their link rows and then have their department
						// name blanked.
						sqlMap[i].delete("eam-sync.removeDeptUser", memberIds.toString());

						// 제외된 팀원의 부서명을 비운다.
						memberMap.put("deptName", "");
						memberMap.put("memberIds", memberIds.toString());
						// memberIds in the map now holds the departing list, replacing any manager
						// value set above.
						sqlMap[i].update("eam-sync.modifyDeptNameOfUser", memberMap);
					}

					// 추가인원 반영
					if(inMembers != null && inMembers.length > 0 && !"".equals(inMembers[0])){
						// Clears the departing list so only incoming ids are sent.
						memberIds.delete(0, memberIds.length());
						for(int j = 0, jLimit = inMembers.length; j < jLimit ; j++){
							memberIds.append(quoteLiteral(inMembers[j])).append(",");
						}
						memberIds.deleteCharAt(memberIds.length()-1);

						memberMap.put("memberIds", memberIds.toString());

						// Existing link rows for the incoming members are removed before they are
						// re-added, so each ends up linked only here.
						sqlMap[i].delete("eam-sync.removeDeptUser", memberIds.toString());
						// The same map still holds deptCode, and now the incoming memberIds list.
						sqlMap[i].insert("eam-sync.addDeptMembers", memberMap);

						// 추가된 팀원의 부서명을 변경해준다.
						memberMap.put("deptName", deptName);
						// Sets the new department name on every incoming member.
						sqlMap[i].update("eam-sync.modifyDeptNameOfUser", memberMap);
					}

					LOG.debug(new StringBuilder("[DATA-SYNC]Update success : ").append(syncPoolNameList.get(i)).toString());
				}
				
				// repository가 2개 이상일 경우 모두 update처리후 모두 commit처리
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i].getCurrentConnection().commit();
					LOG.debug(new StringBuilder("[DATA-SYNC]Commit success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			resultMessage = createResultMessage(1, "Success");
			LOG.info(new StringBuilder("DEPT INFO [").append(deptCode).append("] Modified.").toString());

		}catch(Exception e){
			// A rollback failure returns status 0 at once; finally still releases the sync
			// connections and the LDAP connection.
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception sde){
				LOG.error(sde, sde);
				// The status message is the original exception's, not the rollback failure's.
				resultMessage = createResultMessage(0, e.getMessage());
				return resultMessage;
			}
			LOG.error(e, e);

			// As in removeUser, the primary changes made before the failure are not reversed.
			resultMessage = createResultMessage(0, e.getMessage());
		}finally{
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				for(int i = 0; i < syncCount ; i++){
					((BizEamSyncDaoImpl)eamSyncDao[i]).releaseConnection();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Connection release success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport.Disconnect();
			}
		}

		return resultMessage;
	}

	/**
	 * <blockquote><pre>
	 * 부서를 삭제한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param deptCodes
	 * @return
	 */
	public static ResultMessage removeDept(String siteName, String deptCodes[]) {

		// Removes each listed department from the primary repository after clearing members, roles
		// and admin policies of the departments returned by getSubDept, then deletes the
		// departments from every sync repository. Errors are returned as status 0.
		ResultMessage resultMessage = null;
		LDAPConnection ld = null;
		BizEamManagerSupport eamManagerSupport = null;
		SqlMapClient sqlMap[] = new SqlMapClient[0];
		int syncCount = 0;

		try {
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport = new BizEamManagerSupport();
				eamManagerSupport.Connect();
				ld = getConnection(eamManagerSupport);
				((BizEamManagerDaoImpl)eamManagerDao).setLdapConnection(ld);
			}

			// Departments are removed one at a time; a failure part way leaves the earlier ones
			// removed in the primary repository.
			for(int i = 0, limit = deptCodes.length; i < limit ; i++){
				LOG.debug(new StringBuilder().append(deptCodes[i]).append(" start remove.").toString());

				// The clean-up below runs for each department in this list, in list order.
				List subDeptList = eamManagerDao.getSubDept(siteName, deptCodes[i]);

				if(subDeptList != null && !subDeptList.isEmpty()){
					// For each department: member links first, then role references, then admin
					// policies.
					for(int j = 0, jLimit = subDeptList.size(); j < jLimit ; j++){
						String deptCode = (String)((Map)subDeptList.get(j)).get("deptCode");

						LOG.debug(new StringBuilder().append(deptCode).append(" start remove.").toString());

						// 부서에 속한 인원정보 최신화
						removeDeptMembers(siteName, deptCode);
						// 부서에 속한 권한정보 최신화
						removeDeptInRole(siteName, deptCode);
						// 부서에 속한 관리자 정책 삭제
						removeAdminPolicy(siteName, deptCode);

						LOG.debug(new StringBuilder().append(deptCode).append(" remove success.").toString());
					}
				}

				// The department map is fetched again by code so the DAO receives the full stored
				// entry.
				eamManagerDao.removeDept(siteName, eamManagerDao.getDept(siteName, deptCodes[i]));

				LOG.debug(new StringBuilder().append(deptCodes[i]).append(" remove success.").toString());
			}

			// Sync deletes start only after all primary removals have succeeded.
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				sqlMap = new SqlMapClient[eamSyncDao.length];
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i] = ((BizEamSyncDaoImpl)eamSyncDao[i]).getSqlMapClientTemplate();
					syncCount ++;
					sqlMap[i].getCurrentConnection().setAutoCommit(false);

					// deptCodes별로 연동 데이터를 삭제처리함
					for(int j = 0, jLimit = deptCodes.length; j < jLimit ; j++){
						// Per department code: member rows, then the team name on users, then the
						// department row, run through insert and update calls with the code as the
						// only parameter.
						sqlMap[i].insert("eam-sync.removeDeptMembers", deptCodes[j]);
						sqlMap[i].update("eam-sync.removeTeamName", deptCodes[j]);
						sqlMap[i].insert("eam-sync.removeDept", deptCodes[j]);
					}

					LOG.debug(new StringBuilder("[DATA-SYNC]Delete success : ").append(syncPoolNameList.get(i)).toString());
				}

				// repository가 2개 이상일 경우 모두 delete처리후 모두 commit처리
				for(int i = 0, limit = sqlMap.length; i < limit ; i++){
					sqlMap[i].getCurrentConnection().commit();
					LOG.debug(new StringBuilder("[DATA-SYNC]Commit success : ").append(syncPoolNameList.get(i)).toString());
				}
			}

			// No success log is written here, unlike the other write methods.
			resultMessage = createResultMessage(1, "Success");

		}catch(Exception e){
			try{
				for(int i = 0; i < syncCount ; i++){
					sqlMap[i].getCurrentConnection().rollback();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Rollback success : ").append(syncPoolNameList.get(i)).toString());
				}
			}catch(Exception ee){
				LOG.error(ee, ee);
				// As in modifyDept, the original exception's message is returned when rollback
				// fails.
				resultMessage = createResultMessage(0, e.getMessage());
				return resultMessage;
			}
			LOG.error(e);

			// Status 0 with the original message; the exception is logged without a stack trace.
			resultMessage = createResultMessage(0, e.getMessage());
		}finally{
			if(BizConfiguration.getInstance().getBoolean("repository[@isSync]")){
				for(int i = 0; i < syncCount ; i++){
					((BizEamSyncDaoImpl)eamSyncDao[i]).releaseConnection();
					LOG.debug(new StringBuilder().append("[DATA-SYNC]Connection release success : ").append(syncPoolNameList.get(i)).toString());
				}
			}
			
			if(!BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")){
				eamManagerSupport.Disconnect();
			}
		}

		return resultMessage;
	}

	/**
	 * <blockquote><pre>
	 * 부서의 멤버를 추가한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param deptCode
	 * @param memberIds
	 * @throws Exception
	 */
	private static void addDeptMembers(String siteName, String deptCode, String memberIds[]) throws Exception{

		// A null array, an empty one, or one whose first element is empty means there is nothing
		// to add.
		if(memberIds == null || memberIds.length <= 0 || "".equals(memberIds[0])){
			return;
		}

		LOG.debug(new StringBuilder().append("Members of Dept(").append(deptCode).append(") are adding.").toString());

		// One map is reused for every member; only memberId changes per iteration.
		Map memberMap = new HashMap();
		memberMap.put("deptCode", deptCode);
		memberMap.put("sidoChangeUserId", "EAM");
		// The change date and time are taken once, so all members added in one call share the same
		// stamp.
		memberMap.put("sidoChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
		memberMap.put("sidoChangeTime", BizDateUtil.getCurrentDate("HHmmss"));
		for(int i = 0, limit = memberIds.length; i < limit ; i++){
			// Raw ids are converted before they reach the primary DAO.
			memberMap.put("memberId", BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", memberIds[i]));

			// Any DAO exception propagates to createDept(String, Map), which rolls back and
			// rethrows.
			eamManagerDao.addDeptMember(siteName, memberMap);
		}

		LOG.debug(new StringBuilder().append("Total ").append(memberIds.length).append(" members are added.").toString());
	}

	/**
	 * <blockquote><pre>
	 * deptCode에 소속된 회원을 조회하여 부서정보를 삭제한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param deptCode
	 */
	private static void removeDeptMembers(String siteName, String deptCode){
		// Each member map returned by the DAO is modified and passed back to it; a null list is
		// skipped and an empty one loops zero times.
		List deptMembersList = eamManagerDao.getDeptMembers(siteName, deptCode);

		if(deptMembersList != null){
			LOG.debug(new StringBuilder().append("Dept(").append(deptCode).append(")'s member-info modify.").toString());

			Map memberMap = null;
			for(int i = 0, limit = deptMembersList.size(); i < limit ; i++){
				memberMap = (Map)deptMembersList.get(i);
				// Clearing the code and parent marks the member as belonging to no department.
				memberMap.put("deptCode", "");
				memberMap.put("parentDeptCode", "");

				memberMap.put("sidoChangeUserId", "EAM");
				memberMap.put("sidoChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
				memberMap.put("sidoChangeTime", BizDateUtil.getCurrentDate("HHmmss"));

				// The date and time are read per member, so a long list can span more than one
				// second.
				eamManagerDao.removeDeptMember(siteName, memberMap);
			}

			LOG.debug(new StringBuilder().append("Total ").append(deptMembersList.size()).append(" member-info modified.").toString());
		}
	}

	/**
	 * <blockquote><pre>
	 * deptCode에 소속된 권한정보의 부서정보를 삭제한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param deptCode
	 */
	private static void removeDeptInRole(String siteName, String deptCode){
		// Each role of the department is updated to drop this department's reference; a null list
		// means nothing to change.
		List roleList = eamManagerDao.getRolesOfDept(siteName, deptCode);

		if(roleList != null){
			LOG.debug(new StringBuilder().append("Dept(").append(deptCode).append(")'s role-info modify.").toString());

			Map roleMap = null;
			for(int i = 0, limit = roleList.size(); i < limit ; i++){
				roleMap = (Map)roleList.get(i);

				LOG.debug(new StringBuilder().append("Role(").append(roleMap.get("roleCode")).append(")'s eamRlurCode attribute delete.").toString());

				// The reference is built as site, "^@^", department code, "^@^D"; site S1 and
				// department D100 give S1^@^D100^@^D.
				roleMap.put("eamRlurCode", new StringBuilder().append(siteName).append("^@^").append(deptCode).append("^@^D").toString());
				roleMap.put("eamChangeUserId", "EAM");
				roleMap.put("eamChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
				roleMap.put("eamChangeTime", BizDateUtil.getCurrentDate("HHmmss"));

				// The role map, now carrying the reference and change stamps, is what the DAO
				// updates.
				eamManagerDao.removeDeptInRole(siteName, roleMap);
			}

			LOG.debug(new StringBuilder().append("Total ").append(roleList.size()).append(" role-info modified.").toString());
		}
	}

	/**
	 * <blockquote><pre>
	 * deptCode에 소속된 관리자 정책 정보를 삭제한다.
	 * </pre></blockquote>
	 *
	 * @param siteName
	 * @param deptCode
	 */
	private static void removeAdminPolicy(String siteName, String deptCode){

		// Each admin policy of the department is deleted by its code; a null list means nothing to
		// delete.
		List adminPolicyList = eamManagerDao.getAdminPolicyOfDept(siteName, deptCode);

		if(adminPolicyList != null){
			LOG.debug(new StringBuilder().append("Dept(").append(deptCode).append(")'s admin-policy delete.").toString());

			Map adminPolicyMap = null;
			for(int i = 0, limit = adminPolicyList.size(); i < limit ; i++){
				adminPolicyMap = (Map)adminPolicyList.get(i);

				LOG.debug(new StringBuilder().append("AdminPolicy(").append(adminPolicyMap.get("adminPolicyCode")).append(") delete.").toString());

				// Only the policy code is passed to the DAO, not the whole map.
				eamManagerDao.removeAdminPolicy(siteName, (String)adminPolicyMap.get("adminPolicyCode"));
			}

			LOG.debug(new StringBuilder().append("Total ").append(adminPolicyList.size()).append(" admin-policy deleted.").toString());
		}

	}
	
	/**
	 * @return Returns the LDAP connection.
	 */
	public LDAPConnection getLdapContext() {
		// Null until Connect succeeds and again after Disconnect.
		return ld;
	}

	/**
	 * Borrows a connection from the pool named by externalPoolName unless this instance already
	 * holds one, so calling it twice does not borrow twice.
	 */
	public void Connect() throws LDAPException{
		rm = new ResultMessage();
		rm.message = "";

		try{
			// The null check means a held connection is reused rather than replaced.
			if(getLdapContext() == null){
				// The pool manager's pool is cast to the repository pool interface and its
				// connection to LDAPConnection.
				ld = (LDAPConnection) ((BizRepositoryPoolIF)BizObjectPoolManagerImpl.getInstance().getPool(externalPoolName)).getConnection();
			}
		}catch(LDAPException le){
			// Passed through unchanged so callers can handle LDAPException in their own catch
			// block; other exceptions are wrapped in RuntimeException.
			throw le;
		}catch(Exception e){
			LOG.error(e, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the held connection to the same pool it came from; with no connection held it does
	 * nothing.
	 */
	public void Disconnect(){
		try{
			if(ld != null){
				((BizRepositoryPoolIF)BizObjectPoolManagerImpl.getInstance().getPool(externalPoolName)).releaseConnection(ld);
				// Cleared after release so a second call does not release the connection again.
				ld = null;
			}
		}catch(Exception e){
			// Release errors are only logged, so a failure here never replaces the result or
			// exception of the calling write method.
			LOG.error(new StringBuilder().append("service disconnect error: ").append(e.getMessage()).toString());
		}
	}

}
