package com.torbedor.iReader.tools;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with keys given in Base64: public keys as X.509, private keys as PKCS#8. Results that are bytes
 * come as Base64; failures give null (or false).
 */
public class RsaUtil {

	private static final String TAG = "RsaUtil";
	static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String SIGN_ALGORITHM = "SHA1WithRSA";

	static PublicKey publicKey(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BASE64.decode(key)));
	}

	static PrivateKey privateKey(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(BASE64.decode(key)));
	}

	static byte[] crypt(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	/** Encrypts the UTF-8 text with the public key. */
	public static String encrypt(String content, String publicKey) {
		try {
			return BASE64.encode(crypt(Cipher.ENCRYPT_MODE, publicKey(publicKey), content.getBytes("UTF-8")));
		} catch (Exception e) {
			LOG.E(TAG, "encrypt", e);
			return null;
		}
	}

	/** Decrypts data that the private key of publicKey encrypted, as UTF-8 text. */
	public static String decryptPub(byte[] data, String publicKey) {
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, publicKey(publicKey), data), "UTF-8");
		} catch (Exception e) {
			LOG.E(TAG, "decryptPub", e);
			return null;
		}
	}

	public static String sign(String content, String privateKey) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(privateKey(privateKey));
			signature.update(content.getBytes("UTF-8"));
			return BASE64.encode(signature.sign());
		} catch (Exception e) {
			LOG.E(TAG, "sign", e);
			return null;
		}
	}

	/** True when sign is the Base64 signature of content by the key's owner. */
	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initVerify(publicKey(publicKey));
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(BASE64.decode(sign));
		} catch (Exception e) {
			LOG.E(TAG, "doCheck", e);
			return false;
		}
	}
}
