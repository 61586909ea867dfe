/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.cms;

import java.security.Security;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

/**
 * CMS EnvelopedData (BouncyCastle): content in SEED-CBC (or 3DES), key sent to each recipient by RSA.
 */
public class EnvelopedData {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private ASN1ObjectIdentifier contentAlg;
	private CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();

	public EnvelopedData(String alg) throws GpkiApiException {
		if ("SEED".equalsIgnoreCase(alg))
			contentAlg = CMSAlgorithm.SEED_CBC;
		else if ("3DES".equalsIgnoreCase(alg))
			contentAlg = CMSAlgorithm.DES_EDE3_CBC;
		else
			throw new GpkiApiException(1001, "unknown algorithm " + alg);
	}

	public void addRecipient(X509Certificate cert) throws GpkiApiException {
		try {
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert.getJceCert()).setProvider("BC"));
		} catch (Exception e) {
			throw new GpkiApiException(4001, e);
		}
	}

	public byte[] generate(byte[] content) throws GpkiApiException {
		try {
			return gen.generate(new CMSProcessableByteArray(content),
					new JceCMSContentEncryptorBuilder(contentAlg).setProvider("BC").build()).getEncoded();
		} catch (Exception e) {
			throw new GpkiApiException(4001, e);
		}
	}

	public byte[] process(byte[] cms, X509Certificate cert, PrivateKey key) throws GpkiApiException {
		try {
			RecipientInformation recipient = new CMSEnvelopedData(cms).getRecipientInfos()
					.get(new JceKeyTransRecipientId(cert.getJceCert()));
			if (recipient == null)
				throw new GpkiApiException(4004, "not a recipient");
			return recipient.getContent(new JceKeyTransEnvelopedRecipient(key.getJceKey()).setProvider("BC"));
		} catch (GpkiApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GpkiApiException(4001, e);
		}
	}
}
