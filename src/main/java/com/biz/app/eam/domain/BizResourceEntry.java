/*
 * Builds a tree of resource entries in which each child is a key in its parent's map and the
 * permission it was given is the value, with that permission also set on the child itself.
 * addChild links both ways by setting the child's parent. findResource searches downward by code,
 * getTopResourceEntry walks parent links upward, and displayInfo renders a subtree as tab-indented
 * text. Entries compare and hash by code, so codes must be set before entries are added to a
 * parent.
 */
package com.biz.app.eam.domain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BizResourceEntry extends BizBaseDomain implements Cloneable {

	private String dn;

	private String entryCode;

	private String entryName;

	/**
	 * Set by addChild; stays null for a root entry.
	 */
	private BizResourceEntry parentEntry;

	/**
	 * Raw map of child entry to its permission; null until the first addChild or setChildren.
	 */
	private Map childrenEntryMap;

	/**
	 * Defaults to the shared all-rights instance (15) until a parent's addChild assigns another.
	 */
	private BizResourcePermission permission = BizResourcePermission.getPermission(BizResourcePermission.AUTHORITY_ALL);

	public BizResourceEntry() {
	}

	public BizResourceEntry(String houseCode, String companyCode) {
		super(houseCode, companyCode);
	}

	public BizResourceEntry(String houseCode, String companyCode, String entryCode, String entryName) {
		this(houseCode, companyCode);
		this.entryCode = entryCode;
		this.entryName = entryName;
	}

	public String getDn() {
		return this.dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getCode() {
		return this.entryCode;
	}

	public void setCode(String entryCode) {
		this.entryCode = entryCode;
	}

	public String getName() {
		return this.entryName;
	}

	public void setName(String entryName) {
		this.entryName = entryName;
	}

	public void setParent(BizResourceEntry parent) {
		this.parentEntry = parent;
	}

	public BizResourceEntry getParent() {
		return this.parentEntry;
	}

	/**
	 * Because keys match by code, a child whose code is already present keeps its stored key and
	 * permission and the passed object is not stored, yet the passed object still gets this entry
	 * as its parent.
	 */
	public void addChild(BizResourceEntry child, BizResourcePermission permission) {
		if (null == this.childrenEntryMap) {
			this.childrenEntryMap = new HashMap();
		}
		if (!this.childrenEntryMap.containsKey(child)) {
			child.setPermission(permission);
			this.childrenEntryMap.put(child, permission);
		}
		child.setParent(this);
	}

	/**
	 * The new entry takes this entry's house and company codes and no name; it is returned even
	 * when a same-code child already existed, and in that case the returned object is not in the
	 * map.
	 */
	public BizResourceEntry addChild(String entryCode, BizResourcePermission permission) {
		BizResourceEntry entry = new BizResourceEntry(this.getHouseCode(), this.getCompanyCode(), entryCode, null);
		this.addChild(entry, permission);
		return entry;
	}

	/**
	 * Throws NullPointerException if no child was ever added, since the map is still null; the
	 * removed child keeps its parent link.
	 */
	public void removeChild(BizResourceEntry child) {
		this.childrenEntryMap.remove(child);
	}

	/**
	 * Replaces the map as given; the new children's parent links and permissions are left
	 * unchanged.
	 */
	public void setChildren(Map children) {
		this.childrenEntryMap = children;
	}

	public Map getChildren() {
		return this.childrenEntryMap;
	}

	public BizResourcePermission getPermission() {
		return this.permission;
	}

	public void setPermission(BizResourcePermission permission) {
		this.permission = permission;
	}

	/**
	 * Each entry is prefixed with one tab per depth level and no newline is added, so a root R
	 * with one child A at depth 0 gives R's text followed by a tab and A's text.
	 */
	public String displayInfo(int depth) {
		StringBuffer info = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			info.append("\t");
		}

		info.append(this);
		if (null != this.childrenEntryMap) {
			// Siblings sort by resource order, then code; plain entries (added by code) have no order.
			Object[] children = this.childrenEntryMap.keySet().toArray();
			Arrays.sort(children, 0, children.length, new BizResource());

			int limit = children.length;
			for (int i = 0; i < limit; i++) {
				info.append(((BizResourceEntry) children[i]).displayInfo(depth + 1));
			}
		}
		return info.toString();
	}

	/**
	 * Returns the highest ancestor, never this entry: for child C of root R the loop steps to R,
	 * sees R has no parent and returns R; called on a root it returns null.
	 */
	public BizResourceEntry getTopResourceEntry() {
		BizResourceEntry resourceEntry = null;
		BizResourceEntry parentResource = this;

		do {
			parentResource = parentResource.getParent();
			resourceEntry = parentResource;
		} while (null != parentResource && null != parentResource.getParent());

		return resourceEntry;
	}

	/**
	 * Searches depth-first among descendants only, not this entry, and returns null when nothing
	 * matches or there are no children; with duplicate codes in different branches, HashMap order
	 * decides which match wins.
	 */
	public BizResourceEntry findResource(String entryCode) {
		BizResourceEntry resourceEntry = null;

		if (null != this.childrenEntryMap) {
			Iterator iterator = this.childrenEntryMap.keySet().iterator();
			while (iterator.hasNext()) {
				BizResourceEntry child = (BizResourceEntry) iterator.next();
				if (child.getCode().equals(entryCode)) {
					resourceEntry = child;
					break;
				}

				resourceEntry = child.findResource(entryCode);
				if (null != resourceEntry) {
					break;
				}
			}
		}
		return resourceEntry;
	}

	@Override
	public String toString() {
		// Example output: "[A1-9, Orders]", where 9 is the permission's raw value.
		StringBuffer info = new StringBuffer("[").append(this.getCode()).append("-").append(this.permission).append(", ").append(this.getName()).append("]");
		return info.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by code, hashed by code, so a parent holds one child per code.
		return obj instanceof BizResourceEntry && this.entryCode != null
			&& this.entryCode.equals(((BizResourceEntry) obj).getCode());
	}

	@Override
	public int hashCode() {
		return (this.entryCode == null) ? 0 : this.entryCode.hashCode();
	}

}
