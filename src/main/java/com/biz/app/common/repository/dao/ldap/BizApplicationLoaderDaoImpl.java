/*
 * Reads application, resource, user-group and role entries from LDAP for one site, using named
 * queries. Simple lookups go through the inherited selectData and selectOneData. When a connection
 * was injected with setLdapConnection, they use the overload that takes it. Role and
 * accessible-application searches instead build an LDAP filter string here, set it on a select
 * query fetched by id, and run it through the base class's query executor. Every value placed into
 * a built filter first passes through escapeFilterValue.
 */
package com.biz.app.common.repository.dao.ldap;

import com.biz.app.common.repository.dao.BizApplicationLoaderDao;
import com.biz.app.common.repository.ldap.BizLdapQueryMapManager;
import com.biz.app.common.repository.ldap.BizLdapSelect;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.support.util.BizZenritixSupportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.ldap.LDAPConnection;

public class BizApplicationLoaderDaoImpl extends BizLdapBaseDaoImpl
        implements BizApplicationLoaderDao {

    /**
     * Optional connection set by setLdapConnection. While it is null, the lookups fall back to the
     * base-class overloads that take no connection. The filter-built searches always pass it to
     * the executor as it is, null included.
     */
    private LDAPConnection ld;

    public void setLdapConnection(LDAPConnection ld) {
        this.ld = ld;
    }

    /**
     * siteName itself is the query parameter here, not a map holding it.
     */
    public List getAllApplication(String siteName) {
        List applicationList = null;
        if (this.ld == null)
            applicationList = super.selectData("eam.getAllApplication", siteName);
        else {
            applicationList = super.selectData("eam.getAllApplication", siteName, this.ld);
        }

        return applicationList;
    }

    public BizApplication getApplication(String siteName, String applicationCode) {
        return null;
    }

    public List getResourceOfApplication(String siteName, String applicationCode) {
        return null;
    }

    /**
     * The whole BizApplication object is the parameter that eam.getResourceOfApplication receives.
     */
    public List getResourceOfApplication(BizApplication application) {
        List resourceList = null;
        if (this.ld == null)
            resourceList = super.selectData("eam.getResourceOfApplication", application);
        else {
            resourceList = super.selectData("eam.getResourceOfApplication", application, this.ld);
        }

        return resourceList;
    }

    /**
     * The site name is sent under the key companyCode, not siteName. The result is null when no
     * entry comes back or the entry map is empty.
     */
    public List getUserGroup(String siteName, String userId) {
        List userGroupList = null;
        Map userGroupMap = null;
        Map parameterMap = new HashMap();
        parameterMap.put("userId", userId);
        parameterMap.put("companyCode", siteName);
        if (this.ld == null) {
            userGroupMap =
                    ((Map) super.selectOneData("eam.getUserGroup", parameterMap));
        } else {
            userGroupMap =
                    ((Map) super.selectOneData("eam.getUserGroup", parameterMap,
                            this.ld));
        }

        // A single-valued attribute arrives as a String and is wrapped, so "G1" becomes ["G1"].
        // Any other value is cast to List, so a multi-valued result is returned as it is and a
        // missing key gives null.
        if ((userGroupMap != null) && (userGroupMap.size() > 0)) {
            Object userGroupCode = userGroupMap.get("userGroupCode");
            if (userGroupCode instanceof String) {
                userGroupList = new ArrayList();
                userGroupList.add(userGroupCode);
            } else {
                userGroupList = (List) userGroupCode;
            }
        }

        return userGroupList;
    }

    /**
     * Uses the three-argument filter builder. Any failure is logged and rethrown as an unchecked
     * exception with the original as its cause.
     */
    public List getUserRoleInGroup(String siteName, String userId, List userGroupList) {
        List userRoleList = null;
        try {
            String filter = makeFilterForRoleSearch(siteName, userId, userGroupList);
            BizLdapSelect selectQuery =
                    BizLdapQueryMapManager.getLdapSelectQuery("eam.getUserRoleInGroup");
            selectQuery.setFilter(filter);
            userRoleList =
                    super.getLdapQueryExecutor().queryForList(selectQuery, siteName, this.ld);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }

        return userRoleList;
    }

    /**
     * Same query id as getUserRoleInGroup, but the four-argument filter adds a term for roles
     * assigned to deptCode.
     */
    public List getAllRoleOfUser(String siteName, String userId, String deptCode, List userGroupList) {
        List userRoleList = null;
        try {
            String filter = makeFilterForRoleSearch(siteName, userId, deptCode, userGroupList);
            BizLdapSelect selectQuery =
                    BizLdapQueryMapManager.getLdapSelectQuery("eam.getUserRoleInGroup");
            selectQuery.setFilter(filter);
            userRoleList =
                    super.getLdapQueryExecutor().queryForList(selectQuery, siteName, this.ld);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }

        return userRoleList;
    }

    /**
     * The cn values to match come from applicationCodeList. A null or empty list changes the
     * filter shape, as shown in the builder below.
     */
    public List getAccessibleApplicationInfoOfUser(String siteName, List applicationCodeList) {
        List applicationInfoList = null;
        try {
            String filter = makeFilterForApplicationSearch(applicationCodeList);
            BizLdapSelect selectQuery =
                    BizLdapQueryMapManager.getLdapSelectQuery("eam.getApplicationInfo");
            selectQuery.setFilter(filter);
            applicationInfoList =
                    super.getLdapQueryExecutor().queryForList(selectQuery, siteName, this.ld);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }

        return applicationInfoList;
    }

    /**
     * For ["A1","B2"] the result is (&(objectclass=eamAppl)(|(cn=A1)(cn=B2))). The final "))"
     * closes the OR and then the AND.
     */
    private String makeFilterForApplicationSearch(List applicationCodeList) throws Exception {
        StringBuffer filter = new StringBuffer("(&(objectclass=eamAppl)");
        if ((applicationCodeList != null) && (applicationCodeList.size() > 0)) {
            filter.append("(|");
            int limit = applicationCodeList.size();
            for (int i = 0; i < limit; ++i) {
                filter.append("(cn=").append(escapeFilterValue(applicationCodeList.get(i))).append(")");
            }
            filter.append("))");
        } else {
            // With no codes, this term and the AND's closing parenthesis go on together, giving
            // (&(objectclass=eamAppl)(aa=aa)).
            filter.append("(aa=aa))");
        }

        return filter.toString();
    }

    /**
     * Each eamRlurCode is site^@^key^@^kind, with kind G for a group, C for the site, U for the
     * user and D for a department. For site S1, groups [G1] and dept D10 the filter is
     * (&(objectclass=eamRole)(|(eamRlurCode=S1^@^G1^@^G)(eamRlurCode=S1^@^C)(eamRlurCode=S1^@^<converted
     * id>^@^U)(eamRlurCode=S1^@^D10^@^D))).
     */
    private String makeFilterForRoleSearch(String siteName, String userId, String deptCode, List userGroupList) throws Exception {
        StringBuffer filter = new StringBuffer("(&(objectclass=eamRole)(|");
        if ((userGroupList != null) && (userGroupList.size() > 0)) {
            int limit = userGroupList.size();
            for (int i = 0; i < limit; ++i) {
                filter.append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                        .append(escapeFilterValue(userGroupList.get(i))).append("^@^G)");
            }

            // The user key is the convertData result for PROCESSING_ENCRYPT and "id", escaped
            // after conversion. A U-kind code therefore matches only when it is stored in that
            // converted form, not as the raw userId.
            filter.append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^C)")
                    .append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                    .append(escapeFilterValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId)))
                    .append("^@^U)")
                    .append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                    .append(escapeFilterValue(deptCode)).append("^@^D)").append("))");
        } else {
            // Without groups, only the C, U and D terms sit inside the OR. The trailing "))" still
            // closes both the OR opened in the initial buffer and the AND.
            filter.append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^C)")
                    .append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                    .append(escapeFilterValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId)))
                    .append("^@^U)")
                    .append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                    .append(escapeFilterValue(deptCode)).append("^@^D)").append("))");
        }

        return filter.toString();
    }

    /**
     * Same layout as the four-argument builder but without the D term: group terms, then the C and
     * U terms, all inside one OR.
     */
    private String makeFilterForRoleSearch(String siteName, String userId, List userGroupList) throws Exception {
        StringBuffer filter = new StringBuffer("(&(objectclass=eamRole)(|");
        if ((userGroupList != null) && (userGroupList.size() > 0)) {
            int limit = userGroupList.size();
            for (int i = 0; i < limit; ++i) {
                filter.append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                        .append(escapeFilterValue(userGroupList.get(i))).append("^@^G)");
            }

            filter.append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^C)")
                    .append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                    .append(escapeFilterValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId)))
                    .append("^@^U)").append("))");
        } else {
            filter.append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^C)")
                    .append("(eamRlurCode=").append(escapeFilterValue(siteName)).append("^@^")
                    .append(escapeFilterValue(BizZenritixSupportUtil.convertData(BizZenritixSupportUtil.PROCESSING_ENCRYPT, "id", userId)))
                    .append("^@^U)").append("))");
        }

        return filter.toString();
    }

    // LDAP 필터 값의 특수문자를 이스케이프한다 (RFC 4515)
    private static String escapeFilterValue(Object value) {
        // String.valueOf makes text of any object, so a null value becomes the four letters null
        // and a list element is rendered through its toString.
        String text = String.valueOf(value);
        StringBuffer escaped = new StringBuffer(text.length());
        // Each listed character becomes a backslash plus two hex digits, so a*(b) turns into
        // a\2a\28b\29. All other characters, the ^@^ separators included, are copied unchanged.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
