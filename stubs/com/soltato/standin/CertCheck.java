/*
 * Shared by the stand-ins for the JCAOS, DSToolkit and GPKI API crypto toolkits, which cannot be had.
 */
package com.soltato.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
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

import com.soltato.jcaos.ivs.IVSReqMsgGenerator;
import com.soltato.jcaos.ivs.IVSResMsg;
import com.soltato.jcaos.protocol.IVSP;

/**
 * Certificate checks of the toolkits' CertPathValidator and VerifyCert, set by a key=value conf file.
 */
public class CertCheck {
	public static Properties load(String confPath) throws IOException {
		Properties conf = new Properties();
		InputStream in = new FileInputStream(confPath);
		try {
			conf.load(in);
		} finally {
			in.close();
		}
		return conf;
	}

	/**
	 * Certificate path check (JDK PKIX) against the trusted root (or the conf file's <code>ca.cert.path</code>),
	 * with revocation by method 2 = CRL (the files of <code>crl.path</code>) or 4 = OCSP (BouncyCastle, to the
	 * certificate's AIA, else <code>ocsp.url</code>), without fallback.
	 */
	public static void validate(Properties conf, int method, StandinCert root, StandinCert cert) throws StandinException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate anchor = anchor(conf, root);
			PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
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
			// The path holds only the certificate itself, so unlike RFC 5280 path building no
			// intermediate CA is looked up, and the anchor must have signed the certificate
			// directly.
			validator.validate(cf.generateCertPath(Collections.singletonList(cert.getJceCert())), params);
			if (method == 4)
				checkOcsp(conf, anchor, cert.getJceCert());
		} catch (StandinException e) {
			throw e;
		} catch (CertPathValidatorException e) {
			throw new StandinException(5001, e.getMessage());
		} catch (Exception e) {
			throw new StandinException(5002, e);
		}
	}

	/**
	 * The trusted root: the given one, else the certificate file of the conf file's <code>ca.cert.path</code>.
	 */
	public static X509Certificate anchor(Properties conf, StandinCert root) throws Exception {
		if (root != null && root.getJceCert() != null)
			return root.getJceCert();
		if (conf.getProperty("ca.cert.path") == null)
			throw new StandinException(5003, "no trusted root certificate");
		InputStream in = new FileInputStream(conf.getProperty("ca.cert.path").trim());
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Whether the OCSP answer is signed by the CA or by the responder certificate it carries, which the CA signed.
	 */
	public static boolean signedBy(BasicOCSPResp basic, X509Certificate ca) throws Exception {
		X509CertificateHolder signer = basic.getCerts().length > 0 ? basic.getCerts()[0] : new JcaX509CertificateHolder(ca);
		// The responder certificate's extended key usage is not checked, though RFC 6960 wants a
		// delegated responder certificate to carry id-kp-OCSPSigning; only the CA's signature on
		// it counts.
		return signer.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca))
				&& basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer));
	}

	/**
	 * Asks the OCSP responder (POST, with a nonce); the answer must be signed by the issuer or by a
	 * responder certificate the issuer signed, and say good.
	 */
	private static void checkOcsp(Properties conf, X509Certificate issuer, X509Certificate cert) throws Exception {
		String url = conf.getProperty("ocsp.url");
		AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(new JcaX509CertificateHolder(cert).getExtensions());
		for (int i = 0; aia != null && i < aia.getAccessDescriptions().length; i++) {
			if (aia.getAccessDescriptions()[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp))
				url = aia.getAccessDescriptions()[i].getAccessLocation().getName().toString();
		}
		if (url == null)
			throw new StandinException(5004, "no OCSP responder");
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
		byte[] nonce = Standin.random(16);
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
			throw new StandinException(5004, "OCSP response status " + resp.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		Extension answered = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// A response that does not echo the nonce is refused, although RFC 6960 makes the nonce
		// extension optional for responders.
		if (!signedBy(basic, issuer) || answered == null || !answered.getExtnValue().equals(new DEROctetString(nonce)))
			throw new StandinException(5004, "OCSP response fails its signature or nonce check");
		for (SingleResp single : basic.getResponses()) {
			if (!single.getCertID().equals(id))
				continue;
			if (single.getCertStatus() == CertificateStatus.GOOD)
				return;
			throw new StandinException(5001, single.getCertStatus() instanceof RevokedStatus ? "certificate revoked" : "certificate status unknown");
		}
		throw new StandinException(5004, "no OCSP answer for the certificate");
	}

	/**
	 * Asks the IVS server of the conf file (<code>ivs.host</code>, <code>ivs.port</code>) about a certificate in
	 * the IVS stand-in protocol of the JCAOS classes, checking the signed answer with <code>ivs.cert.path</code>.
	 */
	public static void ivs(Properties conf, StandinCert cert, StandinCert requester) throws StandinException {
		IVSResMsg res;
		int status;
		try {
			IVSReqMsgGenerator gen = new IVSReqMsgGenerator(com.soltato.jcaos.x509.X509Certificate.getInstance(requester.getCert()));
			byte[] req = gen.generate(com.soltato.jcaos.x509.X509Certificate.getInstance(cert.getCert()));
			IVSP ivsp = new IVSP();
			ivsp.connect(conf.getProperty("ivs.host").trim(), Integer.parseInt(conf.getProperty("ivs.port").trim()));
			res = ivsp.sendAndRecv(req);
			status = res.process(gen.getNonce(), com.soltato.jcaos.x509.X509Certificate.getInstance(Standin.readCert(conf.getProperty("ivs.cert.path").trim())));
		} catch (Exception e) {
			throw new StandinException(6002, e);
		}
		if (status != 0)
			throw new StandinException(6100 + status, res.getDescreption());
	}
}
