/*
 * Robolectric tests of the SMS thread list and of a thread's message screen. They run against
 * contacts and SMS providers that setUp seeds with one named contact and two messages from that
 * contact's number. The tests check a row's text, the tap that opens a thread, marking a message
 * read, and deletion. Deletion goes through a long-press menu, a warning screen's OK result and
 * work done off the main thread. Query results arrive from a worker, so the tests wait by sleeping
 * and idling the main looper until rows appear.
 */
package com.mellenia.backup.sms.ui;

import static org.junit.Assert.assertEquals;
import static com.mellenia.backup.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {

	private ContentResolver mResolver;
	/**
	 * The thread id the SMS provider gave the seeded messages, read back in setUp. Tests compare
	 * the opened thread against it.
	 */
	private long mThreadId;

	@Before
	public void setUp() {
		Screens.phone(RuntimeEnvironment.getApplication());
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		// An empty raw contact; its id links the name row and the phone row below.
		Uri raw = mResolver.insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues());
		insertData(ContentUris.parseId(raw), "vnd.android.cursor.item/name", "Ann Lee");
		// With the phone row, the thread row can show the contact's name instead of the address,
		// as the first test asserts.
		insertData(ContentUris.parseId(raw), "vnd.android.cursor.item/phone_v2", "555-0101");
		insertSms("inbox", "hello", 1000);
		insertSms("sent", "hi Ann", 2000);
		// Both messages share one address and the tests expect them in one thread, so the first
		// row's thread_id serves for both.
		Cursor c = mResolver.query(Uri.parse("content://sms"), new String[] { "thread_id" }, null, null, null);
		c.moveToFirst();
		mThreadId = c.getLong(0);
		c.close();
	}

	private void insertData(long rawId, String mimetype, String value) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", mimetype);
		values.put("data1", value);
		mResolver.insert(Uri.parse("content://com.android.contacts/data"), values);
	}

	private void insertSms(String box, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", "5550101");
		values.put("body", body);
		values.put("date", date);
		mResolver.insert(Uri.parse("content://sms/" + box), values);
	}

	/** Lets the query worker answer, then delivers its result on the main looper. */
	private static ListAdapter waitForRows(ListActivity activity) throws InterruptedException {
		// Polls at most 200 rounds of 10 ms, about two seconds, until an adapter with rows exists.
		// If the worker never answers, the result may be null or empty and the caller's asserts
		// fail.
		for (int i = 0; i < 200 && (activity.getListAdapter() == null || activity.getListAdapter().getCount() == 0); i++) {
			Thread.sleep(10);
			// Idling runs the work posted to the main looper, which is where the worker's result
			// is delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity.getListAdapter();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void threadShowsContactNameCountAndSnippet() throws Exception {
		ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		ListView list = activity.getListView();
		ListAdapter adapter = waitForRows(activity);
		assertEquals(1, adapter.getCount());
		View row = adapter.getView(0, null, list);
		// The row text is the name, then the message count in parentheses, then a trailing space.
		// The snippet is the later message, dated 2000.
		assertEquals("Ann Lee (2) ", text(row, R.id.line1));
		assertEquals("hi Ann", text(row, R.id.line2));

		// a tap opens the thread's messages
		list.performItemClick(row, 0, adapter.getItemId(0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// -1 is returned only when the extra is absent.
		assertEquals(mThreadId, next.getLongExtra("thread_id", -1));
		activity.finish();
	}

	@Test
	public void messagesInOrderTapMarksReadAndDeleteRemoves() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("thread_id", mThreadId);
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		ListView list = activity.getListView();
		ListAdapter adapter = waitForRows(activity);
		// Messages are listed oldest first: "hello" at 1000, then the reply at 2000.
		assertEquals(2, adapter.getCount());
		assertEquals("hello", text(adapter.getView(0, null, list), R.id.line1));
		assertEquals("hi Ann", text(adapter.getView(1, null, list), R.id.line1));
		assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());

		// Tapping the inbox message must set its read column to 1 in the provider.
		list.performItemClick(null, 0, adapter.getItemId(0));
		Cursor c = mResolver.query(Uri.parse("content://sms/inbox"), new String[] { "read" }, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();

		// Delete from a message's long-press menu, after the warning: the open thread no longer shows it.
		Screens.longPress(list, 0).getListView().performItemClick(null, 1, 1);
		Intent warning = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Only this OK result sets off the delete.
		shadowOf(activity).receiveResult(warning, Activity.RESULT_OK, null);
		// The delete finishes off the main thread, so the test polls until the open thread's list
		// shrinks to one.
		waitUntil(() -> activity.getListAdapter().getCount() == 1);
		// The same adapter object is reused, and its row 0 is now the sent message.
		assertEquals("hi Ann", text(adapter.getView(0, null, list), R.id.line1));
	}

	@Test
	public void deletingASecondThreadAlsoClosesItsProgressDialog() throws Exception {
		ContentValues values = new ContentValues();
		values.put("address", "5550202");
		values.put("body", "see you");
		values.put("date", 3000);
		// A second address gives a second thread, so the list starts with two rows.
		mResolver.insert(Uri.parse("content://sms/inbox"), values);
		ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		assertEquals(2, waitForRows(activity).getCount());

		// Deletes the top row twice. left is the row count expected after each pass: 1, then 0.
		for (int left = 1; left >= 0; left--) {
			// Delete is the long-press menu's last item.
			ListView menu = Screens.longPress(activity.getListView(), 0).getListView();
			// The clicked position is taken from the menu's size, not fixed, because Delete is the
			// last item.
			menu.performItemClick(null, menu.getCount() - 1, 0);
			Intent warning = shadowOf(activity).getNextStartedActivityForResult().intent;
			shadowOf(activity).receiveResult(warning, Activity.RESULT_OK, null);
			// Taken right after the OK result, so it is the progress dialog for this pass's
			// delete.
			Dialog progress = ShadowDialog.getLatestDialog();
			// The lambda needs a copy that never changes, since left changes with each pass.
			final int rows = left;
			// Both must hold: the row is gone and that pass's progress dialog is no longer
			// showing.
			waitUntil(() -> activity.getListAdapter().getCount() == rows && !progress.isShowing());
		}
	}
}
