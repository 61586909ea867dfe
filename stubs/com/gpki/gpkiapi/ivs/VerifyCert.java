/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.ivs;

import java.util.Properties;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.CertCheck;
import com.soltato.standin.StandinException;

/**
 * IVS check of the shared stand-in (CertCheck.ivs), set by the conf file.
 */
public class VerifyCert {
	private Properties conf;
	private X509Certificate myCert;

	public VerifyCert(String confPath) throws GpkiApiException {
		try {
			conf = CertCheck.load(confPath);
		} catch (Exception e) {
			throw new GpkiApiException(6002, e);
		}
	}

	public void setMyCert(X509Certificate cert) throws GpkiApiException {
		myCert = cert;
	}

	public void verify(X509Certificate cert) throws GpkiApiException {
		try {
			CertCheck.ivs(conf, cert, myCert);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}
}
