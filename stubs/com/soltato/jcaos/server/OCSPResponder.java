// Stand-in for an OCSP responder that the JCAOS, DSToolkit and GPKI API toolkits ask; written for tests and runs on this machine.
package com.soltato.jcaos.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.soltato.standin.Standin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An OCSP responder (RFC 6960 over HTTP POST) at <code>http://127.0.0.1:&lt;port&gt;/ocsp</code>:
 * good for a certificate of the CA that is not on its CRL, revoked when on it, unknown otherwise.
 */
public class OCSPResponder implements HttpHandler {
	private final static Logger log = Logger.getLogger(OCSPResponder.class);

	private X509Certificate ca;
	private X509CRL crl;
	private X509Certificate signCert;
	private PrivateKey signKey;
	private HttpServer server;

	public OCSPResponder(X509Certificate ca, X509CRL crl, X509Certificate signCert, PrivateKey signKey) {
		this.ca = ca;
		this.crl = crl;
		this.signCert = signCert;
		this.signKey = signKey;
	}

	/**
	 * Starts the responder from files: <code>&lt;port&gt; &lt;CA certificate&gt; &lt;CRL&gt; &lt;signing certificate&gt;
	 * &lt;signing key&gt; &lt;key password&gt;</code> (X.509 and CRL in DER or PEM, the key password-protected PKCS#8).
	 */
	public static void main(String[] args) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ca = (X509Certificate) cf.generateCertificate(new FileInputStream(args[1]));
		X509CRL crl = (X509CRL) cf.generateCRL(new FileInputStream(args[2]));
		X509Certificate signCert = (X509Certificate) cf.generateCertificate(new FileInputStream(args[3]));
		int port = new OCSPResponder(ca, crl, signCert, Standin.readPriKey(args[4], args[5])).start(Integer.parseInt(args[0]));
		log.info("OCSP responder at http://127.0.0.1:" + port + "/ocsp");
	}

	/**
	 * Listens on the port (0: a free one) and returns it.
	 */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ocsp", this);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
	}

	/**
	 * The exchange's method and path are not examined and the body is always parsed as a DER
	 * request, so the GET form of RFC 6960, with the request base64-encoded in the URL, is not
	 * decoded.
	 */
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			answer = answer(new OCSPReq(exchange.getRequestBody().readAllBytes()));
		} catch (Exception e) {
			log.warn("OCSP request refused", e);
			try {
				answer = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
			} catch (Exception e1) {
				throw new IOException(e1.getMessage(), e1);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
		// no kept-alive connections: a stopped responder's port may be taken by the next one
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private byte[] answer(OCSPReq req) throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca);
		X509CertificateHolder signHolder = new JcaX509CertificateHolder(signCert);
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(signHolder.getSubject()));
		Req[] list = req.getRequestList();
		for (int i = 0; i < list.length; i++) {
			CertificateID id = list[i].getCertID();
			CertificateStatus status = new UnknownStatus();
			if (id.matchesIssuer(caHolder, digests)) {
				X509CRLEntry entry = crl.getRevokedCertificate(id.getSerialNumber());
				if (entry == null) {
					status = CertificateStatus.GOOD;
				} else {
					// A CRL entry with no reason becomes reason 0 (unspecified), while RFC 6960
					// lets revocationReason be left out. Otherwise the CRLReason ordinal is the
					// RFC 5280 code: for example, KEY_COMPROMISE has ordinal 1 and code 1.
					int reason = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
					status = new RevokedStatus(entry.getRevocationDate(), reason);
				}
			}
			builder.addResponse(id, status);
		}
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) builder.setResponseExtensions(new Extensions(nonce));
		BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signKey),
				new X509CertificateHolder[] { signHolder }, new Date());
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
	}
}
