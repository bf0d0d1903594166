/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex text, or null if MD5 is
 * unavailable.
 */
package com.taldarix.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string as 32 lower-case hex digits.
 */
public class MD5Util {

	public static String MD5(String s) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				// Masking plus %02x gives two digits per byte, so -1 becomes ff, 10 becomes 0a,
				// and the result has 32 characters.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
