/*
 * Bit-flag permission value with exactly one shared instance per combination of the four rights.
 * The constructor is private and all sixteen instances are built in the static block, so callers
 * must use getPermission. Each is-method tests one bit of the stored value.
 */
package com.biz.app.eam.domain;

public class BizResourcePermission {
	/**
	 * 15 is 8 | 4 | 2 | 1, every right set.
	 */
	public static final int AUTHORITY_ALL = 15;

	public static final int AUTHORITY_CREATE = 8;

	public static final int AUTHORITY_UPDATE = 4;

	public static final int AUTHORITY_DELETE = 2;

	public static final int AUTHORITY_RETRIEVE = 1;

	public static final int AUTHORITY_NONE = 0;

	/**
	 * Indexed by flag value, holding 16 instances for 0 through 15.
	 */
	private static BizResourcePermission[] resourcePermission;

	static {
		resourcePermission = new BizResourcePermission[BizResourcePermission.AUTHORITY_ALL + 1];

		int limit = BizResourcePermission.resourcePermission.length;
		for (int i = 0; i < limit; i++) {
			BizResourcePermission.resourcePermission[i] = new BizResourcePermission(i);
		}
	}

	private int accessibleAuthority = BizResourcePermission.AUTHORITY_ALL;

	private BizResourcePermission(int accessibleAuthority) {
		this.accessibleAuthority = accessibleAuthority;
	}

	/**
	 * An argument outside 0..15 throws ArrayIndexOutOfBoundsException; getPermission(8 | 1)
	 * returns the shared instance with value 9, which is creatable and retrievable only.
	 */
	public static BizResourcePermission getPermission(int permission) {
		return BizResourcePermission.resourcePermission[permission];
	}

	public int getPermission() {
		return this.accessibleAuthority;
	}

	public boolean isAllPermission() {
		return (this.accessibleAuthority == BizResourcePermission.AUTHORITY_ALL);
	}

	/**
	 * Example: a value of 12 gives 12 & 8 = 8, so this returns true.
	 */
	public boolean isCreatable() {
		return ((this.accessibleAuthority & BizResourcePermission.AUTHORITY_CREATE) == BizResourcePermission.AUTHORITY_CREATE);
	}

	public boolean isUpdatable() {
		return ((this.accessibleAuthority & BizResourcePermission.AUTHORITY_UPDATE) == BizResourcePermission.AUTHORITY_UPDATE);
	}

	public boolean isDeletable() {
		return ((this.accessibleAuthority & BizResourcePermission.AUTHORITY_DELETE) == BizResourcePermission.AUTHORITY_DELETE);
	}

	public boolean isRetrievable() {
		return ((this.accessibleAuthority & BizResourcePermission.AUTHORITY_RETRIEVE) == BizResourcePermission.AUTHORITY_RETRIEVE);
	}

	@Override
	public String toString() {
		return String.valueOf(this.accessibleAuthority);
	}

}
