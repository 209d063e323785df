/*
 * Robolectric tests of the smart-backup history: its list and detail screens and restoring the
 * phone to a history entry. setUp switches backup to the call log alone, inserts two calls that
 * share one date and runs a first smart backup. Each test then changes the call log, runs another
 * smart backup and drives BackupHistoryListActivity, its context menu and the warning dialog. Work
 * that runs on other threads is checked with await(), which polls a condition while idling the
 * main looper.
 */
package com.mellenia.backup.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.BackupSmartThread;
import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.provider.MySQLiteHelper;
import com.mellenia.dialog.DialogWarningActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupHistoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private ContentResolver resolver;

	@After
	public void backUpEverythingAgain() {
		BackupSettingConfig.setContacts(true);
		BackupSettingConfig.setSms(true);
		BackupSettingConfig.setCalendar(true);
		BackupSettingConfig.setBrowser(true);
		BackupSettingConfig.setAlarm(true);
		BackupSettingConfig.setSetting(true);
	}

	/** Two calls at one date, backed up. */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		Screens.phone(context);
		BackupSettingConfig.initPreferences(context);
		BackupSettingConfig.setFilePath(tmp.getRoot().getPath());
		BackupSettingConfig.setContacts(false);
		BackupSettingConfig.setCallLog(true);
		BackupSettingConfig.setSms(false);
		BackupSettingConfig.setCalendar(false);
		BackupSettingConfig.setBrowser(false);
		BackupSettingConfig.setAlarm(false);
		BackupSettingConfig.setSetting(false);
		// Both calls get the same fixed date (see call()).
		call(resolver, "5550001");
		call(resolver, "5550002");
		smartBackup(context);
	}

	@Test
	public void smartBackupIsListedDetailedAndRestoredTo() throws Exception {
		// Deleting one call gives the second backup exactly one change to record.
		resolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[] { "5550002" });
		smartBackup(context);

		// The second backup is in the history list, and its detail shows the deleted call.
		final BackupHistoryListActivity list = list();
		// Clicks the single history row; no row view is needed for the click.
		list.getListView().performItemClick(null, 0, 0);
		Intent view = shadowOf(list).getNextStartedActivity();
		final BackupHistoryDetailActivity detail = Robolectric.buildActivity(BackupHistoryDetailActivity.class, view).setup().get();
		// Waits for the detail screen to load its one change.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return detail.getListView().getAdapter().getCount() == 1;
			}
		});
		ListView rows = detail.getListView();
		android.view.View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(context.getString(R.string.menu_delete), ((TextView) row.findViewById(R.id.line2)).getText().toString());
		assertEquals(context.getString(R.string.backup_calllog), ((TextView) row.findViewById(R.id.line3)).getText().toString());

		// Restored to it: the deleted call is back.
		restore(list);
		// Polls the call log until the deleted number is back exactly once.
		await(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, "number=?", new String[] { "5550002" }, null);
				try {
					return c.getCount() == 1;
				} finally {
					c.close();
				}
			}
		});
	}

	@Test
	public void restoreThatAddsBackACallStillThereFinishes() throws Exception {
		// Calls are matched by date, so the one left stands for the first and the restore adds back one that is there.
		resolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[] { "5550001" });
		smartBackup(context);

		restore(list());
		// The test passes once the latest dialog has closed, that is, once the restore has run to
		// its end.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	@Test
	public void restoreFromACutHistoryFileKeepsTheHistory() throws Exception {
		resolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[] { "5550002" });
		smartBackup(context);
		// Removes the last 8 bytes of the prefix-named .upt file in the backup folder.
		RandomAccessFile upt = new RandomAccessFile(new File(tmp.getRoot(), BackupSettingConfig.getFilePrefix() + ".upt"), "rw");
		upt.setLength(upt.length() - 8);
		upt.close();

		restore(list());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The restore point is still listed.
		list();
	}

	@Test
	public void smartBackupAfterClearingTheHistoryCanStillBeRestoredTo() throws Exception {
		// Menu item Menu.FIRST + 1 opens the warning. Confirming it and passing its result code
		// back starts the clearing, which runs in the background.
		final BackupHistoryListActivity cleared = Robolectric.buildActivity(BackupHistoryListActivity.class).setup().get();
		shadowOf(cleared).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent warning = shadowOf(cleared).peekNextStartedActivityForResult().intent;
		Activity dialog = Robolectric.buildActivity(DialogWarningActivity.class, warning).setup().get();
		dialog.findViewById(R.id.ButtonOk).performClick();
		shadowOf(cleared).receiveResult(warning, shadowOf(dialog).getResultCode(), null);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Done when the prefix-named .db file exists in the backup folder and the
				// activity's progress dialog has closed.
				return new File(tmp.getRoot(), BackupSettingConfig.getFilePrefix() + ".db").isFile() && !cleared.mDialog.isShowing();
			}
		});
		resolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[] { "5550002" });
		smartBackup(context);
		// What BackupActivity does when it closes.
		MySQLiteHelper.get().close();

		// The context menu offers View and Restore.
		assertEquals(2, Screens.longPress(list().getListView(), 0).getListView().getCount());
	}

	/** The history list, once it shows the one smart backup after the first. */
	private static BackupHistoryListActivity list() throws Exception {
		// Fails through await if the list does not settle at exactly one entry.
		final BackupHistoryListActivity list = Robolectric.buildActivity(BackupHistoryListActivity.class).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter().getCount() == 1;
			}
		});
		return list;
	}

	/** Restores to the first entry from its context menu, after the warning. */
	private static void restore(BackupHistoryListActivity list) {
		// Position 1 of the long-press menu is Restore, per the comment in the test above. The
		// warning is started for result, built from that intent, confirmed with OK, and its result
		// code is passed back to the list.
		Screens.longPress(list.getListView(), 0).getListView().performItemClick(null, 1, 1);
		Intent warning = shadowOf(list).peekNextStartedActivityForResult().intent;
		Activity dialog = Robolectric.buildActivity(DialogWarningActivity.class, warning).setup().get();
		dialog.findViewById(R.id.ButtonOk).performClick();
		shadowOf(list).receiveResult(warning, shadowOf(dialog).getResultCode(), null);
	}

	private static void call(ContentResolver resolver, String number) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		// Every call uses this one date, which is why calls cannot be told apart by date.
		values.put(CallLog.Calls.DATE, 1300000000000L);
		values.put(CallLog.Calls.DURATION, 60);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** What BackupActivity does for a smart backup: the worker, then the finished file. */
	private static void smartBackup(Context context) throws InterruptedException {
		BackupSmartThread worker = new BackupSmartThread(context);
		worker.startWorker();
		worker.start();
		worker.join();
		// Runs after join, so the worker has finished writing before its temporary file is turned
		// into the backup file.
		BackupSmartThread.changeTempFileToBackupFile();
		worker.stopWorker();
		// Runs anything the worker posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 1000 tries with 10 ms sleeps, about ten seconds, idling the main looper each time.
		// The final assertTrue gives the condition one last check, so a timeout fails the test.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}
}
