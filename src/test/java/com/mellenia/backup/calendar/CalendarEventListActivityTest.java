package com.mellenia.backup.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventListActivityTest {

	private static final String CALENDAR = "content://com.android.calendar/";

	private ContentResolver mResolver;

	/**
	 * Screens.phone runs first, so the storage the app reads is set up before any screen is built.
	 */
	@Before
	public void setUp() {
		Screens.phone(RuntimeEnvironment.getApplication());
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", "Work");
		calendar.put("account_name", "ann@example.com");
		calendar.put("ownerAccount", "ann@example.com");
		long calendarId = ContentUris.parseId(mResolver.insert(Uri.parse(CALENDAR + "calendars"), calendar));
		// 2026-03-02 09:00 UTC is a Monday
		insertEvent(calendarId, "Standup", 1772442000000L, "FREQ=WEEKLY;BYDAY=MO");
		// Review starts 86400000 ms (one day) after Standup and has no rrule, so only Standup
		// repeats.
		insertEvent(calendarId, "Review", 1772528400000L, null);
	}

	private void insertEvent(long calendarId, String title, long start, String rrule) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", title);
		event.put("dtstart", start);
		// Each event lasts 900000 ms, that is 15 minutes.
		event.put("dtend", start + 900000);
		event.put("eventTimezone", "UTC");
		event.put("rrule", rrule);
		event.put("hasAlarm", 1);
		long eventId = ContentUris.parseId(mResolver.insert(Uri.parse(CALENDAR + "events"), event));
		// Three reminders per event let the detail test see whether moving to another event
		// replaces the reminder rows or adds to them.
		for (int minutes : new int[] { 5, 10, 15 }) {
			ContentValues reminder = new ContentValues();
			reminder.put("event_id", eventId);
			reminder.put("minutes", minutes);
			reminder.put("method", 1);
			mResolver.insert(Uri.parse(CALENDAR + "reminders"), reminder);
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listedEventOpensDetailWithRepeatText() throws Exception {
		CalendarEventListActivity list = Robolectric.buildActivity(CalendarEventListActivity.class).setup().get();
		ListView listView = list.getListView();
		// Waits up to 200 tries, 10 ms apart, idling the main looper so the list's loaded rows are
		// delivered.
		for (int i = 0; i < 200 && listView.getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter adapter = listView.getAdapter();
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, listView);
		assertEquals("Standup", text(row, R.id.line1));

		// A tap starts the detail for a result, so the intent is read with
		// getNextStartedActivityForResult.
		listView.performItemClick(row, 0, adapter.getItemId(0));
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		CalendarEventDetailActivity detail = Robolectric.buildActivity(CalendarEventDetailActivity.class, intent).setup().get();
		assertEquals("Standup", text(detail, R.id.title));
		assertEquals("Weekly on Monday", text(detail, R.id.repeat));
		assertEquals("Work", text(detail, R.id.calendar));
		// "1/2" is the one-based position of this event out of the two listed.
		assertEquals("1/2", text(detail, R.id.tvPostion));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void nextEventShowsItsOwnReminders() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarEventDetailActivity.class)
				.putExtra("position", 0).putExtra("list", new long[] { 1, 2 });
		CalendarEventDetailActivity detail = Robolectric.buildActivity(CalendarEventDetailActivity.class, intent).setup().get();
		ViewGroup reminders = (ViewGroup) detail.findViewById(R.id.reminder_items_container);
		assertEquals(3, reminders.getChildCount());
		detail.findViewById(R.id.llNext).performClick();
		assertEquals("Review", text(detail, R.id.title));
		// Still 3 after moving, not 6, so the previous event's reminder rows were cleared.
		assertEquals(3, reminders.getChildCount());
	}

	@Test
	public void deletingTheLastEventLeavesTheScreenUsable() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarEventDetailActivity.class)
				.putExtra("position", 0).putExtra("list", new long[] { 2 });
		CalendarEventDetailActivity detail = Robolectric.buildActivity(CalendarEventDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.llDelete).performClick();

		// on the empty list, forward, back, then delete again
		detail.findViewById(R.id.llNext).performClick();
		detail.findViewById(R.id.llPrev).performClick();
		detail.findViewById(R.id.llDelete).performClick();
		// Standup was never in the list, so it must survive the later delete on the empty screen.
		Cursor c = mResolver.query(Uri.parse(CALENDAR + "events"), new String[] { "title" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Standup", c.getString(0));
		c.close();
	}
}
