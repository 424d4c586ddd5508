/*
 * Encrypts files with AES in a stream. getRandomKey makes the text key, whose UTF-8 bytes
 * encryptFile uses as the AES key.
 */
package com.torbedor.iReader.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 of files, with random sixteen-character keys. */
public class AesUtil {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String getRandomKey() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			// Sixteen characters from this ASCII set make sixteen UTF-8 bytes, which is the
			// 16-byte key length of AES-128.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** Writes src encrypted with the key to dst. */
	public static boolean encryptFile(String key, String src, String dst) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		InputStream in = new FileInputStream(src);
		// Bytes written to this stream are encrypted on the way out. Closing it writes the last
		// padded block, so the output file is complete only after the close in finally.
		OutputStream out = new CipherOutputStream(new FileOutputStream(dst), cipher);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			FILE.close(in);
			FILE.close(out);
		}
		return true;
	}
}
