/*
 * Creates, caches and hands out the single CryptoApi implementation the application uses, and
 * checks the product license with it. getCryptoApi maps the crypto.type setting to a class name
 * and instantiates that class reflectively. It names and initialises the object, then keeps it for
 * every later call. checkLicense reads the license file and decodes it into an ASN.1 sequence of
 * fields. It runs the LicenseChecker field checks, then has the given CryptoApi verify the
 * signature field against the other fields with an embedded public key.
 */
package com.nortenor.crypto;

import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.metadata.CredentialRepository;
import com.nortenor.provider.ProviderFactory;
import com.nortenor.provider.ServiceProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

public class CryptoApiFactory {
	private final static Logger log = Logger.getLogger(CryptoApiFactory.class);
	
	/**
	 * Positions of the fields in the license ASN.1 sequence; checkLicense uses the same ints,
	 * boxed, as keys of its field map.
	 */
	public static int LICENSE_VERSION		= 0;		
	public static int LICENSE_SOFTWARE_NAME	= 1;	
	public static int LICENSE_COMP_NAME		= 2;	
	public static int LICENSE_SERIAL_NUM	= 3;	
	public static int LICENSE_HOST_ID		= 4;	
	public static int LICENSE_IP			= 5;	
	public static int LICENSE_TIME			= 6;	
	public static int LICENSE_SIGNATURE		= 7;	

	public static final String LIB_GPKI="GPKI";
	public static final String LIB_NPKI="NPKI";

	/**
	 * Values of the crypto.type setting that select a built-in implementation class in
	 * getCryptoApi.
	 */
	public static final String CRYPTO_DEFAULT="DEFAULT";
	public static final String CRYPTO_DS="DREAM";
	public static final String CRYPTO_GPKI="GPKI";
	public static final String CRYPTO_JCAOS="JCAOS";

	private CryptoApiFactory() { }

	/**
	 * Set only after a fully initialised object exists, and read and written only inside the
	 * synchronized getCryptoApi.
	 */
	private static CryptoApi instance = null;
	
	public static synchronized CryptoApi getCryptoApi() throws CryptoApiException
	{
		try {
			if(instance!=null)
				return instance;
			String type = SSOConfig.getInstance().getProperty("crypto.type");
			String className=null;

			// Any other non-null type takes its class from the crypto.class setting; a missing
			// crypto.type yields no class at all.
			if(CRYPTO_GPKI.equals(type))
				className = "com.nortenor.crypto.api.GpkiCryptoApi";
			else if(CRYPTO_DS.equals(type))
				className = "com.nortenor.crypto.api.DSCryptoApi";
			else if(CRYPTO_DEFAULT.equals(type)){
				className = "com.nortenor.crypto.api.DefaultCryptoApi";
			}
			else if(CRYPTO_JCAOS.equals(type))
				className = "com.soltato.crypto.api.JCAOSCryptoApi";
			else if(type!=null)
				className = SSOConfig.getInstance().getProperty("crypto.class");

			// Nothing is cached in this case, so each later call reads the configuration again.
			if(className==null)
				return null;

			log.debug("Loading CryptoAPI class : "+className);
			Class c = Class.forName(className);

			// The class needs an accessible no-argument constructor, and it must implement
			// CryptoApi or the cast fails.
			CryptoApi cryptoApi= (CryptoApi)(c.newInstance());
			cryptoApi.setCryptoName(type);
			// The instance is stored only after both init calls succeed, so a failure leaves the
			// cache empty and the next call retries from scratch.
			cryptoApi.init(CredentialRepository.getCredential(SSOConfig.getSiteName()));
			if(cryptoApi instanceof CryptoStore) ((CryptoStore)cryptoApi).init(SSOConfig.getInstance());
			instance=cryptoApi;
			return instance;
		} catch (Exception e) {
			// Every failure is wrapped here, including a missing class, a failed cast and an init
			// error.
			throw new CryptoApiException(e);
		}
	}

	public static void checkLicense(CryptoApi api) throws CryptoApiException{

		String filename = SSOConfig.getInstance().getHomeDirPath("license.path");
		log.debug("License Check filename :"+filename);
		ASN1InputStream str;
		try{
			String raw = LicenseChecker.getFile(filename);
			if(raw.equals(""))	
				throw new CryptoApiException(LicenseChecker.NO_LICENSE_FILE);
			str = new ASN1InputStream(
					Util.decode(raw));
		}catch(IOException e){
			throw new CryptoApiException(LicenseChecker.NO_LICENSE_FILE);
		}catch(Exception e){
			throw new CryptoApiException(LicenseChecker.NO_LICENSE_WRONG);
		}
		ASN1Sequence sequence;
		try{
			sequence =(ASN1Sequence) str.readObject();
		}catch(IOException e){
			throw new CryptoApiException(
					LicenseChecker.NO_LICENSE_WRONG,e);
		}
		ByteArrayOutputStream bOuts = new ByteArrayOutputStream();
		StringBuffer buf = new StringBuffer(100); 
		Map m = new HashMap();
		// Only octet-string elements are stored, keyed by their position, so a non-octet element
		// leaves a gap that later map lookups see as null.
		for(int i=0;i<sequence.size();i++){
			if(sequence.getObjectAt(i) instanceof ASN1OctetString){
				ASN1OctetString octetString = 
					ASN1OctetString.getInstance(sequence.getObjectAt(i));
				String str1;
				try {
					byte []bb=octetString.getOctets();
					str1  = new String(new String(bb, "UTF-8").getBytes());
				} catch (java.io.UnsupportedEncodingException e) {
					str1 = new String(octetString.getOctets());
				}
				m.put(i, str1);		
				// Every field except the signature is appended in sequence order; these
				// concatenated bytes are the message the signature must match, so order and
				// content must stay exactly as stored.
				if(i!=LICENSE_SIGNATURE){
					try {
						bOuts.write(octetString.getOctets());
						buf.append(str1);
					} catch (IOException e) {
						e.printStackTrace();
					}// append licence content
				}
			}
		}
		byte[] licenseBytes = bOuts.toByteArray();
		log.debug("license info :"+ buf);
		// The field checks run before the signature check, and each one reads the map directly. A
		// missing field therefore ends in a NullPointerException, not a CryptoApiException.
		LicenseChecker.checkVersion(m);
		LicenseChecker.checkSoftName(m);
		LicenseChecker.checkComp(m);
		LicenseChecker.checkLimit(m);
		
		// public key that verifies the license signature
		String publicKeyText ="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCVv6ywuzBbn0qkRew4CD3tJYhDBSy+a6+Uk4EfQMxNJxU3OuASX/SWG4o2RG+ZFdBO7SB+GUQcCnB+yA2GWoDPxp6MZn5FbO6VVQu0qd+FW4FhUxyb16DPgVOMmQ8LKJ3HGaOnyWTbOvzLKs/LlNrIRbh9ks9J6Rb3ZLa92MetLQIDAQAB";
		// The signature is checked against this fixed key, not the site credential passed to init.
		byte[] publicKey = Util.decode(publicKeyText);
		byte[] signature = Util.decode( (String)m.get(LICENSE_SIGNATURE) );

		// Throws if the signature does not match, which aborts the license check.
		api.verify( publicKey,signature,licenseBytes );
		log.info("The license file is verified");
	}
	
	/**
	 * Each check reads fields from the position-keyed map, and a failed check throws
	 * CryptoApiException with NO_LICENSE_WRONG.
	 */
	static class LicenseChecker {

		public static String NO_LICENSE =
			"This product does not have a license.\nIf you want to get a license, " +
			"connect to ExampleVendor\nTel : 00-0000-0000";

		public static String  NO_LICENSE_DSTK =
			"The license file is not for MagicPS.\n" +
			"Please, Connect to ExampleVendor\nTel : 00-0000-0000";

		public static String NO_LICENSE_FILE = 
			"The license file does not exist.\n" +
			"Please, Connect to ExampleVendor\nTel : 00-0000-0000";

		public static String NO_LICENSE_WRONG = 
			"The license file is wrong.\nPlease, Connect to ExampleVendor" +
			"\nTel : 00-0000-0000";

		public static String NO_LICENSE_EXPIRED =
			"The license file is expired.\nPlease, Connect to ExampleVendor\n" +
			"Tel : 00-0000-0000";

		public static String NO_LICENSE_SSO =
			"This product does not have a SSO license.\nIf you want to get a " +
			"license, connect to ExampleVendor\nTel : 00-0000-0000";

		public static String NO_LICENSE_EAM =
			 "This product does not have a EAM license.\nIf you want to get a " +
			 "license, connect to ExampleVendor\nTel : 00-0000-0000";

		/**
		 * Lines are joined without separators, so line breaks in the file vanish before decoding.
		 * A missing file raises FileNotFoundException, which is an IOException.
		 */
		private static String getFile(String filename) throws IOException {
			File file = new File(filename);
			BufferedReader reader = null;
			StringBuffer contents = new StringBuffer();
			try {
				reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(file)));

				String text = null;
				while ((text = reader.readLine()) != null) 	{
					contents.append(text);
				}
			} finally {
				if(reader!=null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return contents.toString();
		}
		public static void checkVersion(Map m)
				throws CryptoApiException {
			String v = (String) m.get(LICENSE_VERSION );
			if(v==null)
				return;			
			// The comparison is on strings, not numbers: "3" and "4" pass and "2" fails, but "10"
			// also fails because '1' sorts before '3'. An absent version passes.
			if(v.compareTo("3") <0)
				throw new CryptoApiException(NO_LICENSE_WRONG);

		}
		public static void checkSoftName(Map m)
				throws CryptoApiException {
			String name = (String) m.get(LICENSE_SOFTWARE_NAME );
			if(!name.equals("MagicSSO"))
				throw new CryptoApiException(NO_LICENSE_WRONG);
		}
		public static void checkComp(Map m)
				throws CryptoApiException {
			String compname = (String) m.get(LICENSE_COMP_NAME );
			String serial = (String) m.get(LICENSE_SERIAL_NUM );
			if(compname.equals("") || serial.equals(""))
				throw new CryptoApiException(NO_LICENSE_WRONG);
		}
		public static void checkLimit(Map m)
				throws CryptoApiException {
			String time = (String) m.get(LICENSE_TIME );
			String destAddr = (String) m.get(LICENSE_IP );
			// At least one of expiry date and IP must be present. Each one that is present is then
			// checked on its own.
			if((time.equals("") && destAddr.equals("") ))
				throw new CryptoApiException(NO_LICENSE_WRONG);
			if(!time.equals("")){
				checkExpired(m);
			}
			if(!destAddr.equals("")){
				checkHostName(m);
			}
		}
		public static void checkExpired(Map m)
				throws CryptoApiException {
			String time = (String) m.get(LICENSE_TIME );
			// The date parses to midnight at the start of the named day, so the license fails from
			// then on. A date that cannot be parsed makes the check pass.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			java.util.Date d;
			try {
				d = df.parse(time);
			} catch (ParseException e) {
				return;
			}
			java.util.Date current = new java.util.Date();
			long l = current.getTime();
			long exp = d.getTime();
			if(l > exp)
				throw new CryptoApiException(NO_LICENSE_WRONG);

		}

		public static void checkHostName(Map m)
				throws CryptoApiException {
			String destAddr = (String) m.get(LICENSE_IP );
			try{
				// Resolves the addresses of the name printed by the operating system's hostname
				// command. One of them must equal the licensed IP string exactly. If the name
				// cannot be resolved, the check passes.
				java.net.InetAddress[] candAddresses =
						Inet4Address.getAllByName(getHostName());
				boolean isV = false;
				for (int i = 0; i < candAddresses.length; i++) {
					java.net.InetAddress curr = candAddresses[i];
					log.debug("Local Address: " + curr.getHostAddress());
					if (destAddr.equals(curr.getHostAddress())) {
						isV = true;
						break;
					}
				}
				if(!isV){
					throw new CryptoApiException(NO_LICENSE_WRONG);
				}
			}catch( java.net.UnknownHostException e){
				return ;
			}
		}
		private static String getHostName() 
		{
			BufferedReader reader = null;
			Process process = null;
			try {
				// Only the first output line is read. An IOException is printed and yields null.
				process = Runtime.getRuntime().exec("hostname");
				reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				return reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Builds a service provider through ProviderFactory and discards it, printing any exception.
	 */
	public static void main(String[] s)
	{
		try{
		ServiceProvider sp = (ServiceProvider) 
				ProviderFactory.getProvider();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
