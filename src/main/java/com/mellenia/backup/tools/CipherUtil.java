package com.mellenia.backup.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the backup password that the file header carries.
 */
public class CipherUtil {

	/** The MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits. */
	public static String encodeByMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
