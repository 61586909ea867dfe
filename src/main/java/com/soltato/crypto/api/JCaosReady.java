/*
 * Loads certificates and private keys from files for the crypto API. readCert parses a certificate
 * from a file's bytes. readPriKey either decrypts a password-protected PKCS8 key or parses an
 * unprotected one. The class also holds shared static slots for data and for certificate and key
 * pairs, plus console helpers gated by printLog. main installs the JCAOSProvider first and then
 * reads a key file with a password.
 */
package com.soltato.crypto.api;

import com.soltato.jcaos.jce.provider.JCAOSProvider;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.x509.X509Certificate;

public class JCaosReady
{
	/**
	 * When false, println and print write nothing. printStackTrace ignores it and always prints
	 * the FAIL marker and trace.
	 */
	static boolean printLog = true;
	
	static	void println(String msg)
		{if(printLog == true) System.out.println(msg);}
	
	static	void print(String msg)
		{if(printLog == true) System.out.print(msg);}
	
	public 	static	void	printStackTrace(Exception e)
	{
		System.out.println(FAIL);
		e.printStackTrace();
	}
	
	public static	String	TAB1	= "  ";
	public static	String	TAB2	= "    ";
	public static	String	TAB3	= "      ";
	public static	String	OK		= " ... ok";
	public static	String	FAIL	= " ... fail";
	
	public 	static	byte[]								data    = null;
	public 	static	byte[]								derData = null;
	
	public 	static	X509Certificate						rsaSignCert          		= null;
	public 	static	PKCS8PrivateKeyInfo					rsaSignPriKey		 		= null;
	public 	static	X509Certificate						rsa2048SignCert          	= null;
	public 	static	PKCS8PrivateKeyInfo					rsa2048SignPriKey			= null;
	public 	static	X509Certificate						kcdsaSignCert          		= null;
	public 	static	PKCS8PrivateKeyInfo					kcdsaSignPriKey				= null;
	
	public 	static	X509Certificate						npkiKmCert          		= null;
	public 	static	PKCS8PrivateKeyInfo					npkiKmPriKey				= null;
	public 	static	X509Certificate						npki2048KmCert          	= null;
	public 	static	PKCS8PrivateKeyInfo					npki2048KmPriKey			= null;
	
	public 	static	X509Certificate						gpkiKmCert          		= null;
	public 	static	PKCS8PrivateKeyInfo					gpkiKmPriKey				= null;
	
	public	static	X509Certificate		readCert(String path)		throws Exception
		{ return X509Certificate.getInstance(FileUtil.read(path)); }
	
	public	static	PKCS8PrivateKeyInfo	readPriKey(String path,String password)	throws Exception
		{
			// The password is given to PKCS8, which decrypts the file's key bytes into the key
			// info.
			PKCS8 pkcs8 = new PKCS8(password);
			return pkcs8.decrypt(FileUtil.read(path));
		}
	
	public	static	PKCS8PrivateKeyInfo	readPriKey(String path)	throws Exception
		{
			// For a key file stored without a password: the bytes are parsed directly.
			return PKCS8PrivateKeyInfo.getInstance(FileUtil.read(path));
		}
	
	public static void main(String[] args)
	{
		System.out.println(" ############################## ");
		System.out.println(" readPriKey START ~~~~~ ");
		try
		{
			JCAOSProvider.installProvider(false);
			readPriKey("C:/2_WORK/DEPLOY18/0_Agent_JCAOS/WEB-INF/soltato/agent/cert/kmPri.key", "KEY_PASSWORD");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
