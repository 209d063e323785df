/*
 * Parses RRULE text with EventRecurrence. In "-1FR,+2MO,XX" the unknown XX is dropped, leaving two
 * days with counts -1 and +2. A weekly rule whose Monday carries a count is not reported as every
 * weekday.
 */
package com.mellenia.backup.calendar;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRecurrenceTest {

	@Test
	public void byDayKeepsItsCounts() {
		EventRecurrence recurrence = new EventRecurrence();
		recurrence.parse("FREQ=MONTHLY;BYDAY=-1FR,+2MO,XX");
		assertEquals(EventRecurrence.MONTHLY, recurrence.freq);
		assertEquals(2, recurrence.bydayCount);
		assertEquals(Time.FRIDAY, recurrence.byday[0]);
		assertEquals(-1, recurrence.bydayNum[0]);
		assertEquals(2, recurrence.bydayNum[1]);
		// a count on every week day is not "every weekday"
		recurrence.parse("FREQ=WEEKLY;BYDAY=1MO,TU,WE,TH,FR");
		assertEquals(false, recurrence.repeatsOnEveryWeekDay());
	}
}
