/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.ivs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.exception.GpkiApiException;

/**
 * Asks the IVS server of the conf file (<code>ivs.host</code>, <code>ivs.port</code>) about a certificate
 * and checks its signed answer with <code>ivs.cert.path</code> and the nonce. Messages: a 4-byte length,
 * then DER; request SEQUENCE { nonce, target, requester }, answer SEQUENCE { tbs SEQUENCE { nonce, status,
 * description }, sigAlg, signature }; status 0 is valid.
 */
public class VerifyCert {
	private Properties conf = new Properties();
	private X509Certificate myCert;

	public VerifyCert(String confPath) throws GpkiApiException {
		try {
			InputStream in = new FileInputStream(confPath);
			try {
				conf.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new GpkiApiException(6002, e);
		}
	}

	public void setMyCert(X509Certificate cert) throws GpkiApiException {
		myCert = cert;
	}

	public void verify(X509Certificate cert) throws GpkiApiException {
		ASN1Sequence tbs;
		try {
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			byte[] req = new DERSequence(new ASN1Encodable[] { new DEROctetString(nonce),
					ASN1Primitive.fromByteArray(cert.getCert()), ASN1Primitive.fromByteArray(myCert.getCert()) }).getEncoded();
			byte[] res;
			Socket socket = new Socket(conf.getProperty("ivs.host").trim(), Integer.parseInt(conf.getProperty("ivs.port").trim()));
			try {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(req.length);
				out.write(req);
				out.flush();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				res = new byte[in.readInt()];
				in.readFully(res);
			} finally {
				socket.close();
			}
			ASN1Sequence answer = ASN1Sequence.getInstance(res);
			tbs = ASN1Sequence.getInstance(answer.getObjectAt(0));
			InputStream in = new FileInputStream(conf.getProperty("ivs.cert.path").trim());
			Signature sig = Signature.getInstance("SHA256withRSA");
			try {
				sig.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey());
			} finally {
				in.close();
			}
			sig.update(tbs.getEncoded());
			if (!sig.verify(DERBitString.getInstance(answer.getObjectAt(2)).getBytes())
					|| !Arrays.equals(nonce, ASN1OctetString.getInstance(tbs.getObjectAt(0)).getOctets()))
				throw new GpkiApiException(6003, "IVS answer fails its signature or nonce check");
		} catch (GpkiApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GpkiApiException(6002, e);
		}
		int status = ASN1Integer.getInstance(tbs.getObjectAt(1)).intValueExact();
		if (status != 0)
			throw new GpkiApiException(6100 + status, ((ASN1String) tbs.getObjectAt(2)).getString());
	}
}
