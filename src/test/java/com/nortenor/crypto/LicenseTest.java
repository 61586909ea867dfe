/*
 * Checks that CryptoApiFactory.checkLicense refuses licenses. Each case writes a Base64 DER file
 * into a temporary folder, points license.path in the shared SSOConfig at it and expects a
 * CryptoApiException, with its message compared where one is given. restore resets the factory and
 * reloads the configuration after each test, so neither the back end nor license.path carries over
 * to later tests.
 */
package com.nortenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApiFactory.LicenseChecker;
import com.nortenor.crypto.api.CryptoBackEndTest;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.util.Base64;

public class LicenseTest {
	private static final String SETTINGS = "home/idp/cfg/dsserver.properties";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Base64 DER of version, product, company, serial, host id, IP, expiry and signature. */
	private static byte[] license(String product, String company, String ip, String time) throws Exception {
		// Each field is an OCTET STRING of UTF-8 bytes in this fixed order, with version and
		// serial fixed and host id empty.
		ASN1EncodableVector v = new ASN1EncodableVector();
		String[] fields = { "3", product, company, "1", "", ip, time, new String(Base64.encode(new byte[128])) };
		for (int i = 0; i < fields.length; i++) v.add(new DEROctetString(fields[i].getBytes("UTF-8")));
		return new DERSequence(v).getEncoded();
	}

	@After
	public void restore() throws Exception {
		CryptoBackEndTest.resetFactory();
		SSOConfig.getInstance().loadConfigure(SETTINGS);
	}

	private void assertRefused(CryptoApi api, byte[] der, String message) throws Exception {
		File file = new File(folder.getRoot(), "license.key");
		// A null der means no file; delete leaves license.path pointing at a missing file.
		if (der == null) file.delete();
		else Files.write(file.toPath(), Base64.encode(der));
		((Properties) SSOConfig.getInstance().getConfig()).setProperty("license.path", file.getAbsolutePath());
		try {
			// Reaching fail means the license passed; fail throws an AssertionError, not a
			// CryptoApiException, so the catch below does not swallow it.
			CryptoApiFactory.checkLicense(api);
			fail("license accepted by " + api.getClass().getSimpleName() + ": " + message);
		} catch (CryptoApiException e) {
			// A null message accepts any refusal, for cases whose reason depends on the back end
			// or on which check runs first.
			if (message != null) assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Every license is refused (the IP one by IP or signature), the well-formed one at its signature
	 * by each back end that the factory makes.
	 */
	@Test
	public void licenseRefused() throws Exception {
		CryptoApi api = CryptoBackEndTest.backEnd(SETTINGS, "crypto.type", "DEFAULT");
		assertRefused(api, null, LicenseChecker.NO_LICENSE_FILE);
		byte[] good = license("MagicSSO", "KINS", "", "2999-12-31");
		// Cutting 10 bytes off the end leaves DER that does not parse, which must be refused as a
		// wrong license.
		assertRefused(api, Arrays.copyOf(good, good.length - 10), LicenseChecker.NO_LICENSE_WRONG);
		assertRefused(api, license("OtherSSO", "KINS", "", "2999-12-31"), LicenseChecker.NO_LICENSE_WRONG);
		assertRefused(api, license("MagicSSO", "", "", "2999-12-31"), LicenseChecker.NO_LICENSE_WRONG);
		assertRefused(api, license("MagicSSO", "KINS", "", "2000-01-01"), LicenseChecker.NO_LICENSE_WRONG);
		assertRefused(api, license("MagicSSO", "KINS", "", ""), LicenseChecker.NO_LICENSE_WRONG);
		// An IP is given here, so the refusal may come from the IP check or from the signature.
		assertRefused(api, license("MagicSSO", "KINS", "0.0.0.0", ""), null);
		assertRefused(api, good, "Invalid License signature");
		// The same well-formed license against each other back end, whatever its message.
		String[] types = { "DREAM", "GPKI", "JCAOS" };
		for (int i = 0; i < types.length; i++)
			assertRefused(CryptoBackEndTest.backEnd(SETTINGS, "crypto.type", types[i]), good, null);
	}
}
