// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.x509;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * The authority information access extension of a certificate.
 */
public class X509InformationAccess {
	private AuthorityInformationAccess aia;

	X509InformationAccess(AuthorityInformationAccess aia) {
		this.aia = aia;
	}

	/**
	 * The first OCSP URI, or null.
	 */
	public String getOcsp() {
		AccessDescription[] ads = aia.getAccessDescriptions();
		for (int i = 0; i < ads.length; i++) {
			GeneralName name = ads[i].getAccessLocation();
			if (AccessDescription.id_ad_ocsp.equals(ads[i].getAccessMethod())
					&& name.getTagNo() == GeneralName.uniformResourceIdentifier)
				return ASN1IA5String.getInstance(name.getName()).getString();
		}
		return null;
	}
}
