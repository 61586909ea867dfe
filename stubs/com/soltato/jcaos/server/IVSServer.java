// Stand-in for the IVS server that the JCAOS, DSToolkit and GPKI API toolkits ask; written for tests and runs on this machine.
package com.soltato.jcaos.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import com.soltato.standin.Standin;

/**
 * Answers IVS requests on 127.0.0.1 from a CA certificate and its revocation list, signing each answer
 * with SHA256withRSA. The protocol is the one of the JCAOS stand-ins <code>IVSReqMsgGenerator</code>,
 * <code>IVSP</code> and <code>IVSResMsg</code>: asked a length-prefixed DER SEQUENCE { nonce, certificate,
 * requester's certificate }, it answers SEQUENCE { SEQUENCE { nonce, status, text }, algorithm, signature };
 * status 0 valid, 1 revoked, 2 unknown, 3 out of date, 9 malformed.
 */
public class IVSServer {
	private final static Logger log = Logger.getLogger(IVSServer.class);

	private X509Certificate ca;
	private X509CRL crl;
	private PrivateKey signKey;
	private ServerSocket server;

	public IVSServer(X509Certificate ca, X509CRL crl, PrivateKey signKey) {
		this.ca = ca;
		this.crl = crl;
		this.signKey = signKey;
	}

	/**
	 * Starts the server from files: <code>&lt;port&gt; &lt;CA certificate&gt; &lt;CRL&gt; &lt;CA key&gt; &lt;key password&gt;</code>
	 * (X.509 and CRL in DER or PEM, the key password-protected PKCS#8).
	 */
	public static void main(String[] args) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ca = (X509Certificate) cf.generateCertificate(new FileInputStream(args[1]));
		X509CRL crl = (X509CRL) cf.generateCRL(new FileInputStream(args[2]));
		int port = new IVSServer(ca, crl, Standin.readPriKey(args[3], args[4])).start(Integer.parseInt(args[0]));
		log.info("IVS server on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/**
	 * Listens on the port (0: a free one) and returns it.
	 */
	public synchronized int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						if (!server.isClosed()) log.error("IVS connection failed", e);
					}
				}
			}
		}, "ivs-server");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		if (server != null) server.close();
	}

	private void serve(Socket socket) throws IOException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] request = new byte[in.readInt()];
			in.readFully(request);
			byte[] answer = answer(request);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(answer.length);
			out.write(answer);
			out.flush();
		} finally {
			socket.close();
		}
	}

	private byte[] answer(byte[] request) throws IOException {
		byte[] nonce = new byte[0];
		int status;
		String text;
		try {
			ASN1Sequence req = ASN1Sequence.getInstance(request);
			nonce = ASN1OctetString.getInstance(req.getObjectAt(0)).getOctets();
			X509Certificate target = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(req.getObjectAt(1).toASN1Primitive().getEncoded()));
			if (!target.getIssuerX500Principal().equals(ca.getSubjectX500Principal()) || !signedByCa(target)) {
				status = 2;
				text = "unknown certificate";
			} else if (!withinValidity(target)) {
				status = 3;
				text = "certificate out of its validity period";
			} else if (crl.isRevoked(target)) {
				status = 1;
				text = "revoked certificate";
			} else {
				status = 0;
				text = "valid certificate";
			}
		} catch (Exception e) {
			status = 9;
			text = "malformed request";
		}
		try {
			ASN1Sequence tbs = new DERSequence(new ASN1Encodable[] { new DEROctetString(nonce),
					new ASN1Integer(status), new DERUTF8String(text) });
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(signKey);
			sig.update(tbs.getEncoded());
			return new DERSequence(new ASN1Encodable[] { tbs,
					new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
					new DERBitString(sig.sign()) }).getEncoded();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private boolean signedByCa(X509Certificate cert) {
		try {
			cert.verify(ca.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean withinValidity(X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
