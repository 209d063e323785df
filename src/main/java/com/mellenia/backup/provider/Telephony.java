package com.mellenia.backup.provider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * Telephony.
 * <li>The messaging provider's names that the SMS screens and the contacts cache use.</li>
 */
public final class Telephony 
{
	/**
	 * The threads of the messaging provider.
	 */
	public static final class Threads {
		public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
	}

	public static final class Mms {
		/**
		 * "Name <addr>": group 2 is the address.
		 */
		public static final Pattern NAME_ADDR_EMAIL_PATTERN =
			Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

		/**
		 * The address part of "Name <addr>", else the whole string.
		 */
		public static String extractAddrSpec(String address) {
			Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
			if (match.matches()) {
				return match.group(2);
			}
			return address;
		}

		public static boolean isEmailAddress(String address) {
			if (TextUtils.isEmpty(address)) {
				return false;
			}
			return Patterns.EMAIL_ADDRESS.matcher(extractAddrSpec(address)).matches();
		}
	}
}
