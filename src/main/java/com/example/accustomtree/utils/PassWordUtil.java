/*
 * Hashes text to a 32-character lower-case hex MD5 string; a null text throws.
 */
package com.example.accustomtree.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PassWordUtil {

	/**
	 * Lower-case hex of the MD5 digest of text's UTF-8 bytes.
	 */
	public static String MD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : hash) {
				// The & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff", and %02x
				// keeps the leading zero, so 10 prints as "0a".
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
