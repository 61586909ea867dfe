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
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.soltato.jcaos.x509.X509Certificate;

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
		Iterator it = cms.getSignerInfos().getSigners().iterator();
		if (!it.hasNext()) throw new Exception("no signer");
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			Collection certs = cms.getCertificates().getMatches(signer.getSID());
			if (certs.isEmpty()) throw new Exception("no signer certificate");
			X509CertificateHolder holder = (X509CertificateHolder) certs.iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)))
				throw new Exception("signature does not verify");
		}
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
