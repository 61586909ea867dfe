/*
 * Declares the management operations on users, departments and the links between them (members,
 * roles, admin policies and managers), each scoped by an application class id. Records go in and
 * come out as untyped Maps, so the keys an implementation expects are agreed with that
 * implementation, not fixed by this interface. Create methods return nothing, while modify and
 * remove methods return a boolean.
 */
package com.biz.app.common.repository.dao;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Data access interface for EAM
 * </pre>
 */
public interface BizEamManagerDao {
    public Map getUser(String appClassId, String userId);
    public void createUser(String appClassId, Map user);
    public boolean modifyUser(String appClassId, Map user);
    public boolean removeUser(String appClassId, Map user);

    public Map getDept(String appClassId, String deptCode);
    public List getSubDept(String appClassId, String parentDeptCode);
    public List getSubOneDept(String appClassId, String parentDeptDn);
    /**
     * Count counterpart of getSubOneDept for the same parent department DN.
     */
    public int getSubOneDeptCount(String appClassId, String parentDeptDn);
    public void createDept(String appClassId, Map dept);
    public boolean modifyDept(String appClassId, Map dept);
    public boolean removeDept(String appClassId, Map dept);

    public List getDeptMembers(String appClassId, String deptCode);
    public boolean addDeptMember(String appClassId, Map member);
    public boolean removeDeptMember(String appClassId, Map member);

    public List getRolesOfDept(String appClassId, String deptCode);
    public boolean removeDeptInRole(String appClassId, Map deptRole);

    public List getAdminPolicyOfDept(String appClassId, String deptCode);
    /**
     * Takes a department code rather than a Map, unlike the other removals here.
     */
    public boolean removeAdminPolicy(String appClassId, String deptCode);

    public boolean modifyDeptManager(String appClassId, Map deptManager);
    public boolean removeDeptManager(String appClassId, Map deptManager);
}
