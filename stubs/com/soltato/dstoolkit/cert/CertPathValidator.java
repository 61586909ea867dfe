/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.cert;

import java.util.Properties;

import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.CertCheck;
import com.soltato.standin.StandinException;

/**
 * Certificate path check of the shared stand-in (CertCheck.validate): method 2 = CRL, 4 = OCSP. The first int
 * and the flag of the constructor, the int of validate and the certificate and key of setMyCert are not used.
 */
public class CertPathValidator {
	private Properties conf;
	private int method;
	private X509Certificate root;

	public CertPathValidator(String confPath, int range, int method, boolean flag) throws DSToolkitException {
		this.method = method;
		try {
			conf = CertCheck.load(confPath);
		} catch (Exception e) {
			throw new DSToolkitException(5002, e);
		}
	}

	public void addTrustedRootCert(X509Certificate cert) throws DSToolkitException {
		root = cert;
	}

	public void setMyCert(X509Certificate cert, PrivateKey key) throws DSToolkitException {
	}

	public void validate(int type, X509Certificate cert) throws DSToolkitException {
		try {
			CertCheck.validate(conf, method, root, cert);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}
}
