/*
 * Holds a named user group within a house and company, optionally nested under one parent group.
 * There is no child list, so the hierarchy can only be walked upward through the parent link.
 */
package com.biz.app.eam.domain;

public class BizUserGroup extends BizBaseDomain {

	private String userGroupCode;

	private String userGroupName;

	/**
	 * Null when the four-argument constructor is used, marking a top-level group until
	 * setParentUserGroup is called.
	 */
	private BizUserGroup parentUserGroup;

	public BizUserGroup(String houseCode, String companyCode, String userGroupCode, String userGroupName) {
		super(houseCode, companyCode);
		this.userGroupCode = userGroupCode;
		this.userGroupName = userGroupName;
	}

	public BizUserGroup(String houseCode, String companyCode, String userGroupCode, String userGroupName, BizUserGroup parentUserGroup) {
		this(houseCode, companyCode, userGroupCode, userGroupName);
		this.parentUserGroup = parentUserGroup;
	}

	public String getUserGroupCode() {
		return this.userGroupCode;
	}

	public void setUserGroupCode(String userGroupCode) {
		this.userGroupCode = userGroupCode;
	}

	public String getUserGroupName() {
		return this.userGroupName;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}

	public BizUserGroup getParentUserGroup() {
		return this.parentUserGroup;
	}

	public void setParentUserGroup(BizUserGroup parentUserGroup) {
		this.parentUserGroup = parentUserGroup;
	}

	@Override
	public String toString() {
		// Gives "[code, name]"; a null code or name appears as the text null.
		StringBuffer info = new StringBuffer("[").append(this.userGroupCode).append(", ").append(this.userGroupName).append("]");
		return info.toString();
	}

}
