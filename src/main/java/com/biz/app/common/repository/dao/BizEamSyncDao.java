/*
 * Declares write-only sync operations for users, departments and positions, each taking a Map
 * record and returning nothing.
 */
package com.biz.app.common.repository.dao;

import java.util.Map;

/**
 * <pre>
 * Data access interface for EAM Sync
 * </pre>
 */
public interface BizEamSyncDao {
    public void createUser(Map user);
    public void modifyUser(Map user);
    /**
     * Takes a String array rather than a Map, unlike every other removal here.
     */
    public void removeUser(String[] user);
    
    public void createDept(Map dept);
    public void modifyDept(Map dept);
    public void removeDept(Map dept);
    
    public void createPosition(Map position);
    public void modifyPosition(Map position);
    public void removePosition(Map position);
}
