/*
 * Null-tolerant string checks used across the app: emptiness, digits only and dotted IPv4, plus a
 * book-name helper that defers to PATH.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;

import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern IP_ADDRESS = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** Also true for the text "null", as JSON values give it. */
	public static boolean isEmptyNull(String str) {
		return isEmpty(str) || "null".equalsIgnoreCase(str);
	}

	public static String getNoneNullString(String str) {
		return str == null ? "" : str;
	}

	public static boolean isNumber(String str) {
		if (isEmpty(str)) {
			return false;
		}
		// Character.isDigit accepts any Unicode digit, not only 0-9; null or empty gives false.
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** True for a dotted IPv4 address. */
	public static boolean isIpAddress(String str) {
		return str != null && IP_ADDRESS.matcher(str).matches();
	}

	public static String getBookNameNoQuotation(String bookName) {
		return PATH.getBookNameNoQuotation(bookName);
	}
}
