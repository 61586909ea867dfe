/*
 * Declares the lookups and updates a login flow needs. These are the site default policy code and
 * policy details, a user as BizUser or raw Map (found by user id or certificate id), and writes
 * for failed password counts and access information. Every call is scoped by an application class
 * id.
 */
package com.biz.app.common.repository.dao;

import com.biz.app.eam.domain.BizUser;

import java.util.Map;

/**
 *<pre>
 * Data access interface about login
 *</pre>
 */
public interface BizLoginDao {
    /**
     * get default policy code for site configuration
     *
     *@param appClassId application class id
     *@return Map
     */
    public Map getSiteDefaultPolicyCode(String appClassId);

    /**
     * get policy
     *
     *@param appClassId application class id
     *@param policyCode policy code
     *@return Map
     */
    public Map getPolicy(String appClassId, String policyCode);

    /**
     * get user information
     *
     *@param appClassId application class id
     *@param userId user id
     *@param descriptionFlag description flag
     *@return BizUser user object
     */
    public BizUser getUser(String appClassId, String userId, boolean descriptionFlag);

    /**
     * Same lookup as getUser, but the user comes back as a Map instead of a BizUser.
     */
    public Map getUserMap(String appClassId, String userId, boolean descriptionFlag);

    /**
     * update the number of time that password as wrong
     *
     *@param appClassId application class id
     *@param userId user id
     */
    public void increasePasswordMismatch(String appClassId, String userId);

    /**
     * update user access information
     *
     *@param appClassId application class id
     *@param userId user id
     */
    public void modifyUserAccessInfo(String appClassId, String userId, String userIp);
    /**
     * Overload that also carries a Map of extra values to write along with the access information.
     */
    public void modifyUserAccessInfo(String appClassId, String userId, String userIp, Map updateInfo);

    /**
     * Finds the user by certificate id instead of user id.
     */
    public Map getUserMapByCertification(String appClassId, String certId, boolean descriptionFlag);
}
