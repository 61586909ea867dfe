/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.ivs;

import java.util.Properties;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.CertCheck;
import com.soltato.standin.StandinException;

/**
 * IVS check of the shared stand-in (CertCheck.ivs), set by the conf file.
 */
public class VerifyCert {
	private Properties conf;
	private X509Certificate myCert;

	public VerifyCert(String confPath) throws DSToolkitException {
		try {
			conf = CertCheck.load(confPath);
		} catch (Exception e) {
			throw new DSToolkitException(6002, e);
		}
	}

	public void setMyCert(X509Certificate cert) throws DSToolkitException {
		myCert = cert;
	}

	public void verify(X509Certificate cert) throws DSToolkitException {
		try {
			CertCheck.ivs(conf, cert, myCert);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}
}
