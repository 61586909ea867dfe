/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.cert;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * Certificate path check (JDK PKIX) against the trusted root (or the conf file's <code>ca.cert.path</code>),
 * with revocation by method 2 = CRL (the files of <code>crl.path</code>) or 4 = OCSP (BouncyCastle, to the
 * certificate's AIA, else <code>ocsp.url</code>), without fallback. The first int and the flag of the constructor and the int
 * of validate are not used by the stand-in.
 */
public class CertPathValidator {
	private Properties conf = new Properties();
	private int method;
	private X509Certificate root;
	private X509Certificate myCert;
	private PrivateKey myKey;

	public CertPathValidator(String confPath, int range, int method, boolean flag) throws DSToolkitException {
		this.method = method;
		try {
			InputStream in = new FileInputStream(confPath);
			try {
				conf.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new DSToolkitException(5002, e);
		}
	}

	public void addTrustedRootCert(X509Certificate cert) throws DSToolkitException {
		root = cert;
	}

	public void setMyCert(X509Certificate cert, PrivateKey key) throws DSToolkitException {
		myCert = cert;
		myKey = key;
	}

	public void validate(int type, X509Certificate cert) throws DSToolkitException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			java.security.cert.X509Certificate anchor = root != null ? root.getJceCert() : null;
			if (anchor == null && conf.getProperty("ca.cert.path") != null) {
				InputStream in = new FileInputStream(conf.getProperty("ca.cert.path").trim());
				try {
					anchor = (java.security.cert.X509Certificate) cf.generateCertificate(in);
				} finally {
					in.close();
				}
			}
			if (anchor == null)
				throw new DSToolkitException(5003, "no trusted root certificate");
			PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
			java.security.cert.CertPathValidator validator = java.security.cert.CertPathValidator.getInstance("PKIX");
			params.setRevocationEnabled(false);
			if (method != 4) {
				PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
				checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY, PKIXRevocationChecker.Option.PREFER_CRLS,
						PKIXRevocationChecker.Option.NO_FALLBACK));
				params.addCertPathChecker(checker);
				List<Object> crls = new ArrayList<Object>();
				for (String path : conf.getProperty("crl.path", "").split(",")) {
					if (path.trim().length() == 0)
						continue;
					InputStream in = new FileInputStream(path.trim());
					try {
						crls.addAll(cf.generateCRLs(in));
					} finally {
						in.close();
					}
				}
				params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
			}
			validator.validate(cf.generateCertPath(Collections.singletonList(cert.getJceCert())), params);
			if (method == 4)
				checkOcsp(anchor, cert.getJceCert());
		} catch (DSToolkitException e) {
			throw e;
		} catch (CertPathValidatorException e) {
			throw new DSToolkitException(5001, e.getMessage());
		} catch (Exception e) {
			throw new DSToolkitException(5002, e);
		}
	}

	/**
	 * Asks the OCSP responder (POST, with a nonce); the answer must be signed by the issuer or by a
	 * responder certificate the issuer signed, and say good.
	 */
	private void checkOcsp(java.security.cert.X509Certificate issuer, java.security.cert.X509Certificate cert) throws Exception {
		String url = conf.getProperty("ocsp.url");
		AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(new JcaX509CertificateHolder(cert).getExtensions());
		for (int i = 0; aia != null && i < aia.getAccessDescriptions().length; i++) {
			if (aia.getAccessDescriptions()[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp))
				url = aia.getAccessDescriptions()[i].getAccessLocation().getName().toString();
		}
		if (url == null)
			throw new DSToolkitException(5004, "no OCSP responder");
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		OCSPReq req = new OCSPReqBuilder().addRequest(id).setRequestExtensions(new Extensions(
				new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce)))).build();
		HttpURLConnection http = (HttpURLConnection) new URL(url.trim()).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/ocsp-request");
		OutputStream out = http.getOutputStream();
		out.write(req.getEncoded());
		out.close();
		OCSPResp resp = new OCSPResp(http.getInputStream());
		if (resp.getStatus() != OCSPResp.SUCCESSFUL)
			throw new DSToolkitException(5004, "OCSP response status " + resp.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		X509CertificateHolder signer = basic.getCerts().length > 0 ? basic.getCerts()[0] : new JcaX509CertificateHolder(issuer);
		Extension answered = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (!signer.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer))
				|| !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer))
				|| answered == null || !answered.getExtnValue().equals(new DEROctetString(nonce)))
			throw new DSToolkitException(5004, "OCSP response fails its signature or nonce check");
		for (SingleResp single : basic.getResponses()) {
			if (!single.getCertID().equals(id))
				continue;
			if (single.getCertStatus() == CertificateStatus.GOOD)
				return;
			throw new DSToolkitException(5001, single.getCertStatus() instanceof RevokedStatus ? "certificate revoked" : "certificate status unknown");
		}
		throw new DSToolkitException(5004, "no OCSP answer for the certificate");
	}
}
