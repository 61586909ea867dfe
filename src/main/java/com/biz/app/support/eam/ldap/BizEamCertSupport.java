package com.biz.app.support.eam.ldap;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.pooling.impl.BizObjectPoolManagerImpl;
import com.biz.app.common.pooling.repository.BizRepositoryPoolIF;
import com.biz.app.common.repository.dao.BizApplicationLoaderDao;
import com.biz.app.common.repository.dao.ldap.BizApplicationLoaderDaoImpl;
import com.biz.app.common.repository.dao.ldap.BizLdapBaseDaoImpl;
import com.biz.app.common.repository.ldap.BizLdapQueryExecutor;
import com.biz.app.common.util.repository.ldap.BizLdapUtil;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.domain.BizResource;
import com.biz.app.eam.domain.BizResourceEntry;
import com.biz.app.eam.domain.BizResourcePermission;
import com.biz.app.support.BizRepositoryPoolZenritixSupport;
import com.biz.app.support.eam.BizApplicationLoader;
import com.biz.app.support.util.BizZenritixSupportUtil;
import com.nortenor.config.SSOConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPCompareAttrNames;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import org.apache.log4j.Logger;

public class BizEamCertSupport {
	private static final Logger LOG = Logger.getLogger(BizEamCertSupport.class);

	private static String	HOST		= "localhost";
	private static int		PORT		= 389;
	private static String	AUTH_ID		= "cn=Directory Manager";
	private static String	AUTH_PASSWORD	= "CHANGE_ME";

	private static boolean readMemory = true;
	private static final int MEMORY = 0;
	private static final int LDAP   = 1;
	
	private static BizApplicationLoaderDao applicationLoaderDao = new BizApplicationLoaderDaoImpl();
	private static int applicationDepth = 0;
	
	static {
		// Without SSO config the default host, port, credentials and readMemory=true are kept.
		if(SSOConfig.getInstance().getConfig() != null) {
			HOST = SSOConfig.getInstance().getString("ldap1.address");
			PORT = Integer.parseInt(SSOConfig.getInstance().getString("ldap1.port"));
			AUTH_ID = SSOConfig.getInstance().getString("ldap1.manager_dn");
			AUTH_PASSWORD = SSOConfig.getInstance().getString("ldap1.manager_passwd");

			readMemory = BizConfiguration.getInstance().getBoolean("service.eam.application-preload");
		}
		String poolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
		
		BizRepositoryPoolIF repositoryPool = (BizRepositoryPoolIF)BizObjectPoolManagerImpl.getInstance().getPool(poolName);

		// A missing pool is fatal outside "local" mode, and class loading fails. In local mode the
		// pool is created here.
		if(repositoryPool == null) {
			if(!"local".equalsIgnoreCase(BizConfiguration.getInstance().getString("mode")))	{
				LOG.error(poolName + " does not exist.");
				throw new RuntimeException(poolName + " does not exist.");
			}
			BizRepositoryPoolZenritixSupport.createRepositoryPool();
		}
		
		BizRepositoryPoolZenritixSupport.loadQueryMap();

		
		// When the pool is external, the executor is given the pool name so it borrows from that
		// pool. Otherwise it uses its default.
		if(BizConfiguration.getInstance().getBoolean("repository.connection-pool[@external]")) {		//외부에서 빌려오기 위해 기록하는 설정
			((BizLdapBaseDaoImpl)applicationLoaderDao).setLdapQueryExecutor(new BizLdapQueryExecutor(poolName));
		} else {
			((BizLdapBaseDaoImpl)applicationLoaderDao).setLdapQueryExecutor(new BizLdapQueryExecutor());
		}
		
		String repositoryType = BizConfiguration.getInstance().getString("repository[@type]");
		int queryMapIndex = BizConfiguration.getInstance().getIndexOfProperty("query-map." + repositoryType, "name", poolName);
		// Depth of the application entry's DN counted from its leaf RDN: the configured root DN's
		// RDN count plus 4 more. With a root DN of "o=Government of Korea,c=KR" (2 parts) it is 6.
		// Resource DNs are cut by this many trailing RDNs, so a wrong value shifts every tree key.
		applicationDepth = 4 + BizConfiguration.getInstance().getString("query-map." + repositoryType + "(" + queryMapIndex + ").root-dn").split(",").length;
	}


	public BizEamCertSupport() {
		// In "local" mode with preload on, every construction reloads all applications for the
		// configured company.
		if(readMemory) {
			if("local".equalsIgnoreCase(BizConfiguration.getInstance().getString("mode"))) {
				BizApplicationLoader.loadAllApplication(SSOConfig.getInstance().getString("info.ldap.company"));
			}
		}
	}
	
	public static BizApplicationLoaderDao getApplicationLoaderDao() {
		return applicationLoaderDao;
	}

	public static void setApplicationLoaderDao(BizApplicationLoaderDao applicationLoaderDao) {
		BizEamCertSupport.applicationLoaderDao = applicationLoaderDao;
	}
	
	private LDAPConnection getConnection() throws Exception {
		LDAPConnection ld = null;
		
		if("local".equalsIgnoreCase(BizConfiguration.getInstance().getString("mode"))) {
			ld = new LDAPConnection();
			try {
				ld.connect(HOST, PORT, AUTH_ID, AUTH_PASSWORD);
				
				LDAPSearchConstraints	constraints	= ld.getSearchConstraints();
				// Batch size 0 makes the SDK wait for the whole result set. Results are capped at
				// 10000 entries.
				constraints.setBatchSize(0);
				constraints.setMaxResults(10000);
				ld.setSearchConstraints(constraints);
			} catch (LDAPException le) {
				LOG.error(le);
				throw new RuntimeException(le);
			}
		} else {
			String poolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");
			
			BizRepositoryPoolIF repositoryPool = (BizRepositoryPoolIF)BizObjectPoolManagerImpl.getInstance().getPool(poolName);
			ld = (LDAPConnection)repositoryPool.getConnection();
		}
		
		return ld;
	}

	/**
     * <pre>
     * 사용자가 속한 사용자 그룹을 모두 조회하여 배열로 변환한다.
     * 사용자 엔트리의 eamUgrpCode에서 사용자 그룹코드를 추출해야 한다.
     * 
     *
     * 조회 결과가 없을 경우 null을 반환한다.
     *
     * @param ld LDAPConnection
     * @param siteName 사용자가 속한 사이트
     * @param userId 사용자 아이디
     * @return String[]
     * </pre>
     */
	private String[] getUserGroups(LDAPConnection ld, String siteName, String userId) {
		String[] userGroups = null;

		try {
			// Both values are DN-escaped so that commas or plus signs in an id or site cannot
			// change the DN structure.
			String userDn = "uid=" + escapeDnValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId)) + ",ou=people,ou=" + escapeDnValue(siteName) + ",o=Government of Korea,c=KR";
			LDAPEntry entry = ld.read(userDn);

			LDAPAttribute attribute = entry.getAttribute("eamUgrpCode");
			
			if(attribute != null) //속한 사용자 그룹이 없는 사람은 null로 리턴
				userGroups = attribute.getStringValueArray();
			
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}

		return userGroups;
	}


	/**
     * <pre>
     * 사용자와 사용자의 사용자 그룹으로 맵핑된 역할을 모두 조회하여 리스트로 변환한다.
     * 역할(eamRole)의 cn을 기준으로 리스트를 구성한다.
     *
     * @param ld LDAPConnection
     * @param siteName 사용자가 속한 사이트
     * @param userId 사용자 아이디
     * @return List
     * </pre>
     */
	private List getUserRoleList(LDAPConnection ld, String siteName, String userId) {
		List userRoleList = null;

		//1. 사용자의 모든 사용자 그룹
		String[] userGroups = getUserGroups(ld, siteName, userId);

		try {
			//2. 사용자의 모든 역할정보
			StringBuffer filter = new StringBuffer();
			filter.append("(&(objectclass=eamRole)(|");
			String base = "ou=roles,ou=pmi,ou=" + escapeDnValue(siteName) + ",o=Government of Korea,c=KR";
			String[] attributes = {"cn", "eamRlapCode", "eamStatus", "eamRoleFlag"};
			String siteValue = escapeFilterValue(siteName);
			String userValue = escapeFilterValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId));

			//3. 사용자 그룹별 조건 추가
			if (userGroups != null && userGroups.length > 0) {
				int limit = userGroups.length;

				for (int i = 0; i < limit; i++) {
					// Each group becomes one OR term "site^@^group^@^G". The user's own id always
					// adds a final "^@^U" term, so the filter is never an empty OR even with no
					// groups.
					filter.append("(eamRlurCode=").append(siteValue).append("^@^").append(escapeFilterValue(userGroups[i])).append("^@^G)");
				}

				//UID
				filter.append("(eamRlurCode=").append(siteValue).append("^@^").append(userValue).append("^@^U)")
					.append("))");

			} else {
				//UID
				filter.append("(eamRlurCode=").append(siteValue).append("^@^").append(userValue).append("^@^U)")
					.append("))");
			}

			userRoleList = BizLdapUtil.convertSearchResultToList(ld.search(base, LDAPConnection.SCOPE_ONE, filter.toString(), attributes, false), "cn");
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}

		return userRoleList;
	}

    /**
     * <pre>
     * 사용자와 사용자 그룹에 맵핑된 역할을 찾기 위한 검색 필터를 만든다.
     *
     * @param siteName 사용자가 속한 사이트
     * @param userId 사용자 아이디
     * @param userGroupList 사용자가 속한 사용자 그룹 목록
     * @return String
     * </pre>
     */
	private String makeFilterForRoleSearch(String siteName, String userId, List userGroupList) throws Exception {
		StringBuffer filter = new StringBuffer();
		filter.append("(&(objectclass=eamRole)(|");
		String siteValue = escapeFilterValue(siteName);
		String userValue = escapeFilterValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId));

		if (userGroupList != null && userGroupList.size() > 0) {
			int limit = userGroupList.size();

			for (int i = 0; i < limit; i++) {
				filter.append("(eamRlurCode=").append(siteValue).append("^@^").append(escapeFilterValue(String.valueOf(userGroupList.get(i)))).append("^@^G)");
			}

			//UID
			filter.append("(eamRlurCode=").append(siteValue).append("^@^").append(userValue).append("^@^U)")
				.append("))");
		} else {
			//UID, 사용자 그룹이 없다.
			filter.append("(eamRlurCode=").append(siteValue).append("^@^").append(userValue).append("^@^U)")
				.append("))");
		}

		return filter.toString();
	}


	public String getAccessibleApplicationInfo(String siteName, String userId, String applicationCode) {
		BizApplication application = null;
		LDAPConnection ld = null;
		
		long startTime = System.currentTimeMillis();
		
		try {
			// With preloaded memory a connection is opened only for a resource group ('G').
			if(!readMemory) {
				ld = getConnection(); //finally에서 반납하거나 연결을 끊는다.
			}
			
			List userGroupList = applicationLoaderDao.getUserGroup(siteName, BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId));
			List userRoleList = applicationLoaderDao.getUserRoleInGroup(siteName, userId, userGroupList);

			application = new BizApplication(BizConfiguration.getInstance().getString("repository.base-dn"), siteName, applicationCode, "");
			boolean isCompleteSetting = false;
			
			if(readMemory) {
				LOG.debug("Read From Preloaded Memory.");
				application.setName(BizApplicationLoader.getApplication(applicationCode).getName());
			} else {
				LOG.debug("Read From LDAP.");
			}

			int limit = userRoleList.size();

			for(int i = 0; i < limit; i++) {
				Map entryMap = (Map)userRoleList.get(i);
				String cn = (String)entryMap.get("roleCode");
				
				//역할의 STATUS값은 C만 사용한다. 없는 것은 Default.
				String status = (entryMap.get("roleStatus") == null)?"C":(String)entryMap.get("roleStatus");
				String roleFlag = (String)entryMap.get("permission");
				
				Object resourceValue = entryMap.get("resource");
				List resourceList = null;
				
				if(resourceValue instanceof String) {
					resourceList = new ArrayList();
					resourceList.add(resourceValue);
				} else {
					resourceList = (List)resourceValue;
				}

				//역할에 리소스가 존재하지 않는다면 자동 스킵.
				if(resourceList == null) continue;

				// The sort runs on a list the DAO returned and changes its order in place. Values
				// must be mutually comparable Strings.
				Collections.sort(resourceList);

				LOG.debug("CN : " + cn + "\nSTATUS : " + status + "\nPERMISSION : " + roleFlag + "\nRESOURCES : " + resourceList.size());

				if("C".equals(status)) {
					BizResourcePermission permission = null;
					
					// "+" means the permission comes from each resource value, not from the role.
					if(!"+".equals(roleFlag)) {
						permission = BizResourcePermission.getPermission(Integer.parseInt(roleFlag));
					}

					int jLimit = resourceList.size();
					
					for(int j = 0; j < jLimit; j++) {
						// StringTokenizer splits on any of the characters '^' and '@', not on the
						// three-character sequence, so a value containing either character yields
						// extra tokens. The expected layout is site, resource code, type (A/G/R)
						// and, for '+' roles, a permission number.
						StringTokenizer tokenizer = new StringTokenizer((String)resourceList.get(j), "^@^");
						tokenizer.nextToken();
						String resourceCode = tokenizer.nextToken();
						String resourceType = tokenizer.nextToken();
						
						if("+".equals(roleFlag)) {
							permission = BizResourcePermission.getPermission(Integer.parseInt(tokenizer.nextToken()));
						}

						//1. 응용 전체 대응
						if("A".equals(resourceType)) {
							if(applicationCode.equals(resourceCode)) {
								//추출조건은 해당 응용의 트리 구성 조건을 반영해야 한다.
								application = loadApplication(application, permission, (readMemory?MEMORY:LDAP));
								application.setPermission(permission);
								isCompleteSetting = true;
								// A whole-application grant replaces any partial tree built so far
								// and stops both loops.
								break;
							}
						//2. 리소스 그룹으로 등록 시 해당 리소스 그룹의 리소스 모두 대응.
						} else if("G".equals(resourceType)) {
							// Characters 4..6 of the resource code are matched against the end of
							// the application code. A code shorter than 6 characters throws
							// StringIndexOutOfBoundsException.
							if(applicationCode.endsWith(resourceCode.substring(4, 6))) {
								if(ld == null) ld = getConnection();
								addResourceOfResourceGroup(ld, application, resourceCode, permission);
							}
						//3. 개별 리소스에 대한 대응
						} else if("R".equals(resourceType)) {
							if(applicationCode.endsWith(resourceCode.substring(4, 6))) {
								if(readMemory) {
									addResource(application, resourceCode, permission);
								} else {
									addResource(ld, application, resourceCode, permission);
								}
							}
						}
					}

					if(isCompleteSetting) break;
				}
			}
			
			long endTime = System.currentTimeMillis();
			LOG.debug("[" + siteName + ", " + userId + ", " + applicationCode + "] Elipse Time : "  + ((endTime - startTime) / 1000.0));
		} catch (LDAPException le) {
			LOG.error(le);
			throw new RuntimeException(le);
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		} finally {
			// A local connection is disconnected here. Otherwise a pooled connection is returned,
			// but only when one was borrowed. An exception thrown here replaces any exception
			// thrown earlier in the try.
			if("local".equalsIgnoreCase(BizConfiguration.getInstance().getString("mode"))) {
				if(ld != null && ld.isConnected()) {
					try {
						ld.disconnect();
					} catch (LDAPException le) {
						LOG.error(le);
						throw new RuntimeException(le);
					}
				}
			} else {
				if(ld != null) {
					String poolName = BizConfiguration.getInstance().getString("repository.connection-pool.name");

					BizRepositoryPoolIF repositoryPool = (BizRepositoryPoolIF)BizObjectPoolManagerImpl.getInstance().getPool(poolName);
					try {
						repositoryPool.releaseConnection(ld);
					} catch (Exception e) {
						LOG.error(e, e);
						e.printStackTrace();
					}
				}
			}
		}
		
		// When no role matched, the application still has no children and its token message is
		// built without them.
		return (application == null)?"":application.createTokenMessage();
	}
	
	private BizApplication loadApplication(BizApplication application, BizResourcePermission permission, int sourceType) {
		if(sourceType != MEMORY) {
			List resourceList = applicationLoaderDao.getResourceOfApplication(application);

			Map entryMap = new HashMap();		//DN 기반 Parent-Child 추출용 리소스
			Map resourceMap = new HashMap();	//LDAP에서 가져온 리소스 중 DN에 엔트리 코드를 제외한 응용을 제외한 리소스 CN을 추가하여 저장

			String[] dns = null;		//DN분할 결과
			String[] dnHeader = null;	//DN에서 본체에서 분할된 결과만을 복사함

			int limit = resourceList.size();
			
			for(int i = 0; i < limit; i++) {
				BizResource resource = (BizResource)resourceList.get(i);

				dns = LDAPDN.explodeDN(resource.getDn(), true);

				//entryMap은 응용 이름을 제외한다.
				//응용이 Tree로 되어 있으므로 응용 부분을 배제하고 리소스 트리 구성을 위한 리소스 코드의 배열만을 추출하기 위해 사용
				dnHeader = new String[dns.length - applicationDepth];
				// Keeps only the leading RDNs below the application. With applicationDepth 6, a DN
				// of 8 RDNs gives a key of 2 resource codes (self, then parent). A DN shorter than
				// applicationDepth makes the array size negative and throws.
				System.arraycopy(dns, 0, dnHeader, 0, dnHeader.length);
	
				List dsList = Arrays.asList(dnHeader);

				//entryMap은 Parent-Child 추출을 위해서 사용된다.
				entryMap.put(dsList, resource);

				//resourceMap은 실제로 응용의 자식이 되어야 할 리소스의 정보를 DN기반으로 저장하고 있다가 최종적인 응용의 바로 아래 리소스를 추출하여
				//트리가 유지되도록 한다.
				resourceMap.put(dsList, resource);

				//응용에 대한 Attribute가 1인 리소스만을 찾아 바로 아래 리소스로 응용에 등록한다.
				if(dsList.size() == 1) {
					// A key of exactly one code is a resource sitting directly under the
					// application, so it becomes a top-level child.
					application.addChild((BizResourceEntry)resourceMap.get(dsList), permission);
				}
			}

			//application.setChildren에서 Resource별로 등록정보를 가지고 있지만 실제 응용의 바로 아래이기 때문에 permission은 이미 resource에 가져온 것을
			//이용하면 된다.
			Map childrenMap = application.getChildren();

			if(childrenMap != null) {
				Iterator iterator = application.getChildren().keySet().iterator();

				while(iterator.hasNext()) {
					loadResource((BizResourceEntry)iterator.next(), entryMap, resourceMap, permission);
				}
			}
			
			return application;
		} else {
			// The memory path returns a per-user application copy built from the preloaded one.
			// The LDAP path instead returns the same object it was given, with its children filled
			// in.
			application = BizApplicationLoader.getApplication(application.getCode()).createUserApplication(permission);
		}
		
		return application;
	}

	private void loadApplication(LDAPConnection ld, BizApplication application, BizResourcePermission permission) {
		String base = "cn=" + application.getCode() + ",ou=applications,ou=pmi,ou=" + application.getCompanyCode() + "," + application.getHouseCode();
		// Only active (eamStatus=C) resources whose cn starts with RESC are loaded. Results are
		// sorted by cn, so the child insertion order follows cn order.
		String filter = "(&(objectclass=eamresc)(&(cn=RESC*)(eamStatus=C)))";
		String[] attributes = {"cn", "eamName", "eamOrder", "eamRescValue"};

		try {
			LDAPSearchResults ldapRs = ld.search(base, LDAPConnection.SCOPE_SUB, filter, attributes, false);
			ldapRs.sort(new LDAPCompareAttrNames("cn"));

			Map entryMap = new HashMap();		//DN 기반 Parent-Child 추출용 엔트리
			Map resourceMap = new HashMap();		//LDAP에서 가져온 리소스 중 DN에 엔트리 코드를 제외한 응용을 제외한 리소스 CN을 추가하여 저장

			LDAPEntry entry = null;
			String[] dns = null;		//DN분할 결과
			String[] dnHeader = null;	//DN에서 본체에서 분할된 결과만을 복사함

			while(ldapRs.hasMoreElements()) {
				entry = ldapRs.next();

				dns = LDAPDN.explodeDN(entry.getDN(), true);

				//entryMap은 응용 이름을 제외한다.
				//응용이 Tree로 되어 있으므로 응용 부분을 배제하고 리소스 트리 구성을 위한 리소스 코드의 배열만을 추출하기 위해 사용
				dnHeader = new String[dns.length - applicationDepth];
				System.arraycopy(dns, 0, dnHeader, 0, dnHeader.length);
	
				List dsList = Arrays.asList(dnHeader);

				//entryMap은 Parent-Child 추출을 위해서 사용된다.
				entryMap.put(dsList, entry);


				// cn and eamName must both be present, or this throws a NullPointerException.
				BizResource resource = new BizResource(application.getHouseCode(), application.getCompanyCode(), (String)entry.getAttribute("cn").getStringValues().nextElement(),
					(String)entry.getAttribute("eamName").getStringValues().nextElement());

				resource.setResourceValue(getAttributeValue(entry, "eamRescValue"));
				resource.setResourceOrder(getAttributeValue(entry, "eamOrder"));

				//resourceMap은 실제로 응용의 자식이 되어야 할 리소스의 정보를 DN기반으로 저장하고 있다가 최종적인 응용의 바로 아래 리소스를 추출하여
				//트리가 유지되도록 한다.
				resourceMap.put(dsList, resource);

				//응용에 대한 Attribute가 1인 리소스만을 찾아 바로 아래 리소스로 응용에 등록한다.
				if(dsList.size() == 1) {
					application.addChild((BizResourceEntry)resourceMap.get(dsList), permission);
				}
			}

			//application.setChildren에서 Resource별로 등록정보를 가지고 있지만 실제 응용의 바로 아래이기 때문에 permission은 이미 resource에 가져온 것을
			//이용하면 된다.
			Map childrenMap = application.getChildren();

			if(childrenMap != null) {
				Iterator iterator = application.getChildren().keySet().iterator();

				while(iterator.hasNext()) {
					loadResource((BizResourceEntry)iterator.next(), entryMap, resourceMap, permission);
				}
			}
		} catch (LDAPException le) {
			LOG.error(le);
			throw new RuntimeException(le);
		}
	}

	/**
	 * Links each resource to its children by walking DN keys. A key is [child, parent,
	 * grandparent, ...], so the entry at index i is parented by the key one step shorter from the
	 * front.
	 */
	private void loadResource(BizResourceEntry resource, Map entryMap, Map resourceMap, BizResourcePermission permission) {
		//entryMap에서 resource의 CODE값이 들어있는 DN을 모두 찾는다.
		Iterator iterator = entryMap.keySet().iterator();

		while(iterator.hasNext()) {
			List dsList = (List)iterator.next();
			
			//Child의 DN에 Parent가 존재해야 한다.
			if(dsList.contains(resource.getCode())) {
				//Child에 해당하는 List에서 Parent-Child를 찾기위해 뒤에서부터 이동
				for(int i = dsList.size() - 1; i > 0 ; i--) {
					if(resource.getCode().equals(dsList.get(i))) {
						//DN 구성시 아래서 조립되었으므로 역순으로 부터 상위 엔트리를 찾는다.
						//포함되었다면 Parent가 된 것이고(하위에서 상위로 이동) 그렇다면 내가 Child이다.
						BizResourceEntry child = (BizResourceEntry)resourceMap.get(dsList.subList(0, i + 1));

						//Child에서 이전까지 찾아야 하기 때문(아래서 위로 찾는다.)에 i + 1이 된다.(하위에서 상위로)
						//엔트리를 역순으로 찾기 때문에 Parent이다.
						BizResourceEntry parent = (BizResourceEntry)resourceMap.get(dsList.subList(1, i + 1));
						// The parent key must be in resourceMap, or this throws a
						// NullPointerException. An earlier remove of that key has the same effect.
						parent.addChild(child, permission);

						//DN에 기반하여 채웠으므로 Child는 더 이상 최상위의 Parent가 아니기 때문에 해당 Resource를 제거한다.
						//그 이유는..sub부터 이지만 중간 레벨의 자식이 부모를 찾게되면 더 이상 부모가 아니므로 포함하면 안된다.
						resourceMap.remove(dsList.subList(0, i));
					}
				}
			}
		}
	}

	//사용자가 속한 리소스 그룹에 대해 처리한다.
	private void addResourceOfResourceGroup(LDAPConnection ld, BizApplication application,	String resourceGroupCode, BizResourcePermission permission) {
		// resourceGroupCode is placed into the filter without escaping.
		String filter = "(&(objectclass=eamrgrp)(cn=" + resourceGroupCode + ")(eamStatus=C))";
		String base = "ou=resourcegroups,ou=pmi,ou=" + application.getCompanyCode() + "," + application.getHouseCode();
		String[] attributes = {"eamRescCode"};

		try {
			LDAPSearchResults ldRs = ld.search(base, LDAPConnection.SCOPE_ONE, filter, attributes, false);

			while(ldRs.hasMoreElements()) {
				LDAPEntry entry = ldRs.next();
				String[] attributeValues = getAttributeValues(entry, "eamRescCode");
				int limit = attributeValues.length;
				
				for(int i = 0; i < limit; i++) {
					// Skips resources the application already has, so overlapping groups do not
					// add duplicates.
					if(application.findResource(attributeValues[i]) == null) {
						if(readMemory) {
							addResource(application, attributeValues[i], permission);
						} else {
							addResource(ld, application, attributeValues[i], permission);
						}
					}
				}
			}
		} catch (LDAPException le) {
			LOG.error(le);
			throw new RuntimeException(le);
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}
	
	private void addResource(BizApplication application, String resourceCode, BizResourcePermission permission) {
		//미리 읽어둔 응용에서 resourceCode에 해당하는 리소스를 찾는다.(copyHierarchy를 하면 아래의 모든 레벨을 얻을 수 있다.)
		//copyHierarchy 값에 대한 복제를 받기 때문에 원본을 건드리면 안된다.
		BizResource resource = (BizResource)BizApplicationLoader.getApplication(application.getCode()).findResource(resourceCode);

		//응용이 가지고 있지 않은 리소스라면 해당 리소스의 바로 윗자식에 대한 체크를 해야 한다. 덩어리를 찾는다고 보면 된다.
		if(application.findResource(resource.getCode()) == null) {
			//resource의 계층을 복제 생성한다.(원본을 건드리면 안된다.)
			BizResource cloneResource = resource.copyHierarchy();
			cloneResource.setPermission(permission);

			//해당 resourceCode의 상위 리소스를 찾거나 없다면 추가한다.
			BizResource parentResource = findParentResource(application, cloneResource);

			// No ancestor already in the application, so the topmost copied ancestor is attached
			// as a new root. When the copy has no ancestor entry, the copy itself is added.
			if(parentResource == null) {
				BizResource topResource = (BizResource)cloneResource.getTopResourceEntry();

				if(topResource == null) {
					application.addChild(cloneResource, permission);
				} else {
					application.addChild(topResource, permission);
				}
			}
		}
	}

	//CN을 이용하여 가장 가까운 상위 엔트리를 찾아온다.
	private BizResource findParentResource(BizApplication application, BizResource resource) {
		BizResource topResource = null;

		BizResourceEntry parentResource = resource.getParent();
		
		//parentResource가 root(application)라는 것은 최상위까지 다 찾았으므로 할 일 없다.
		//parent가 응용이 아니라면 응용의 자식부터 해당 리소스가 존재하는지 찾아본다.
		if(parentResource != null && !(parentResource instanceof BizApplication)) {
			BizResource findResource = (BizResource)application.findResource(parentResource.getCode());

			if(findResource != null) {
				//응용에서 찾은 상위 리소스를 돌려준다.
				topResource = findResource;

				//찾은 상위 리소스에 해당 리소스를 추가한다.
				findResource.addChild(resource, resource.getPermission());
			} else {
				//parent가 응용이 아니라면 또한 parent가 null이 아니라면 제일 상위로 올라가며 응용의 자식이 있는지 찾아본다.
				topResource = findParentResource(application, (BizResource)parentResource);
			}
		}

		return topResource;
	}
	
	private void addResource(LDAPConnection ld, BizApplication application, String resourceCode, BizResourcePermission permission) {
		String filter = "(&(objectclass=eamresc)(cn=" + resourceCode + ")(eamStatus=C))";
		String base = "cn=" + application.getCode() + ",ou=applications,ou=pmi,ou=" + application.getCompanyCode() + "," + application.getHouseCode();
		String[] attributes = {"cn", "eamName", "eamOrder", "eamStatus", "eamRescValue"};

		try {
			LDAPSearchResults ldRs = ld.search(base, LDAPConnection.SCOPE_SUB, filter, attributes, false);

			if(ldRs.getCount() > 0) {
				LDAPEntry entry = ldRs.next();
				BizResource lastResource = createResource(application, entry);
				BizResource firstResource = lastResource;

				LOG.debug("RESOURCE DN : " + entry.getDN());

				String dn = entry.getDN();
				String[] dns = LDAPDN.explodeDN(entry.getDN(), true);

				/*
					tokens는 응용 엔트리 아래 부분 DN의 RDN 목록이다.
					첫 항목(자신)과 마지막 항목(응용 코드 앞의 조각)은 제외하고 중간의 상위 리소스만 처리한다.
				 */
				String[] tokens = dn.substring(0, dn.indexOf(application.getCode())).split(",");
				
				for(int i = 1, limit = (tokens.length - 1); i < limit; i++) {
					BizResource topResource = (BizResource)application.findResource(dns[i]);

					if(topResource == null) {
						// A missing ancestor is read by its DN suffix, found by the first textual
						// occurrence of that RDN string.
						LDAPEntry topEntry = ld.read(dn.substring(dn.indexOf(tokens[i])));
						topResource = createResource(application, topEntry);
					}

					//리소스의 위치를 파악하고(리소스에 대한 tree를 구성) 응용에 등록시킨다.
					topResource.addChild(firstResource, permission);
					firstResource = topResource;

					LOG.debug(dn.substring(dn.indexOf(tokens[i])));
				}

				application.addChild(firstResource, permission);
			}
		} catch (LDAPException le) {
			LOG.error(le);
			throw new RuntimeException(le);
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	private BizResource createResource(BizApplication application, LDAPEntry entry) {
		String resourceCode = getAttributeValue(entry, "cn");
		String resourceName = getAttributeValue(entry, "eamName");
		String resourceOrder = getAttributeValue(entry, "eamOrder");
		String resourceValue = getAttributeValue(entry, "eamRescValue");

		BizResource resource = new BizResource(application.getHouseCode(), application.getCompanyCode(), resourceCode, resourceName);
		resource.setResourceOrder(resourceOrder);
		resource.setResourceValue(resourceValue);

		return resource;
	}
	
	private String getAttributeValue(LDAPEntry entry, String attributeName) {
		String result = null;
		
		LDAPAttribute	attribute	= entry.getAttribute(attributeName);
		if(attribute != null) {
			// Only the first value of a multi-valued attribute is used. A missing attribute gives
			// null.
			result = attribute.getStringValueArray()[0];
		}
		
		return result;
	}
	
	private String[] getAttributeValues(LDAPEntry entry, String attributeName) {
		String[] result = null;
		
		LDAPAttribute	attribute	= entry.getAttribute(attributeName);
		if(attribute != null) {
			result = attribute.getStringValueArray();
		}
		
		return result;
	}
	
	
	public void doTest() throws Exception {
		String base = "ou=roles,ou=pmi,ou=서울특별시,o=Government of Korea,c=KR";
		String filter = "(&(objectclass=eamrole)(eamRlapCode=*RGRP*))";
		String[] attributes = {"cn"};
		LDAPConnection ld = getConnection();
		
		try {
			LDAPSearchResults ldRs = ld.search(base, LDAPConnection.SCOPE_ONE, filter, attributes, false);
			LOG.debug("RESULT COUNT : " + ldRs.getCount());

			while(ldRs.hasMoreElements()) {
				LDAPEntry entry = ldRs.next();
				displayEntry(entry);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void displayEntry(LDAPEntry entry) {
		LOG.debug(entry.toString());
	}

	/**
	 * Escapes the RFC 4515 special characters, e.g. "a*b" becomes "a\2ab". A null input returns
	 * null.
	 */
	private static String escapeFilterValue(String value) {
		if(value == null) return null;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeDnValue(String value) {
		if(value == null) return null;
		StringBuffer sb = new StringBuffer();
		int len = value.length();
		for(int i = 0; i < len; i++) {
			char c = value.charAt(i);
			// Escapes RFC 4514 specials, a leading space or '#', and a trailing space. For
			// example, "a,b" becomes "a\,b".
			if(",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && (c == ' ' || c == '#')) || (i == len - 1 && c == ' ')) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("soltato.home.path", "F:/eclipse/MagicSSO_3.5/mas_v35-out");
		SSOConfig.getInstance().loadConfigure("F:/eclipse/MagicSSO_3.5/mas_v35-out/cfg/dsserver.properties");
		
		BizEamCertSupport test = new BizEamCertSupport();
		System.out.println(test.getAccessibleApplicationInfo("DEMO", "test", "APPL000005"));
	}
}
