package com.torbedor.iReader.tools;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES over text, with keys derived from a seed; the cipher text is Base64. */
public class CryptoUtil {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** A 128-bit key from the seed's SHA-256, in Base64. */
	public static String getSecretKey(String seed) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			return BASE64.encode(Arrays.copyOf(hash, 16));
		} catch (Exception e) {
			LOG.E("CryptoUtil", "getSecretKey", e);
			return null;
		}
	}

	public static String encrypt(String content, String key) throws Exception {
		return BASE64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8")));
	}

	public static String decrypt(String content, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(BASE64.decode(content)), "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(BASE64.decode(key), "AES"));
		return cipher;
	}
}
