/*
 * Supports login. It reads a user entry by id or by DN, optionally merges the user's policy entry
 * into it, counts wrong passwords and records a successful access. All reads and writes go through
 * the base DAO's named queries, with a map holding siteName and the key values.
 * increasePasswordMismatch relies on getUserMap with usePolicy true, because it reads
 * PASS_MISMATCH_ALLOW from the merged map.
 */
package com.biz.app.common.repository.dao.ldap;

import com.biz.app.common.repository.dao.BizLoginDao;
import com.biz.app.common.util.BizDateUtil;
import com.biz.app.eam.domain.BizUser;

import java.util.HashMap;
import java.util.Map;

public class BizLoginDaoImpl extends BizLdapBaseDaoImpl
        implements BizLoginDao {

    public BizUser getUser(String siteName, String userId, boolean usePolicy) {
        return null;
    }

    public Map getUserMap(String siteName, String userId, boolean usePolicy) {
        Map userMap = null;

        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("userId", userId);

        userMap = (Map) super.selectOneData("login.getUser", parameterMap);

        // 사용자가 존재하고 policy code 조회를 원하는 경우
        if (userMap.size() > 1 && usePolicy) {
            // A user map with one entry or fewer skips the policy step. Otherwise USER_POLICY_CODE
            // selects the policy, and putAll lets policy values replace user values under the same
            // key.
            parameterMap.put("policyCode", userMap.get("USER_POLICY_CODE"));
            userMap.putAll((Map) super.selectOneData("login.getPolicy", parameterMap));
        }

        return userMap;
    }

    public Map getUserMapByCertification(String siteName, String dn, boolean usePolicy) {
        Map userMap = null;

        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("dn", dn);

        // Same flow as getUserMap, keyed by the entry's dn instead of userId.
        userMap = (Map) super.selectOneData("login.getUserByDn", parameterMap);

        // 사용자가 존재하고 policy code 조회를 원하는 경우
        if (userMap.size() > 1 && usePolicy) {
            parameterMap.put("policyCode", userMap.get("USER_POLICY_CODE"));
            userMap.putAll((Map) super.selectOneData("login.getPolicy", parameterMap));
        }

        return userMap;
    }

    public Map getSiteDefaultPolicyCode(String siteName) {
        return (Map) super.selectOneData("login.getSiteDefaultPolicyCode", siteName);
    }

    public Map getPolicy(String siteName, String policyCode) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("policyCode", policyCode);

        return (Map) super.selectOneData("login.getPolicy", parameterMap);
    }

    public void increasePasswordMismatch(String siteName, String userId) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("userId", userId);
        Map userMap = this.getUserMap(siteName, userId, true);

        // Both counters are strings that are parsed here. A missing or non-numeric value raises
        // NumberFormatException before anything is written.
        int passwordMismatchCount = Integer.parseInt((String) userMap.get("PASSWORD_MISMATCH_COUNT"));

        // Only the attempt that makes the count exactly equal the limit sets status D and resets
        // the count. With count 4 and limit 5 the user gets D and 0; with count 2 the stored count
        // becomes 3.
        if (passwordMismatchCount + 1 == Integer.parseInt((String) userMap.get("PASS_MISMATCH_ALLOW"))) {
            parameterMap.put("userStatus", "D");
            parameterMap.put("passwordMismatchCount", "0");
        } else {
            parameterMap.put("passwordMismatchCount", String.valueOf(passwordMismatchCount + 1));
        }

        super.modifyData("login.increasePasswordMismatch", parameterMap);
    }

    public void modifyUserAccessInfo(String siteName, String userId, String userIp) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("userId", userId);
        parameterMap.put("userIp", userIp);
        // A successful access resets the mismatch counter to 0 and records the IP and the current
        // time.
        parameterMap.put("passwordMismatchCount", "0");
        parameterMap.put("lastLoginTime", BizDateUtil.getCurrentDate());

        super.modifyData("login.modifyUserAccessInfo", parameterMap);
    }

    public void modifyUserAccessInfo(String siteName, String userId, String userIp, Map userMap) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("userId", userId);
        parameterMap.put("userIp", userIp);
        parameterMap.put("passwordMismatchCount", "0");
        parameterMap.put("lastLoginTime", BizDateUtil.getCurrentDate());
        // Same update as the three-argument form, with the user's DUMMY_3 value also sent as
        // dummy3.
        parameterMap.put("dummy3", userMap.get("DUMMY_3"));

        super.modifyData("login.modifyUserAccessInfo", parameterMap);
    }
}
