package com.biz.app.eam.domain;

/**
 * Root of the EAM domain objects: the house code (the directory base DN) and the company (site) code.
 */
public class BizBaseDomain {

	private String houseCode;

	private String companyCode;

	public BizBaseDomain() {
	}

	public BizBaseDomain(String houseCode, String companyCode) {
		this.houseCode = houseCode;
		this.companyCode = companyCode;
	}

	public String getHouseCode() {
		return this.houseCode;
	}

	public String getCompanyCode() {
		return this.companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
}
