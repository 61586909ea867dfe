/*
 * Describes a role within a house and company by code and name, optionally tied to a resource,
 * with its rights kept as a raw int bit set. The flag values match BizResourcePermission's, but no
 * instance is cached or checked here, so any int can be stored. Each is-method tests its bit on
 * that int.
 */
package com.biz.app.eam.domain;

public class BizRole extends BizBaseDomain {

	public static final int AUTHORITY_ALL = 0x000F;

	public static final int AUTHORITY_CREATE = 0x0008;

	public static final int AUTHORITY_UPDATE = 0x0004;

	public static final int AUTHORITY_DELETE = 0x0002;

	public static final int AUTHORITY_RETRIEVE = 0x0001;

	private String roleCode;

	private String roleName;

	/**
	 * Null unless given by a constructor or a setter.
	 */
	private BizResource resource;

	/**
	 * Starts as all rights; the int constructor and setAccessibleAuthority store their argument as
	 * is.
	 */
	private int accessibleAuthority = BizRole.AUTHORITY_ALL;

	public BizRole(String houseCode, String companyCode, String roleCode, String roleName) {
		super(houseCode, companyCode);
		this.roleCode = roleCode;
		this.roleName = roleName;
	}

	public BizRole(String houseCode, String companyCode, String roleCode, String roleName, BizResource resource) {
		this(houseCode, companyCode, roleCode, roleName);
		this.resource = resource;
	}

	/**
	 * Example: passing 0x0009 gives a role that can create and retrieve but not update or delete.
	 */
	public BizRole(String houseCode, String companyCode, String roleCode, String roleName, int accessibleAuthority) {
		this(houseCode, companyCode, roleCode, roleName);
		this.accessibleAuthority = accessibleAuthority;
	}
	
	public String getRoleCode() {
		return this.roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return this.roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public BizResource getResource() {
		return this.resource;
	}

	public void setResource(BizResource resource) {
		this.resource = resource;
	}

	/**
	 * Builds a new BizResource from this role's house and company codes and the given code,
	 * passing null as the last argument.
	 */
	public void setResource(String resourceCode) {
		this.resource = new BizResource(this.getHouseCode(), this.getCompanyCode(), resourceCode, null);
	}

	public int getAccessibleAuthority() {
		return this.accessibleAuthority;
	}

	public void setAccessibleAuthority(int accessibleAuthority) {
		this.accessibleAuthority = accessibleAuthority;
	}

	/**
	 * Example: with 0x000C, 0xC & 0x8 = 0x8 gives true here, while isRetrievable gets 0xC & 0x1 =
	 * 0 and returns false.
	 */
	public boolean isCreatable() {
		return ((this.accessibleAuthority & BizRole.AUTHORITY_CREATE) == BizRole.AUTHORITY_CREATE);
	}

	public boolean isUpdatable() {
		return ((this.accessibleAuthority & BizRole.AUTHORITY_UPDATE) == BizRole.AUTHORITY_UPDATE);
	}

	public boolean isDeletable() {
		return ((this.accessibleAuthority & BizRole.AUTHORITY_DELETE) == BizRole.AUTHORITY_DELETE);
	}

	public boolean isRetrievable() {
		return ((this.accessibleAuthority & BizRole.AUTHORITY_RETRIEVE) == BizRole.AUTHORITY_RETRIEVE);
	}

	/**
	 * True only for exactly 0x000F; 0x001F returns false even though all four bit checks pass.
	 */
	public boolean isAllPermission() {
		return (this.accessibleAuthority == BizRole.AUTHORITY_ALL);
	}

	@Override
	public String toString() {
		StringBuffer info = new StringBuffer("[").append(this.roleCode).append(", ").append(this.roleName).append("]");
		return info.toString();
	}

}
