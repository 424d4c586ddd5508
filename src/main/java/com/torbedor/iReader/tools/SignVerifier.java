package com.torbedor.iReader.tools;

/** Checks a server's RSA signature; see RsaUtil.doCheck. */
public class SignVerifier {

	public static boolean doCheck(String content, String sign, String publicKey) {
		return RsaUtil.doCheck(content, sign, publicKey);
	}
}
