// Stand-in for the JCAOS toolkit: only the members the project calls, the work done by BouncyCastle and the JCE.
package com.soltato.jcaos.cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.standin.Standin;

/**
 * A parsed CMS SignedData with its content inside.
 */
public class SignedData {
	private CMSSignedData cms;

	SignedData(CMSSignedData cms) {
		this.cms = cms;
	}

	public static SignedData getInstance(byte[] der) throws Exception {
		return new SignedData(new CMSSignedData(der));
	}

	/**
	 * Checks every signer with its certificate inside; throws on failure.
	 */
	public void verify() throws Exception {
		Standin.verifySignedData(getEncoded(), new ArrayList<byte[]>(), null);
	}

	public ArrayList getSignerInfos() {
		ArrayList list = new ArrayList();
		Iterator it = cms.getSignerInfos().getSigners().iterator();
		while (it.hasNext()) list.add(new SignerInfo((SignerInformation) it.next()));
		return list;
	}

	/**
	 * The certificate inside for that signer, or null.
	 */
	public X509Certificate getSignerCert(SignerId sid) throws IOException {
		Collection certs = cms.getCertificates().getMatches(sid);
		if (certs.isEmpty()) return null;
		return X509Certificate.getInstance(((X509CertificateHolder) certs.iterator().next()).getEncoded());
	}

	public byte[] getContent() {
		return (byte[]) cms.getSignedContent().getContent();
	}

	public byte[] getEncoded() throws IOException {
		return cms.getEncoded();
	}
}
