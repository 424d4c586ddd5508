/*
 * Hashes strings, byte arrays or whole streams with MD5 and spells the 16-byte digest out as hex.
 * A string goes through its UTF-8 bytes to the byte-array form, a stream is fed in 8 KB chunks,
 * and a null string or array gives null.
 */
package com.torbedor.iReader.tools;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lower-case hex digits. */
public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			return getMD5(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String getMD5(byte[] data) {
		if (data == null) {
			return null;
		}
		MessageDigest digest = newDigest();
		digest.update(data);
		return toHex(digest.digest());
	}

	public static String md5(String str) {
		return getMD5(str);
	}

	/** The digest of what the stream holds, read to its end; null when it can't be read. */
	public static String fileMD5(InputStream in) {
		MessageDigest digest = newDigest();
		byte[] buf = new byte[8192];
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
		} catch (Exception e) {
			LOG.e(e);
			return null;
		} finally {
			// The stream is closed on every path, read failure included, so callers must not use
			// it afterwards.
			FILE.close(in);
		}
		return toHex(digest.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm becomes an unchecked exception instead of a null result.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// High nibble first: byte 0xA5 (-91) is sign-extended by the shift, the 0xf mask
			// leaves 0xa, and the low nibble gives 5, so "a5".
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
