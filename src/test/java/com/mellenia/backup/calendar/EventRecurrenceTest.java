package com.mellenia.backup.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventRecurrenceTest {

	private static String repeat(String rrule, Time start) {
		EventRecurrence recurrence = new EventRecurrence();
		recurrence.parse(rrule);
		recurrence.setStartDate(start);
		Resources r = RuntimeEnvironment.getApplication().getResources();
		return EventRecurrenceFormatter.getRepeatString(r, recurrence);
	}

	@Test
	public void weeklyNamesItsDaysOrItsStartDay() {
		assertEquals("Weekly on Monday, Wednesday", repeat("FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE", null));
		assertEquals("Every weekday (Mon to Fri)", repeat("freq=weekly;byday=MO,TU,WE,TH,FR", null));
		Time friday = new Time(Time.TIMEZONE_UTC);
		friday.set(0, 0, 0, 6, 2, 2026);
		friday.normalize(true);
		assertEquals("Weekly on Friday", repeat("FREQ=WEEKLY;INTERVAL=2", friday));
		assertNull(repeat("FREQ=WEEKLY", null));
	}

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

	@Test
	public void otherFrequencies() {
		Time start = new Time(Time.TIMEZONE_UTC);
		start.set(0, 0, 0, 14, 6, 2026);
		assertEquals("Daily", repeat("FREQ=DAILY;COUNT=5", start));
		assertEquals("Monthly", repeat("FREQ=MONTHLY", start));
		assertEquals("Yearly (on July 14)", repeat("FREQ=YEARLY", start));
		assertEquals("Yearly", repeat("FREQ=YEARLY", null));
		assertNull(repeat("FREQ=HOURLY", start));
	}
}
