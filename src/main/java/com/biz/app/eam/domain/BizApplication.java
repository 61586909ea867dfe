package com.biz.app.eam.domain;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An application: the root of a resource tree. Its token message is the XML that
 * {@link com.biz.app.eam.xml.BizApplicationContentHandler} reads back.
 */
public class BizApplication extends BizResourceEntry {

	public BizApplication() {
	}

	public BizApplication(String houseCode, String companyCode, String applicationCode, String applicationName) {
		super(houseCode, companyCode, applicationCode, applicationName);
	}

	/**
	 * The token XML gives the application code twice; both name the same application.
	 */
	public BizApplication(String houseCode, String companyCode, String applicationCode, String systemCode,
			String applicationName) {
		this(houseCode, companyCode, applicationCode, applicationName);
	}

	/**
	 * A per-user copy of this application and its whole tree, every entry carrying the given
	 * permission. This application is left as it is.
	 */
	public BizApplication createUserApplication(BizResourcePermission permission) {
		BizApplication application = new BizApplication(getHouseCode(), getCompanyCode(), getCode(), getName());
		application.setDn(getDn());
		application.setPermission(permission);
		if (getChildren() != null) {
			for (Iterator iterator = getChildren().keySet().iterator(); iterator.hasNext();) {
				application.addChild(((BizResource) iterator.next()).copy(permission, true), permission);
			}
		}
		return application;
	}

	/**
	 * <pre>
	 * &lt;application houseCode siteName code name permission&gt;
	 *   &lt;resource code name value order permission parentCode/&gt; (nested, parents first)
	 * &lt;/application&gt;
	 * </pre>
	 * An entry without a permission takes its parent's (0 at the top).
	 */
	public String createTokenMessage() {
		int permission = (getPermission() == null) ? BizResourcePermission.AUTHORITY_NONE : getPermission().getPermission();
		StringBuffer xml = new StringBuffer("<application");
		appendAttribute(xml, "houseCode", getHouseCode());
		appendAttribute(xml, "siteName", getCompanyCode());
		appendAttribute(xml, "code", getCode());
		appendAttribute(xml, "name", getName());
		appendAttribute(xml, "permission", String.valueOf(permission));
		xml.append(">");
		appendChildren(xml, this, permission);
		return xml.append("</application>").toString();
	}

	private void appendChildren(StringBuffer xml, BizResourceEntry parent, int parentPermission) {
		if (parent.getChildren() == null || parent.getChildren().isEmpty()) {
			return;
		}
		Object[] children = parent.getChildren().keySet().toArray();
		Arrays.sort(children, (BizResource) children[0]);
		for (int i = 0; i < children.length; i++) {
			BizResource resource = (BizResource) children[i];
			int permission = (resource.getPermission() == null) ? parentPermission : resource.getPermission().getPermission();
			xml.append("<resource");
			appendAttribute(xml, "code", resource.getCode());
			appendAttribute(xml, "name", resource.getName());
			appendAttribute(xml, "value", resource.getResourceValue());
			appendAttribute(xml, "order", resource.getResourceOrder());
			appendAttribute(xml, "permission", String.valueOf(permission));
			appendAttribute(xml, "parentCode", parent.getCode());
			xml.append(">");
			appendChildren(xml, resource, permission);
			xml.append("</resource>");
		}
	}

	private static void appendAttribute(StringBuffer xml, String name, String value) {
		if (value == null) {
			return;
		}
		xml.append(" ").append(name).append("=\"").append(StringEscapeUtils.escapeXml(value)).append("\"");
	}
}
