package com.nortenor.crypto;

import com.nortenor.util.Base64;
import com.nortenor.util.ByteUtil;

/**
 * A symmetric key and its IV; its parameter bytes are the key followed by the IV.
 */
public class SSOSecretKey {

	private byte[] key;
	private byte[] iv;

	public SSOSecretKey(String algorithm, byte[] key, byte[] iv) {
		this.key = key;
		this.iv = iv;
	}

	/**
	 * key followed by iv, as CipherParameter reads it.
	 */
	public byte[] getParameterBytes() {
		return ByteUtil.concatBytes(key, iv);
	}

	/**
	 * Base64 of the parameter bytes.
	 */
	public String getParameterString() {
		return new String(Base64.encode(getParameterBytes()));
	}
}
