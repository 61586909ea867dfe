/*
 * Declares read-only lookups of application data, each scoped by an application class id. It
 * covers applications, the resources of an application (given either by ids or by a
 * BizApplication), a user's groups, and the roles and accessible applications reached through a
 * group list. Role and application queries take a group list such as the String list that
 * getUserGroup returns.
 */
package com.biz.app.common.repository.dao;

import com.biz.app.eam.domain.BizApplication;

import java.util.List;

/**
 *<pre>
 * Data access interface about application data
 *</pre>
 */
public interface BizApplicationLoaderDao {
    /**
     * get all application list
     *
     *@param appClassId application class id
     *@return BizApplication list
     */
    public List getAllApplication(String appClassId);

    /**
     * get application
     *
     *@param appClassId application class id
     *@param appId application id
     *@return BizApplication application data
     */
    public BizApplication getApplication(String appClassId, String appId);

    /**
     * get resource of application
     *
     *@param appClassId application class id
     *@param appId application id
     *@return BizResource list
     */
    public List getResourceOfApplication(String appClassId, String appId);

    /**
     * get resource of application
     *
     *@param application BizApplication
     *@return BizResource list
     */
    public List getResourceOfApplication(BizApplication application);

    /**
     * get user group
     *
     *@param appClassId application class id
     *@param userId user id
     *@return String list
     */
    public List getUserGroup(String appClassId, String userId);

    /**
     * get user role
     *
     *@param appClassId application class id
     *@param userId user id
     *@param groupList group list
     *@return BizRoleInGroup list
     */
    public List getUserRoleInGroup(String appClassId, String userId, List groupList);
    /**
     * Like getUserRoleInGroup, but also narrowed by a status value; this signature does not fix
     * the element type of the returned list.
     */
    public List getAllRoleOfUser(String appClassId, String userId, String status, List groupList);
    /**
     * Takes no user id, so the result depends only on the given groups.
     */
    public List getAccessibleApplicationInfoOfUser(String appClassId, List groupList);
}
