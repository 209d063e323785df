package com.mellenia.backup.alarm;

import android.content.Context;

import com.mellenia.backup.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The repeat days of a clock alarm, as the clock stores them: bit 0 is Monday, bit 6 Sunday.
 */
public class DaysOfWeek {

	private static final int[] DAY_MAP = new int[] { Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
			Calendar.SUNDAY };

	private int mDays = 0;

	public void set(int days) {
		mDays = days;
	}

	/**
	 * "Never" (or "" without showNever), "Every day", one day's full name or the short names
	 * joined by alarm_day_concat.
	 */
	public String toString(Context context, boolean showNever) {
		if ((mDays & 0x7f) == 0) {
			return showNever ? context.getString(R.string.alarm_never) : "";
		}
		if ((mDays & 0x7f) == 0x7f) {
			return context.getString(R.string.alarm_every_day);
		}
		int count = Integer.bitCount(mDays & 0x7f);
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] names = (count > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((mDays & (1 << i)) != 0) {
				ret.append(names[DAY_MAP[i]]);
				if (--count > 0) {
					ret.append(context.getString(R.string.alarm_day_concat));
				}
			}
		}
		return ret.toString();
	}
}
