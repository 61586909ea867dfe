// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.cms;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

/**
 * One signer of a SignedData.
 */
public class SignerInfo {
	private SignerInformation signer;

	SignerInfo(SignerInformation signer) {
		this.signer = signer;
	}

	public SignerId getSid() {
		return signer.getSID();
	}

	/**
	 * The signing time attribute as a Date, or null when absent.
	 */
	public Object getSigningTime() {
		if (signer.getSignedAttributes() == null) return null;
		Attribute time = signer.getSignedAttributes().get(CMSAttributes.signingTime);
		return time == null ? null : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
	}
}
