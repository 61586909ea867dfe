// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.cms;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

import com.soltato.standin.Standin;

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
		return Standin.signingTime(signer);
	}
}
