/*
 * Holds one named policy's session, password, login-time and IP limits as plain values, none of
 * which are checked or applied here. The constructor sets only the house and company codes and the
 * policy code and name; every other field keeps its Java default until set. The login-time and IP
 * settings each pair a value with a separate boolean switch, and both are set through overloaded
 * setters chosen by argument type.
 */
package com.biz.app.eam.domain;

public class BizUserPolicy extends BizBaseDomain {

	private String userPolicyCode;

	private String userPolicyName;

	/**
	 * This and the other int settings stay 0 until their setters are called.
	 */
	private int sessionValidateTime;

	private int passwordValidateTime;

	private int passwordMinLength;

	private int passwordMismatchAllowCount;

	private int passwordHistorySaveCount;

	private int passwordChangeWarningCount;

	/**
	 * Default false; read through isAllowPriority.
	 */
	private boolean isAllowPriority;

	/**
	 * The array reference is stored and returned directly, so changes a caller makes to it show up
	 * in this policy.
	 */
	private int[] authableTime;

	/**
	 * Independent of the array: setting the array leaves this switch unchanged, and the reverse.
	 */
	private boolean isAuthableTime;

	private String ipAllow;

	private String ipAllowMask;

	/**
	 * Independent of ipAllowMask; each is set through its own overload.
	 */
	private boolean isIpAllowMask;

	public BizUserPolicy(String houseCode, String companyCode, String userPolicyCode, String userPolicyName) {
		super(houseCode, companyCode);
		this.userPolicyCode = userPolicyCode;
		this.userPolicyName = userPolicyName;
	}

	public String getUserPolicyCode() {
		return this.userPolicyCode;
	}

	public void setUserPolicyCode(String userPolicyCode) {
		this.userPolicyCode = userPolicyCode;
	}

	public String getUserPolicyName() {
		return this.userPolicyName;
	}

	public void setUserPolicyName(String userPolicyName) {
		this.userPolicyName = userPolicyName;
	}

	public int getSessionValidateTime() {
		return this.sessionValidateTime;
	}

	public void setSessionValidateTime(int sessionValidateTime) {
		this.sessionValidateTime = sessionValidateTime;
	}

	public int getPasswordValidateTime() {
		return this.passwordValidateTime;
	}

	public void setPasswordValidateTime(int passwordValidateTime) {
		this.passwordValidateTime = passwordValidateTime;
	}

	public int getPasswordMinLength() {
		return this.passwordMinLength;
	}

	public void setPasswordMinLength(int passwordMinLength) {
		this.passwordMinLength = passwordMinLength;
	}

	public int getPasswordMismatchAllowCount() {
		return this.passwordMismatchAllowCount;
	}

	public void setPasswordMismatchAllowCount(int passwordMismatchAllowCount) {
		this.passwordMismatchAllowCount = passwordMismatchAllowCount;
	}

	public int getPasswordHistorySaveCount() {
		return this.passwordHistorySaveCount;
	}

	public void setPasswordHistorySaveCount(int passwordHistorySaveCount) {
		this.passwordHistorySaveCount = passwordHistorySaveCount;
	}

	public int getPasswordChangeWarningCount() {
		return this.passwordChangeWarningCount;
	}

	public void setPasswordChangeWarningCount(int passwordChangeWarningCount) {
		this.passwordChangeWarningCount = passwordChangeWarningCount;
	}

	public boolean isAllowPriority() {
		return this.isAllowPriority;
	}

	public void setAllowPriority(boolean isAllowPriority) {
		this.isAllowPriority = isAllowPriority;
	}

	public int[] getAuthableTime() {
		return this.authableTime;
	}

	/**
	 * A null argument selects this overload, since null cannot match the boolean one.
	 */
	public void setAuthableTime(int[] authableTime) {
		this.authableTime = authableTime;
	}

	public boolean isAuthableTime() {
		return this.isAuthableTime;
	}

	/**
	 * Same method name as the array setter; a boolean argument selects this switch instead.
	 */
	public void setAuthableTime(boolean isAuthableTime) {
		this.isAuthableTime = isAuthableTime;
	}

	public String getIpAllow() {
		return this.ipAllow;
	}

	public void setIpAllow(String ipAllow) {
		this.ipAllow = ipAllow;
	}

	public String getIpAllowMask() {
		return this.ipAllowMask;
	}

	/**
	 * A null argument selects this overload rather than the boolean one.
	 */
	public void setIpAllowMask(String ipAllowMask) {
		this.ipAllowMask = ipAllowMask;
	}

	public boolean isIpAllowMask() {
		return this.isIpAllowMask;
	}

	/**
	 * A boolean argument sets only the switch and leaves the stored mask text unchanged.
	 */
	public void setIpAllowMask(boolean isIpAllowMask) {
		this.isIpAllowMask = isIpAllowMask;
	}

	@Override
	public String toString() {
		// Gives "[code, name]"; a null code or name appears as the text null.
		StringBuffer info = new StringBuffer("[").append(this.userPolicyCode).append(", ").append(this.userPolicyName).append("]");
		return info.toString();
	}

}
