package com.mellenia.backup.sms.data;

import java.io.UnsupportedEncodingException;

/**
 * EncodedStringValue.
 * <li>Text bytes of a message with the MIBenum number of their character set.</li>
 */
public class EncodedStringValue 
{
	private static final int ANY_CHARSET = 0;

	private static final int[] MIBENUMS = {
		3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 106, 1000, 1015, 2026
	};

	private static final String[] MIME_NAMES = {
		"us-ascii", "iso-8859-1", "iso-8859-2", "iso-8859-3", "iso-8859-4", "iso-8859-5",
		"iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "shift_JIS", "utf-8",
		"iso-10646-ucs-2", "utf-16", "big5"
	};

	private int mCharacterSet;
	private byte[] mData;

	public EncodedStringValue(int charset, byte[] data) {
		mCharacterSet = charset;
		mData = data;
	}

	/**
	 * Decodes with the character set; an unknown one falls back to iso-8859-1.
	 */
	public String getString() {
		if (mCharacterSet != ANY_CHARSET) {
			for (int i = 0; i < MIBENUMS.length; i++) {
				if (MIBENUMS[i] == mCharacterSet) {
					try {
						return new String(mData, MIME_NAMES[i]);
					} catch (UnsupportedEncodingException e) {
						break;
					}
				}
			}
			try {
				return new String(mData, "iso-8859-1");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return new String(mData);
	}
}
