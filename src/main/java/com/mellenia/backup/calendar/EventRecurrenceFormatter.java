package com.mellenia.backup.calendar;

import java.text.DateFormatSymbols;

import android.content.res.Resources;

import com.mellenia.backup.R;

/**
 * EventRecurrenceFormatter.
 * <li>The repeat text of an event's recurrence, e.g. "Weekly on Monday, Wednesday".</li>
 */
public class EventRecurrenceFormatter 
{
	private static final int[] DAY_NAMES = {
		R.string.day_of_week_long_sunday, R.string.day_of_week_long_monday,
		R.string.day_of_week_long_tuesday, R.string.day_of_week_long_wednesday,
		R.string.day_of_week_long_thursday, R.string.day_of_week_long_friday,
		R.string.day_of_week_long_saturday
	};

	/**
	 * Null for a rule more often than daily, or weekly with neither BYDAY nor a start date.
	 */
	public static String getRepeatString(Resources r, EventRecurrence recurrence) {
		switch (recurrence.freq) {
			case EventRecurrence.DAILY:
				return r.getString(R.string.daily);
			case EventRecurrence.WEEKLY: {
				if (recurrence.repeatsOnEveryWeekDay()) {
					return r.getString(R.string.every_weekday);
				}
				StringBuilder days = new StringBuilder();
				for (int i = 0; i < recurrence.bydayCount; i++) {
					if (i > 0) {
						days.append(", ");
					}
					days.append(r.getString(DAY_NAMES[recurrence.byday[i]]));
				}
				// Without BYDAY the event repeats on the week day it starts.
				if (recurrence.bydayCount == 0) {
					if (recurrence.startDate == null) {
						return null;
					}
					days.append(r.getString(DAY_NAMES[recurrence.startDate.weekDay]));
				}
				return String.format(r.getString(R.string.weekly), days.toString());
			}
			case EventRecurrence.MONTHLY:
				return r.getString(R.string.monthly);
			case EventRecurrence.YEARLY: {
				if (recurrence.startDate == null) {
					return r.getString(R.string.yearly_plain);
				}
				String month = new DateFormatSymbols().getMonths()[recurrence.startDate.month];
				return String.format(r.getString(R.string.yearly), month + " " + recurrence.startDate.monthDay);
			}
		}
		return null;
	}
}
