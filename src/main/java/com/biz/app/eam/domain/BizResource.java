package com.biz.app.eam.domain;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A resource of an application. As a Comparator it orders siblings by resource order (numeric
 * when both are numbers), then by code.
 */
public class BizResource extends BizResourceEntry implements Comparator {

	private String resourceValue;

	private String resourceOrder;

	public BizResource() {
	}

	public BizResource(String houseCode, String companyCode, String resourceCode, String resourceName) {
		super(houseCode, companyCode, resourceCode, resourceName);
	}

	public String getResourceValue() {
		return this.resourceValue;
	}

	public void setResourceValue(String resourceValue) {
		this.resourceValue = resourceValue;
	}

	public String getResourceOrder() {
		return this.resourceOrder;
	}

	public void setResourceOrder(String resourceOrder) {
		this.resourceOrder = resourceOrder;
	}

	public int compare(Object o1, Object o2) {
		String order1 = (o1 instanceof BizResource) ? ((BizResource) o1).getResourceOrder() : null;
		String order2 = (o2 instanceof BizResource) ? ((BizResource) o2).getResourceOrder() : null;
		int result = 0;
		if (order1 != null && order2 != null) {
			try {
				result = Long.valueOf(order1.trim()).compareTo(Long.valueOf(order2.trim()));
			} catch (NumberFormatException e) {
				result = order1.compareTo(order2);
			}
		} else if (order1 != null || order2 != null) {
			result = (order1 == null) ? 1 : -1;
		}
		if (result == 0) {
			String code1 = ((BizResourceEntry) o1).getCode();
			String code2 = ((BizResourceEntry) o2).getCode();
			result = String.valueOf(code1).compareTo(String.valueOf(code2));
		}
		return result;
	}

	/**
	 * A copy of this resource with its whole subtree, hung under copies of its ancestor resources
	 * (the path only). The topmost copied ancestor has no parent; permissions are copied as they are.
	 */
	public BizResource copyHierarchy() {
		BizResource copy = copy(null, true);
		BizResourceEntry child = copy;
		BizResourceEntry parent = getParent();
		while (parent instanceof BizResource) {
			BizResource parentCopy = ((BizResource) parent).copy(null, false);
			parentCopy.addChild(child, child.getPermission());
			child = parentCopy;
			parent = parent.getParent();
		}
		return copy;
	}

	/**
	 * A copy of this resource, with its children when asked; a non-null permission replaces the
	 * permission of every copy.
	 */
	BizResource copy(BizResourcePermission permission, boolean withChildren) {
		BizResource copy = new BizResource(getHouseCode(), getCompanyCode(), getCode(), getName());
		copy.setDn(getDn());
		copy.setResourceValue(this.resourceValue);
		copy.setResourceOrder(this.resourceOrder);
		copy.setPermission(permission == null ? getPermission() : permission);
		if (withChildren && getChildren() != null) {
			for (Iterator iterator = getChildren().keySet().iterator(); iterator.hasNext();) {
				BizResource childCopy = ((BizResource) iterator.next()).copy(permission, true);
				copy.addChild(childCopy, childCopy.getPermission());
			}
		}
		return copy;
	}
}
