package com.nortenor.crypto.api;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.exception.CryptoApiException;
import com.soltato.jcaos.server.IVSServer;
import com.soltato.jcaos.server.OCSPResponder;

/**
 * J16 for DREAM and GPKI: IVS, CRL and OCSP pass a good certificate and refuse a revoked one and one of
 * another CA; OCSP refuses one whose status is unknown; signed data of a revoked signer is refused. The
 * servers are the stand-ins on 127.0.0.1.
 */
public class DreamGpkiCertVerifyTest {
	private static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void restoreConfig() throws Exception {
		SSOConfig.getInstance().loadConfigure("home/idp/cfg/dsserver.properties");
	}

	private static X509Certificate issue(String subject, long serial, KeyPair key, String issuer, KeyPair signer, boolean ca)
			throws Exception {
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), new X500Name(subject),
				key.getPublic());
		if (ca) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
	}

	private File write(String name, byte[] data) throws Exception {
		File file = new File(home.getRoot(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	@Test
	public void dreamAndGpkiVerifyCertificates() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair caKey = gen.generateKeyPair(), userKey = gen.generateKeyPair(), otherKey = gen.generateKeyPair();
		String caName = "CN=Test CA,O=KINS,C=KR";
		X509Certificate ca = issue(caName, 1, caKey, caName, caKey, true);
		X509Certificate good = issue("CN=good,O=KINS,C=KR", 2, userKey, caName, caKey, false);
		X509Certificate revoked = issue("CN=revoked,O=KINS,C=KR", 3, userKey, caName, caKey, false);
		X509Certificate other = issue("CN=other,O=KINS,C=KR", 4, userKey, "CN=Other CA,O=KINS,C=KR", otherKey, false);
		JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(ca, new Date(System.currentTimeMillis() - 60000));
		crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		crlBuilder.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		X509CRL crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));

		IVSServer ivs = new IVSServer(ca, crl, caKey.getPrivate());
		OCSPResponder ocsp = new OCSPResponder(ca, crl, ca, caKey.getPrivate());
		// answers "unknown" for every certificate of our CA, signed by our CA
		OCSPResponder otherOcsp = new OCSPResponder(issue("CN=Other CA,O=KINS,C=KR", 5, otherKey, "CN=Other CA,O=KINS,C=KR",
				otherKey, true), crl, ca, caKey.getPrivate());
		try {
			File caFile = write("ca.der", ca.getEncoded());
			String conf = "ivs.host=127.0.0.1\nivs.port=" + ivs.start(0) + "\nivs.cert.path=" + caFile.getPath()
					+ "\ncrl.path=" + write("ca.crl", crl.getEncoded()).getPath() + "\nocsp.url=http://127.0.0.1:";
			String otherConf = conf + otherOcsp.start(0) + "/ocsp";
			conf = conf + ocsp.start(0) + "/ocsp";
			write("DSToolkitV30.conf", conf.getBytes("UTF-8"));
			write("gpkiapi.conf", conf.getBytes("UTF-8"));
			File cfg = write("cfg/dsserver.properties", ("certificates.type=true\ncerfificates.server.rootcert.path="
					+ caFile.getPath() + "\n").getBytes("UTF-8"));
			SSOConfig config = SSOConfig.getInstance();
			config.loadConfigure(cfg.getPath());

			DSCryptoApi ds = new DSCryptoApi();
			ds.init(caFile.getPath(), "home/idp/cert/signCert.pem", "home/idp/cert/signPri.key", "changeit");
			GpkiCryptoApi gpki = new GpkiCryptoApi();
			gpki.init(caFile.getPath(), "home/idp/cert/signCert.pem", "home/idp/cert/signPri.key", "changeit");
			for (CryptoStore api : new CryptoStore[] { ds, gpki }) {
				for (String method : new String[] { "IVS", "CRL", "OCSP" }) {
					((Properties) config.getConfig()).setProperty("certificates.verify.type", method);
					api.init(config);
					String what = api.getClass().getSimpleName() + " " + method;
					api.verifyCert(good.getEncoded());
					refused(api, revoked, what + " revoked");
					refused(api, other, what + " of another CA");
				}
			}
			// signed data (J11) of a good signer passes, of a revoked one is refused
			for (X509Certificate signer : new X509Certificate[] { good, revoked }) {
				String signed = CryptoStore.encode64(gpki.generateSignedData(new com.gpki.gpkiapi.cert.X509Certificate(signer
						.getEncoded()), new com.gpki.gpkiapi.crypto.PrivateKey(userKey.getPrivate()), "test".getBytes("UTF-8")));
				for (CryptoStore api : new CryptoStore[] { ds, gpki }) {
					try {
						api.verifySignature(signed, null);
						assertTrue(signer == good);
					} catch (CryptoApiException e) {
						assertTrue(signer == revoked);
					}
				}
			}
			write("DSToolkitV30.conf", otherConf.getBytes("UTF-8"));
			write("gpkiapi.conf", otherConf.getBytes("UTF-8"));
			refused(ds, good, "DREAM OCSP unknown");
			refused(gpki, good, "GPKI OCSP unknown");
		} finally {
			ivs.stop();
			ocsp.stop();
			otherOcsp.stop();
		}
	}

	private static void refused(CryptoStore api, X509Certificate cert, String what) throws Exception {
		try {
			api.verifyCert(cert.getEncoded());
			fail(what + " accepted");
		} catch (CryptoApiException e) {
		}
	}
}
