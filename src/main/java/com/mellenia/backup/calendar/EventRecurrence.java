package com.mellenia.backup.calendar;

import android.text.format.Time;

/**
 * EventRecurrence.
 * <li>The parts of an event's RRULE (RFC 2445) that the repeat text shows, e.g.
 * "FREQ=WEEKLY;BYDAY=MO,WE" or "FREQ=MONTHLY;BYDAY=-1FR". Other parts are skipped.</li>
 */
public class EventRecurrence 
{
	public static final int DAILY 		= 4;
	public static final int WEEKLY 		= 5;
	public static final int MONTHLY 	= 6;
	public static final int YEARLY 		= 7;

	private static final String[] FREQS = {
		"SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"
	};

	/**
	 * Indexed by Time.SUNDAY .. Time.SATURDAY.
	 */
	private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	/** 0 when the rule names no frequency. */
	public int freq;
	/** The week days of BYDAY, as Time.SUNDAY .. Time.SATURDAY. */
	public int[] byday;
	/** The count before each BYDAY day ("-1FR" is -1), 0 when none. */
	public int[] bydayNum;
	public int bydayCount;
	public Time startDate;

	public void setStartDate(Time date) {
		startDate = date;
	}

	public void parse(String recur) {
		freq = 0;
		byday = null;
		bydayNum = null;
		bydayCount = 0;

		for (String part : recur.toUpperCase().split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();

			if (name.equals("FREQ")) {
				for (int i = 0; i < FREQS.length; i++) {
					if (FREQS[i].equals(value)) {
						freq = i + 1;
					}
				}
			} else if (name.equals("BYDAY")) {
				String[] days = value.split(",");
				byday = new int[days.length];
				bydayNum = new int[days.length];
				for (String day : days) {
					day = day.trim();
					int len = day.length();
					int index = len < 2 ? -1 : indexOf(DAYS, day.substring(len - 2));
					if (index < 0) {
						continue;
					}
					try {
						bydayNum[bydayCount] = len == 2 ? 0 : Integer.parseInt(day.substring(0, len - 2).replace("+", ""));
					} catch (NumberFormatException e) {
						continue;
					}
					byday[bydayCount++] = index;
				}
			}
		}
	}

	/**
	 * Weekly on Monday to Friday, no count on any of them.
	 */
	public boolean repeatsOnEveryWeekDay() {
		if (freq != WEEKLY || bydayCount != 5) {
			return false;
		}
		for (int i = 0; i < bydayCount; i++) {
			if (byday[i] == Time.SUNDAY || byday[i] == Time.SATURDAY || bydayNum[i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
