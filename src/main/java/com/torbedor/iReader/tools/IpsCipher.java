package com.torbedor.iReader.tools;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** DES with an eight-character key, for the account token that the server shares. */
public class IpsCipher {

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	static byte[] crypt(int mode, byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher.doFinal(data);
	}

	public static byte[] encryptIPS(byte[] data, String key) {
		try {
			return crypt(Cipher.ENCRYPT_MODE, data, key);
		} catch (Exception e) {
			LOG.E("IpsCipher", "encrypt", e);
			return null;
		}
	}

	/** Decrypts the Base64 data to UTF-8 text; null on failure. */
	public static String decryptIPS(String data, String key) {
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, BASE64.decode(data), key), "UTF-8");
		} catch (Exception e) {
			LOG.E("IpsCipher", "decrypt", e);
			return null;
		}
	}
}
