/*
 * Covers the call-log screens: the ranking, the per-number detail, the month view and the plain
 * list, all fed by rows inserted into the system call log. setUp prepares the phone and points the
 * backup file path at a temporary folder. Screens that load in the background are polled with
 * waitUntil, and their rows are read through Screens.texts and Screens.row.
 */
package com.mellenia.backup.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mellenia.backup.Screens.row;
import static com.mellenia.backup.Screens.texts;
import static com.mellenia.backup.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.provider.BackupStore;
import com.mellenia.dialog.DialogWarningActivity;
import com.mellenia.services.BackupManagerService;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
		BackupSettingConfig.initPreferences(context);
		BackupSettingConfig.setFilePath(folder.getRoot().getPath());
	}

	@Test
	public void rankingOrdersNumbersByCallCountAndOpensTheirCalls() {
		long now = System.currentTimeMillis();
		call("555-0001", Calls.OUTGOING_TYPE, now, 10);
		for (int i = 1; i <= 3; i++) {
			call("555-0002", Calls.INCOMING_TYPE, now - i * 60000, 60 + i);
		}
		call("555-0003", Calls.MISSED_TYPE, now, 0);
		call("555-0003", Calls.OUTGOING_TYPE, now - 60000, 5);
		call("555-0004", Calls.INCOMING_TYPE, now, 7);

		CallLogSortActivity sort = ranking(4);
		assertEquals(List.of("555-0002(3)", "555-0003(2)", "555-0004", "555-0001"), texts(sort, R.id.line1));
		for (int i = 0; i < 4; i++) {
			// The gold star is shown on the first three rows only.
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, row(sort, i).findViewById(R.id.ivGoldStar).getVisibility());
		}

		ListView list = sort.getListView();
		list.performItemClick(row(sort, 0), 0, 0);
		Intent intent = shadowOf(sort).getNextStartedActivity();
		CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class, intent).setup().get();
		assertEquals("555-0002", ((TextView) detail.findViewById(R.id.tvNumber)).getText().toString());
		waitUntil(() -> detail.getListAdapter().getCount() == 3);
		// Durations 61, 62 and 63 s appear in that order, newest call first, each formatted as
		// minutes and seconds.
		assertEquals(List.of(duration(detail, 61), duration(detail, 62), duration(detail, 63)), texts(detail, R.id.line2));
	}

	@Test
	public void deletingANumberRemovesAllItsCalls() {
		long now = System.currentTimeMillis();
		call("555-0001", Calls.INCOMING_TYPE, now, 10);
		call("555-0001", Calls.OUTGOING_TYPE, now - 60000, 20);
		call("555-0002", Calls.INCOMING_TYPE, now, 30);
		CallLogSortActivity sort = ranking(2);

		ContextMenuBuilder menu = new ContextMenuBuilder(sort);
		sort.onCreateContextMenu(menu, sort.getListView(), new AdapterView.AdapterContextMenuInfo(row(sort, 0), 0, 0));
		// Delete is found by its title rather than its position, and the screen only asks for
		// confirmation through DialogWarningActivity.
		sort.onContextItemSelected(item(menu, sort.getString(R.string.backup_calllog_delete)));
		Intent warning = shadowOf(sort).getNextStartedActivity();
		assertEquals(DialogWarningActivity.class.getName(), warning.getComponent().getClassName());
		// Returning RESULT_OK to the screen confirms the warning; only then are both 555-0001
		// calls removed.
		shadowOf(sort).receiveResult(warning, Activity.RESULT_OK, null);

		assertEquals(0, count(Calls.CONTENT_URI, "number = ?", "555-0001"));
		assertEquals(1, count(Calls.CONTENT_URI, null));
		assertEquals(List.of("555-0002"), texts(sort, R.id.line1));
	}

	@Test
	public void aNumberCalledOutIsAddedWhenTheCallEnds() {
		long now = System.currentTimeMillis();
		call("555-0001", Calls.INCOMING_TYPE, now - 60000, 10);
		CallLogSortActivity sort = ranking(1);

		// The outgoing-call broadcast names the number; going off hook and then idle marks the
		// call's end. The idleFor of one second lets delayed main-looper work run before the list
		// is read.
		sort.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555-0009"));
		shadowOf(Looper.getMainLooper()).idle();
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		call("555-0009", Calls.OUTGOING_TYPE, now, 42);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(List.of("555-0009", "555-0001"), texts(sort, R.id.line1));
	}

	@Test
	public void monthViewListsTheCallsThatTheServiceCopied() {
		long now = System.currentTimeMillis();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.set(Calendar.DAY_OF_MONTH, 1);
		// Day 1 minus one day is the last day of the previous month, so that call falls outside
		// the current month.
		lastMonth.add(Calendar.DAY_OF_MONTH, -1);
		call("555-0001", Calls.INCOMING_TYPE, now, 61);
		call("555-0002", Calls.OUTGOING_TYPE, now - 1000, 30);
		call("555-0003", Calls.INCOMING_TYPE, lastMonth.getTimeInMillis(), 100);

		Robolectric.buildService(BackupManagerService.class, new Intent(context, BackupManagerService.class)).create();
		// Starting the service copies calls into BackupStore; the month screen is built only once
		// two copied rows exist.
		waitUntil(() -> count(BackupStore.CalllogColumns.CONTENT_URI, null) == 2);

		CallLogMonthActivity month = Robolectric.buildActivity(CallLogMonthActivity.class).setup().get();
		assertEquals("com.mellenia.backup.call.sync.action", shadowOf(month).getNextStartedService().getAction());
		// 61 s plus 30 s gives 91 s, shown as 1 minute 31 seconds.
		String total = month.getString(R.string.backup_calllog_minute_second, 1L, 31L);
		TextView tvTotal = month.findViewById(R.id.tvTotalCallTime);
		waitUntil(() -> month.getListAdapter().getCount() == 2 && total.equals(tvTotal.getText().toString()));
		assertEquals(List.of("555-0001", "555-0002"), texts(month, R.id.line1));
	}

	@Test
	public void callLogListShowsOneRowPerNumberWithItsCount() {
		long now = System.currentTimeMillis();
		call("555-0001", Calls.INCOMING_TYPE, now - 60000, 10);
		call("555-0001", Calls.OUTGOING_TYPE, now - 120000, 20);
		call("555-0002", Calls.INCOMING_TYPE, now, 30);

		CallLogListActivty calls = Robolectric.buildActivity(CallLogListActivty.class).setup().get();
		waitUntil(() -> calls.getListAdapter().getCount() == 2);
		// The list shows one row per number, with a count for 555-0001's two calls.
		assertEquals(List.of("555-0001(2)", "555-0002"), texts(calls, R.id.line1));
	}

	/**
	 * Loading is taken as done once mLists has the wanted row count and mDialog exists and is no
	 * longer showing.
	 */
	private CallLogSortActivity ranking(int rows) {
		CallLogSortActivity sort = Robolectric.buildActivity(CallLogSortActivity.class).setup().get();
		waitUntil(() -> sort.mLists.size() == rows && sort.mDialog != null && !sort.mDialog.isShowing());
		return sort;
	}

	private void call(String number, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.TYPE, type);
		values.put(Calls.DATE, date);
		values.put(Calls.DURATION, duration);
		context.getContentResolver().insert(Calls.CONTENT_URI, values);
	}

	/**
	 * A null where counts every row; try-with-resources closes the cursor.
	 */
	private int count(Uri uri, String where, String... args) {
		try (Cursor cursor = context.getContentResolver().query(uri, null, where, args, null)) {
			return cursor.getCount();
		}
	}

	private static String duration(Activity activity, long seconds) {
		// For 61 s this gives 1 minute 1 second.
		return activity.getString(R.string.backup_calllog_minute_second, seconds / 60, seconds % 60);
	}

	/**
	 * Finds a menu item by title and fails the test when none matches.
	 */
	private static MenuItem item(ContextMenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
