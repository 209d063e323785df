package com.mellenia.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time text for file names and screens.
 */
public class Datetime {

	/**
	 * Today's date as yyyyMMdd, usable in a file name. The backup, the restore and the browse
	 * screens each build the dated file name anew from it, so it names one file a day.
	 */
	public static String getCurrentDatetime2() {
		return longToDateString("yyyyMMdd", System.currentTimeMillis());
	}

	/** A time in milliseconds as yyyy-MM-dd HH:mm:ss. */
	public static String longToString(long time) {
		return longToDateString("yyyy-MM-dd HH:mm:ss", time);
	}

	/** A time in milliseconds in the given SimpleDateFormat pattern. */
	public static String longToDateString(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/** The time of day of a time in milliseconds, as HH:mm. */
	public static String getTime(long time) {
		return longToDateString("HH:mm", time);
	}
}
