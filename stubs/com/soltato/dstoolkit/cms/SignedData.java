/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.cms;

import java.util.ArrayList;
import java.util.List;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * CMS SignedData reader (BouncyCastle): verify checks every signer against its certificate in the data.
 */
public class SignedData {
	private byte[] message;
	private List<X509Certificate> signers = new ArrayList<X509Certificate>();

	public void verify(byte[] cms) throws DSToolkitException {
		List<byte[]> certs = new ArrayList<byte[]>();
		signers.clear();
		try {
			message = Standin.verifySignedData(cms, certs, null);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
		for (byte[] der : certs)
			signers.add(new X509Certificate(der));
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
