/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * CMS SignedData reader (BouncyCastle): verify checks every signer against its certificate in the data.
 */
public class SignedData {
	private byte[] message;
	private List<X509Certificate> signers = new ArrayList<X509Certificate>();

	public void verify(byte[] cms) throws DSToolkitException {
		try {
			CMSSignedData signed = new CMSSignedData(cms);
			signers.clear();
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(signer.getSID());
				if (certs.isEmpty())
					throw new DSToolkitException(4002, "no certificate for the signer");
				X509CertificateHolder cert = certs.iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
					throw new DSToolkitException(4003, "signature does not match");
				signers.add(new X509Certificate(cert.getEncoded()));
			}
			message = (byte[]) signed.getSignedContent().getContent();
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw new DSToolkitException(4001, e);
		}
	}

	public int getSignerCnt() throws DSToolkitException {
		return signers.size();
	}

	public X509Certificate getSignerCert(int idx) throws DSToolkitException {
		return idx < signers.size() ? signers.get(idx) : null;
	}

	public byte[] getMessage() throws DSToolkitException {
		return message;
	}
}
