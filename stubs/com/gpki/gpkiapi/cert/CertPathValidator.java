/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.cert;

import java.util.Properties;

import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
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

	public CertPathValidator(String confPath, int range, int method, boolean flag) throws GpkiApiException {
		this.method = method;
		try {
			conf = CertCheck.load(confPath);
		} catch (Exception e) {
			throw new GpkiApiException(5002, e);
		}
	}

	public void addTrustedRootCert(X509Certificate cert) throws GpkiApiException {
		root = cert;
	}

	public void setMyCert(X509Certificate cert, PrivateKey key) throws GpkiApiException {
	}

	public void validate(int type, X509Certificate cert) throws GpkiApiException {
		try {
			CertCheck.validate(conf, method, root, cert);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}
}
