package com.mellenia.backup.sms.data;

import java.io.UnsupportedEncodingException;

/**
 * PduPersister.
 * <li>The messaging provider stores text as iso-8859-1 bytes.</li>
 */
public class PduPersister 
{
	public static byte[] getBytes(String data) {
		try {
			return data.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
}
