/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.cms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * CMS SignedData (BouncyCastle): generate signs the message with SHA-1/RSA and carries the signer's
 * certificate; verify checks every signer against its certificate in the data.
 */
public class SignedData {
	private byte[] message;
	private List<X509Certificate> signers = new ArrayList<X509Certificate>();
	private List<SignerInformation> infos = new ArrayList<SignerInformation>();

	public void setMessage(byte[] message) throws GpkiApiException {
		this.message = message;
	}

	public byte[] generate(X509Certificate cert, PrivateKey key) throws GpkiApiException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA1withRSA").build(key.getJceKey()), cert.getJceCert()));
			gen.addCertificates(new JcaCertStore(Collections.singletonList(cert.getJceCert())));
			return gen.generate(new CMSProcessableByteArray(message), true).getEncoded();
		} catch (Exception e) {
			throw new GpkiApiException(4001, e);
		}
	}

	public void verify(byte[] cms) throws GpkiApiException {
		List<byte[]> certs = new ArrayList<byte[]>();
		signers.clear();
		infos.clear();
		try {
			message = Standin.verifySignedData(cms, certs, infos);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
		for (byte[] der : certs)
			signers.add(new X509Certificate(der));
	}

	public X509Certificate getSignerCert(int idx) throws GpkiApiException {
		return idx < signers.size() ? signers.get(idx) : null;
	}

	/**
	 * The signer's signingTime attribute as a Date, or null.
	 */
	public Object getSigningTime(int idx) throws GpkiApiException {
		return idx < infos.size() ? Standin.signingTime(infos.get(idx)) : null;
	}

	public byte[] getMessage() throws GpkiApiException {
		return message;
	}
}
