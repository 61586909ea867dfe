/*
 * Maintains user, department, role and admin-policy entries in LDAP for a site through the
 * inherited selectData, selectOneData, addData, modifyData and removeData helpers. Most methods
 * add siteName to a parameter map, often the caller's own map, which therefore comes back altered.
 * The boolean results are true whenever no exception escapes. Manager changes span several writes:
 * the user's dept code, the manager field of the target department, and clearing that field on the
 * department the person managed before. Each cleared department is stamped with EAM and the
 * current date and time.
 */
package com.biz.app.common.repository.dao.ldap;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.repository.dao.BizEamManagerDao;
import com.biz.app.common.util.BizDateUtil;
import com.biz.app.common.util.repository.ldap.BizLdapUtil;
import com.biz.app.support.eam.ldap.BizEamManagerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.ldap.LDAPConnection;

public class BizEamManagerDaoImpl extends BizLdapBaseDaoImpl implements BizEamManagerDao {

    // 부서 DN의 깊이 (루트 DN 구성요소 수 + 2)
    private static final int DEPT_DEPTH = 2 + BizConfiguration.getInstance().getString("query-map.ldap.root-dn").split(",").length;

    private LDAPConnection ld;

    public void setLdapConnection(LDAPConnection ld) {
        this.ld = ld;
    }

    public Map getUser(String siteName, String userId) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("userId", userId);

        return (Map) selectOneData("eam-user.getUser", parameterMap);
    }

    /**
     * siteName is written into the caller's userMap, so the map passed in carries siteName
     * afterwards. The same holds for the other methods that take a map.
     */
    public void createUser(String siteName, Map userMap) {
        userMap.put("siteName", siteName);

        addData("eam-user.addUser", userMap);
    }

    public boolean modifyUser(String siteName, Map userMap) {
        userMap.put("siteName", siteName);

        modifyData("eam-user.modifyUser", userMap);
        return true;
    }

    public boolean removeUser(String siteName, Map userMap) {
        userMap.put("siteName", siteName);

        removeData("eam-user.removeUser", userMap);

        return true;
    }

    public Map getDept(String siteName, String deptCode) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("deptCode", deptCode);

        return (Map) selectOneData("eam-dept.getDept", parameterMap);
    }

    public List getSubOneDept(String siteName, String parentDeptDn) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("deptDn", parentDeptDn);

        return selectData("eam-dept.getSubOneDept", parameterMap);
    }

    /**
     * Counts by fetching the full one-level list and taking its size, so it runs the same query as
     * getSubOneDept.
     */
    public int getSubOneDeptCount(String siteName, String parentDeptDn) {
        return getSubOneDept(siteName, parentDeptDn).size();
    }

    /**
     * The department is looked up first. Its own result map, extended with deptDn (derived from
     * its dn using DEPT_DEPTH) and siteName, becomes the parameter of the sub-department query.
     */
    public List getSubDept(String siteName, String deptCode) {
        Map resultMap = getDept(siteName, deptCode);
        resultMap.put("deptDn", BizLdapUtil.getHeaderDn((String) resultMap.get("dn"), DEPT_DEPTH));
        resultMap.put("siteName", siteName);

        return selectData("eam-dept.getSubDept", resultMap);
    }

    public void createDept(String siteName, Map deptMap) {
        deptMap.put("siteName", siteName);
        addData("eam-dept.addDept", deptMap);
    }


    public boolean modifyDept(String siteName, Map deptMap) {
        deptMap.put("siteName", siteName);
        modifyData("eam-dept.modifyDept", deptMap);
        return true;
    }

    public boolean removeDept(String siteName, Map deptMap) {
        // deptDn comes from the map's dn key, so the caller's map is expected to carry the entry's
        // dn. It is set before removeData because the remove query receives this same map.
        deptMap.put("deptDn", BizLdapUtil.getHeaderDn((String) deptMap.get("dn"), DEPT_DEPTH));
        deptMap.put("siteName", siteName);
        removeData("eam-dept.removeDept", deptMap);

        return true;
    }

    public List getDeptMembers(String siteName, String deptCode) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("deptCode", deptCode);

        return selectData("eam-user.getDeptMembers", parameterMap);
    }

    public boolean addDeptMember(String siteName, Map memberMap) {
        memberMap.put("siteName", siteName);
        // The dept code is rewritten first. The manager lookup then uses the same memberMap, and
        // the department it finds gets its deptDn from BizEamManagerSupport.deptDepth rather than
        // DEPT_DEPTH.
        this.modifyData("eam-user.modifyDeptCode", memberMap);
        // 사용자의 부서코드가 변경되는 경우 해당 사용자가 해당 부서의 부서장이었다면 부서에서 부서장 부분을 삭제한다.
        Map resultMap = (Map) this.selectOneData("eam-dept.getDeptOfManager", memberMap);
        if (resultMap != null && resultMap.size() > 0) {
            resultMap.put("siteName", siteName);
            resultMap.put("deptDn", BizLdapUtil.getHeaderDn((String) resultMap.get("dn"), BizEamManagerSupport.deptDepth));
            // An empty string marks a department as having no manager. modifyDeptManager checks
            // for the same convention.
            resultMap.put("managerId", "");
            resultMap.put("sidoChangeUserId", "EAM");
            resultMap.put("sidoChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
            resultMap.put("sidoChangeTime", BizDateUtil.getCurrentDate("HHmmss"));
            this.modifyData("eam-dept.modifyDeptManager", resultMap);
        }

        return true;
    }

    public boolean removeDeptMember(String siteName, Map parameterMap) {
        parameterMap.put("siteName", siteName);
        this.modifyData("eam-user.removeDeptCode", parameterMap);

        return true;
    }

    public List getRolesOfDept(String siteName, String deptCode) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        // The code takes the site^@^dept^@^D form that the role filters in the application loader
        // search for: site S1 and dept D10 give S1^@^D10^@^D.
        parameterMap.put("eamRlurCode", new StringBuilder(String.valueOf(siteName)).append("^@^").append(deptCode).append("^@^D").toString());
        return selectData("eam-role.getRolesOfDept", parameterMap);
    }

    public boolean removeDeptInRole(String siteName, Map parameterMap) {
        parameterMap.put("siteName", siteName);
        modifyData("eam-role.removeDeptInRole", parameterMap);

        return true;
    }

    public List getAdminPolicyOfDept(String siteName, String deptCode) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("deptCode", deptCode);

        return selectData("eam-policy.getAdminPolicyOfDept", parameterMap);
    }

    public boolean removeAdminPolicy(String siteName, String adminPolicyCode) {
        Map parameterMap = new HashMap();
        parameterMap.put("siteName", siteName);
        parameterMap.put("adminPolicyCode", adminPolicyCode);
        removeData("eam-policy.removeAdminPolicy", parameterMap);
        return true;
    }

    /**
     * Reads the current department with the caller's map, then branches on the requested
     * managerId. A non-empty request changes nothing if the department already has a manager. A
     * non-empty request for a department without one clears the person's previous department, sets
     * them as manager here and moves their dept code here. An empty request writes the cleared
     * manager and, if one existed, strips that person's department fields.
     */
    public boolean modifyDeptManager(String siteName, Map parameterMap) {

        // 기존의 부서장을 구한다.
        parameterMap.put("siteName", siteName);

        Map resultMap = (Map) this.selectOneData("eam-dept.getDept", parameterMap);

        if (parameterMap.get("managerId") != null && !"".equals(parameterMap.get("managerId"))) {
            if (resultMap.get("managerId") != null && !"".equals(resultMap.get("managerId"))) {
                // do nothing
            } else {
                // memberId is set to the new manager's id before the previous-department lookup
                // and the dept-code update, both of which receive this map.
                parameterMap.put("memberId", parameterMap.get("managerId"));
                // 새 부서장이 기존에 부서장으로 있던 부서를 구함

                resultMap = (Map) this.selectOneData("eam-dept.getDeptOfManager", parameterMap);

                // 기존의 부서에서 관리자 컬럼을 초기화
                if (resultMap != null && resultMap.size() > 0) {
                    resultMap.put("siteName", siteName);
                    resultMap.put("deptDn", BizLdapUtil.getHeaderDn((String) resultMap.get("dn"), BizEamManagerSupport.deptDepth));
                    resultMap.put("managerId", "");
                    // 변경자와 현재 일시를 기록함
                    resultMap.put("sidoChangeUserId", "EAM");
                    resultMap.put("sidoChangeDate", BizDateUtil.getCurrentDate("yyyyMMdd"));
                    resultMap.put("sidoChangeTime", BizDateUtil.getCurrentDate("HHmmss"));
                    this.modifyData("eam-dept.modifyDeptManager", resultMap);
                }

                // 부서에서 부서장 변경
                this.modifyData("eam-dept.modifyDeptManager", parameterMap);
                // 사용자의 부서코드 변경
                parameterMap.put("memberId", parameterMap.get("managerId"));
                this.modifyData("eam-user.modifyDeptCode", parameterMap);
            }
        } else {
            // This update runs before deptCode, deptName and parentDeptCode are blanked below.
            // Both calls share parameterMap, so blanking first would send empty values to the
            // department update as well.
            this.modifyData("eam-dept.modifyDeptManager", parameterMap);
            if (resultMap.get("managerId") != null && !"".equals(resultMap.get("managerId"))) {
                // The former manager read from resultMap becomes memberId, so removeDeptMember
                // clears that person's department fields rather than the caller's.
                parameterMap.put("memberId", resultMap.get("managerId"));
                parameterMap.put("deptCode", "");
                parameterMap.put("deptName", "");
                parameterMap.put("parentDeptCode", "");
                removeDeptMember(siteName, parameterMap);
            }
        }

        return true;
    }

    public boolean removeDeptManager(String siteName, Map parameterMap) {
        // 기존의 부서장을 구함
        parameterMap.put("siteName", siteName);

        Map deptMap = (Map) this.selectOneData("eam-dept.getDept", parameterMap);

        // 자신이 맞는 경우에만 삭제... 틀린경우에는 현재의 입력된 값으로 관리자가 변경된 경우임
        if (deptMap != null && deptMap.size() > 0 && parameterMap.get("userId").equals(deptMap.get("managerId"))) {
            // 부서에서 부서장 변경함
            parameterMap.put("deptDn", BizLdapUtil.getHeaderDn((String) deptMap.get("dn"), DEPT_DEPTH));
            // deptDn is computed from the stored dn using DEPT_DEPTH, and managerId is set to
            // empty; the update receives both. true is returned whether or not this update ran.
            parameterMap.put("managerId", "");
            this.modifyData("eam-dept.modifyDeptManager", parameterMap);
        }
        return true;
    }
}
