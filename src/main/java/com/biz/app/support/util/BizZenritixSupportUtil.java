/*
 * Converts one named data value in either direction using a mode read from SSOConfig for that
 * name. Mode 1 goes through SeedCipher's fixed encrypt or decrypt routine, mode 2 through
 * CryptoStore's encode64 or decode64, and any other mode returns the data unchanged.
 */
package com.biz.app.support.util;

import zenritix.crypto.km.util.SeedCipher;

import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoStore;

public class BizZenritixSupportUtil {
	public static final int PROCESSING_DECRYPT = 0;
	public static final int PROCESSING_ENCRYPT = 1;
	
	private static final int NONE_ENCRYPT = 0;
	private static final int FIXED_ENCRYPT = 1;
	private static final int ENC_ENCRYPT = 2;
	
	public static String convertData(int processingType,String dataName,String data) throws Exception
	{
		String result = null;
		// The key is info.encrypt. plus dataName, so a dataName of userId reads
		// info.encrypt.userId.
		int enctype = SSOConfig.getInstance().getInteger("info.encrypt." + dataName);
		
		// A processingType other than 0 or 1 matches no case, and the method then returns null.
		switch(processingType) {
		case PROCESSING_DECRYPT:
			if (enctype == FIXED_ENCRYPT)
				result = SeedCipher.doFixedDecrypt(data);
			else if (enctype == ENC_ENCRYPT)
				result = new String(CryptoStore.decode64(data));
			else
				result = data;
			break;
		
		case PROCESSING_ENCRYPT:
			if (enctype == FIXED_ENCRYPT)
				result = SeedCipher.doFixedEncrypt(data);
			else if (enctype == ENC_ENCRYPT) 
				result = CryptoStore.encode64(data.getBytes());
			else
				result = data;
			break;
		}
		
		return result;
	}
}
