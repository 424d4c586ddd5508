/*
 * Encrypts UTF-8 text of any length with an RSA key given in Base64 by cutting its bytes into
 * pieces that each fit one padded block, encrypting each piece on its own and joining the outputs
 * before the Base64 step. Both public methods decode their key through RsaUtil and share one
 * private routine; any failure is logged and gives null.
 */
package com.torbedor.iReader.tools;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

/** RSA over text longer than one block: the blocks' results joined, in Base64. */
public class LongRsaCipher {

	/** PKCS#1 padding takes 11 bytes of each block. */
	private static final int PADDING = 11;

	public static String encryptLongStringByPublicKey(String content, String publicKey) {
		try {
			return encrypt(content, RsaUtil.publicKey(publicKey));
		} catch (Exception e) {
			LOG.E("LongRsaCipher", "encrypt", e);
			return null;
		}
	}

	public static String encryptLongStringByPrivateKey(String content, String privateKey) {
		try {
			return encrypt(content, RsaUtil.privateKey(privateKey));
		} catch (Exception e) {
			LOG.E("LongRsaCipher", "encrypt", e);
			return null;
		}
	}

	private static String encrypt(String content, Key key) throws Exception {
		byte[] data = content.getBytes("UTF-8");
		// For a 1024-bit modulus this is 128 - 11 = 117 bytes of plain text per block.
		int block = ((RSAKey) key).getModulus().bitLength() / 8 - PADDING;
		Cipher cipher = Cipher.getInstance(RsaUtil.TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// doFinal leaves the cipher initialised, so one cipher serves every piece; e.g. 300 bytes
		// with 117-byte blocks give pieces of 117, 117 and 66, each turned into a 128-byte output.
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return BASE64.encode(out.toByteArray());
	}
}
