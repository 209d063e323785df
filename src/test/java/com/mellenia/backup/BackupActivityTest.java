/*
 * Drives BackupActivity and BackupService through whole backups and restores under Robolectric.
 * fill() seeds the content providers, a button click starts a worker thread, and join() waits for
 * it by reflection and then idles the main looper so posted results land. empty() clears every
 * table and counts() takes one row count per table, so a restore is checked by comparing count
 * arrays. setUp clears the cached settings, writes the temporary folder into the preferences and
 * re-reads them, so every backup file lands in that folder; the card folder used by the history
 * copy is removed after each test.
 */
package com.mellenia.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.preference.BackupSettingActivity;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.DefaultConfig;

import com.mellenia.dialog.DialogWarningActivity;
import com.mellenia.services.BackupService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives each test a fresh application, content providers and shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	/** One table of each category, in the order counts() reads them. */
	private static final String[] TABLES = { "content://com.android.contacts/raw_contacts",
			"content://com.android.contacts/data", "content://call_log/calls", "content://sms",
			"content://com.android.calendar/calendars", "content://com.android.calendar/events",
			"content://com.android.calendar/reminders", "content://com.android.calendar/calendar_alerts",
			"content://com.android.browser/bookmarks",
			"content://com.android.browser/history", "content://browser/searches",
			"content://com.android.deskclock/alarm" };

	/**
	 * A new folder per test; setUp stores its path as the backup location.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context mContext;
	private ContentResolver mResolver;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		Screens.phone(mContext);
		// A new process: the settings are read afresh from a folder of this test.
		resetSettings();
		// The order matters: cached settings are dropped first, the path is written, and only then
		// does initPreferences read it.
		mContext.getSharedPreferences("example.owner.backup", 0).edit()
				.putString("path", tmp.getRoot().getPath()).commit();
		BackupSettingConfig.initPreferences(mContext);
	}

	@After
	public void removeWhatWasWrittenOnTheCard() {
		// The version history test copies into this card folder, which lies outside the temporary
		// folder.
		Screens.remove(new File(Environment.getExternalStorageDirectory(), ".MelleNia"));
	}

	@Test
	public void versionHistoryIsCopiedToTheCardAndShown() throws Exception {
		// setup() runs create, start and resume, so the menu is ready to click.
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(BackupActivity.MENU_HISTORY);
		// The history is shown by starting an activity whose data is the copied file's path.
		File shown = new File(shadowOf(activity).getNextStartedActivity().getData().getPath());
		assertTrue(shown.isFile());
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".MelleNia/backup/history"), shown.getParentFile());
	}

	@Test
	public void backupThenRestoreGivesBackEveryCategory() throws Exception {
		fill();
		alert();
		long[] before = counts();
		// The tests that set prefix type 1 expect the mTBackup worker and a file named Backup.hcr;
		// without it, as in the smart backup test, the mTSBackup worker runs instead.
		BackupSettingConfig.setPrefixType(1);
		ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
		BackupActivity activity = controller.get();

		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTBackup");
		assertTrue(new File(tmp.getRoot(), "Backup.hcr").isFile());

		empty();
		activity.findViewById(R.id.ButtonRestore).performClick();
		join(activity, "mTRestore");
		// Each of the twelve tables has the same row count as before the backup.
		assertArrayEquals(before, counts());

		// The file opened from a file manager is restored too.
		empty();
		BackupSettingConfig.setDirectRestore(true);
		// With direct restore on, a VIEW of the file delivered through newIntent starts mTRestore
		// without any button.
		controller.newIntent(view(new File(tmp.getRoot(), "Backup.hcr")));
		join(activity, "mTRestore");
		assertArrayEquals(before, counts());
	}

	@Test
	public void restoredContactsKeepTheirAccounts() throws Exception {
		// Ann's contact joins two raw contacts, so a contact's id and its raw contact's differ.
		Uri ann = insert("content://com.android.contacts/raw_contacts", "account_name", "me");
		// This raw contact points its contact_id at the first raw contact's row id.
		insert("content://com.android.contacts/raw_contacts", "contact_id", ann.getLastPathSegment(), "account_name", "chat");
		insert("content://com.android.contacts/raw_contacts", "account_name", "work");
		BackupSettingConfig.setPrefixType(1);
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTBackup");

		empty();
		activity.findViewById(R.id.ButtonRestore).performClick();
		join(activity, "mTRestore");
		List<String> accounts = new ArrayList<String>();
		// try-with-resources closes the cursor once every account name is read.
		try (Cursor cursor = mResolver.query(Uri.parse(TABLES[0]), new String[] { "account_name" }, null, null, null)) {
			while (cursor.moveToNext()) {
				accounts.add(cursor.getString(0));
			}
		}
		// After the restore only two raw contacts remain, with accounts me and work in query
		// order.
		assertEquals(List.of("me", "work"), accounts);
	}

	@Test
	public void countsTogglesAndSkin() throws Exception {
		fill();
		// With row clicking off, the button and then the row each flip the sms setting, first to
		// false and then back to true.
		BackupSettingConfig.setClickRow(false);
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// The count update runs on the thread held in mTUpdate's mRunnable field, so the join
		// reaches one object deeper.
		join(field(activity, "mTUpdate"), "mRunnable");
		// fill() inserts a single call, hence the count 1.
		assertEquals(activity.getString(R.string.backup_calllog) + ": 1",
				((TextView) activity.findViewById(R.id.backupCalllogMsg)).getText().toString());

		activity.findViewById(R.id.btnBackupSms).performClick();
		assertFalse(BackupSettingConfig.getSms());
		activity.findViewById(R.id.trBackupSms).performClick();
		assertTrue(BackupSettingConfig.getSms());
		assertTrue(((ToggleButton) activity.findViewById(R.id.btnBackupSms)).isChecked());

		activity.findViewById(R.id.llBackupSkin).performClick();
		// Item 2 of the skin dialog sets skin 1, and the header is then drawn from bg_header1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(1, BackupSettingConfig.getSkin());
		assertEquals(R.drawable.bg_header1,
				shadowOf(activity.findViewById(R.id.header_title).getBackground()).getCreatedFromResId());
	}

	@Test
	public void shorterBackupLeavesNoTailOfTheOldFile() throws Exception {
		fill();
		BackupSettingConfig.setPrefixType(1);
		BackupSettingConfig.setSetting(false);
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTBackup");
		// The alarms were the file's last section: the new file ends where they began.
		mResolver.delete(Uri.parse("content://com.android.deskclock/alarm"), null, null);
		// Counts taken with no alarms, which the second, shorter backup must restore exactly.
		long[] after = counts();
		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTBackup");

		empty();
		activity.findViewById(R.id.ButtonRestore).performClick();
		join(activity, "mTRestore");
		assertArrayEquals(after, counts());
	}

	@Test
	public void smartBackupsKeepAddedAndDeletedRowsAndIndexThem() throws Exception {
		fill();
		// No prefix type is set, so this is the smart backup run by mTSBackup.
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTSBackup");

		alert();
		// Taken with the new alert and before the deletions, so the restore must bring back both
		// the deleted rows and the added one.
		long[] both = counts();
		mResolver.delete(Uri.parse("content://call_log/calls"), null, null);
		mResolver.delete(Uri.parse("content://sms/inbox"), null, null);
		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTSBackup");
		// The smart backup leaves no temporary file behind.
		assertFalse(new File(tmp.getRoot(), ".backup.tmp").exists());

		empty();
		activity.findViewById(R.id.ButtonRestore).performClick();
		join(activity, "mTRestore");
		assertArrayEquals(both, counts());

		// One history entry; its slots: 2 call log, 3 inbox, 5 sent, 6 outbox (none), 11 alerts (new).
		DataInputStream idx = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "Backup.idx")));
		// Index layout as read: a header string, an int and 17 longs, then each entry as a string,
		// a long and 17 slot longs.
		idx.readUTF();
		idx.readInt();
		idx.skipBytes(17 * 8);
		idx.readUTF();
		idx.readLong();
		long[] slots = new long[17];
		for (int i = 0; i < 17; i++) slots[i] = idx.readLong();
		// End of stream right after one entry proves the index holds exactly one.
		assertEquals(-1, idx.read());
		idx.close();
		assertTrue(slots[2] > 0 && slots[3] > 0 && slots[5] > 0 && slots[11] > 0);
		assertEquals(-1, slots[6]);
	}

	@Test
	public void fileThatIsNoBackupIsRefused() throws Exception {
		File file = tmp.newFile("photo.hcr");
		// Plain text under the backup extension.
		Files.write(file.toPath(), "no backup in here".getBytes());
		BackupSettingConfig.setDirectRestore(true);
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class, view(file)).setup().get();

		assertEquals(activity.getString(R.string.backup_invalid), ShadowToast.getTextOfLatestToast());
		// No restore worker was ever created for the refused file.
		assertNull(field(activity, "mTRestore"));
	}

	@Test
	public void everyRowTitleLiesWithinTheScreen() throws Exception {
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// Idling lets layout run, so widths and positions are real.
		shadowOf(Looper.getMainLooper()).idle();
		int screen = activity.getWindow().getDecorView().getWidth();
		for (int id : new int[] { R.id.tvBackupContactTitle, R.id.tvBackupCalllogTitle, R.id.tvBackupSmsTitle,
				R.id.tvBackupCalendarTitle, R.id.tvBackupBrowserTitle, R.id.tvBackupAlarmTitle,
				R.id.tvBackupSettingTitle, R.id.tvBackupApplicationTitle }) {
			View title = activity.findViewById(id);
			int[] at = new int[2];
			title.getLocationInWindow(at);
			// Each title has a width, starts at or right of 0 and ends within the decor view's
			// width.
			assertTrue(title.getWidth() > 0 && at[0] >= 0 && at[0] + title.getWidth() <= screen);
		}
	}

	@Test
	public void deviceWarningCancelRestoresNothingAndOkRestores() throws Exception {
		fill();
		long[] before = counts();
		BackupSettingConfig.setPrefixType(1);
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
		activity.findViewById(R.id.ButtonBackup).performClick();
		join(activity, "mTBackup");
		empty();

		// A different device id makes restore ask through DialogWarningActivity for a result.
		shadowOf(mContext.getSystemService(TelephonyManager.class)).setDeviceId("another phone");
		activity.findViewById(R.id.ButtonRestore).performClick();
		Intent warning = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DialogWarningActivity.class.getName(), warning.getComponent().getClassName());
		shadowOf(activity).receiveResult(warning, Activity.RESULT_CANCELED, null);
		join(activity, "mTRestore");
		// Cancel restores nothing, so the raw contacts table stays empty; join copes with
		// mTRestore being null.
		assertEquals(0, counts()[0]);

		activity.findViewById(R.id.ButtonRestore).performClick();
		warning = shadowOf(activity).getNextStartedActivityForResult().intent;
		// OK on the second warning goes on with the restore.
		shadowOf(activity).receiveResult(warning, Activity.RESULT_OK, null);
		join(activity, "mTRestore");
		assertArrayEquals(before, counts());
	}

	@Test
	public void timerAlarmStartsServiceThatLeavesBackupFile() throws Exception {
		fill();
		long[] before = counts();
		BackupSettingConfig.setBackupTimeEnable(true);
		BackupSettingConfig.setBackupTime(System.currentTimeMillis());
		BackupSettingConfig.setBackupTimeInterval(0);
		// With an interval of 0 the scheduled alarm still repeats daily, as timerBackup checks.
		BackupSettingActivity.setAlarm(mContext, true);
		timerBackup();

		// Again with the main screen open in the background: its receiver gets the finish too.
		ActivityController<BackupActivity> main = Robolectric.buildActivity(BackupActivity.class).setup();
		// The activity stays alive but stopped while the timer backup runs.
		main.pause().stop();
		BackupSettingActivity.setAlarm(mContext, true);
		timerBackup();

		empty();
		// The screen is brought back to the foreground before its restore button is used.
		main.restart().start().resume();
		main.get().findViewById(R.id.ButtonRestore).performClick();
		join(main.get(), "mTRestore");
		assertArrayEquals(before, counts());
	}

	@Test
	public void serviceBackupTakesItsNotificationAwayWhenDone() throws Exception {
		fill();
		ServiceController<BackupService> service = Robolectric.buildService(BackupService.class,
				new Intent(mContext, BackupService.class).setAction(BackupService.ACTION)).create().startCommand(0, 1);
		// Taken before the join so the notifier thread can be waited for after the backup ends.
		Thread notifier = (Thread) field(service.get(), "mThread");
		join(service.get(), "mTSBackup");
		notifier.join(60000);
		assertTrue(new File(tmp.getRoot(), "Backup.hcr").isFile());
		// Once the notifier ends, no notification is left.
		assertTrue(shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	/** The timer's alarm fires and its service runs a backup, which leaves the backup file. */
	private void timerBackup() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mContext.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
		alarm.operation.send();
		// Idling delivers the alarm's pending intent, which starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackupService.class.getName(), started.getComponent().getClassName());

		// The alarm wakes a process that has not read its settings yet.
		resetSettings();
		// The service is created from the very intent the alarm started.
		ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, started)
				.create().startCommand(0, 1);
		join(service.get(), "mTSBackup");
		assertTrue(new File(tmp.getRoot(), "Backup.hcr").isFile());
		assertFalse(new File(tmp.getRoot(), ".backup.tmp").exists());
		// It stopped itself, and the phone ends it.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying ends the service as the phone would after stopSelf.
		service.destroy();
	}

	/** A contact with a phone, a call, two messages, a calendar event, a bookmark, a search and an alarm. */
	private void fill() {
		Uri raw = insert("content://com.android.contacts/raw_contacts", "account_name", "me");
		// The new raw contact's id, parsed from the returned uri, links the name and phone rows.
		long rawId = Long.parseLong(raw.getLastPathSegment());
		insert("content://com.android.contacts/data", "raw_contact_id", rawId,
				"mimetype", "vnd.android.cursor.item/name", "data1", "Ann Lee");
		insert("content://com.android.contacts/data", "raw_contact_id", rawId,
				"mimetype", "vnd.android.cursor.item/phone_v2", "data1", "555-0100", "data2", 2);
		insert("content://call_log/calls", "number", "555-0100", "date", 1000L, "duration", 30, "type", 1);
		insert("content://sms/inbox", "address", "555-0100", "date", 2000L, "body", "hello");
		insert("content://sms/sent", "address", "555-0100", "date", 3000L, "body", "hi");
		// The calendar's id feeds the event, whose id feeds the reminder.
		Uri calendar = insert("content://com.android.calendar/calendars", "name", "home",
				"calendar_displayName", "Home", "account_name", "me", "account_type", "local",
				"calendar_access_level", 700, "calendar_timezone", "UTC", "ownerAccount", "me");
		Uri event = insert("content://com.android.calendar/events", "calendar_id",
				Long.parseLong(calendar.getLastPathSegment()), "title", "Dentist",
				"dtstart", 5000000L, "dtend", 8600000L, "eventTimezone", "UTC");
		insert("content://com.android.calendar/reminders", "event_id",
				Long.parseLong(event.getLastPathSegment()), "minutes", 10, "method", 1);
		insert("content://com.android.browser/history", "url", "http://example.com/", "title", "Example",
				"date", 4000L, "visits", 1);
		insert("content://com.android.browser/bookmarks", "url", "http://example.com/", "title", "Example",
				"created", 4000L);
		insert("content://browser/searches", "search", "weather", "date", 4500L);
		insert("content://com.android.deskclock/alarm", "hour", 7, "minutes", 30, "daysofweek", 31,
				"enabled", 1, "vibrate", 1, "message", "work");
	}

	/** A file manager's VIEW of a file, with no type as for an unknown extension, resolved as the phone does. */
	private Intent view(File file) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		// Asserts that the manifest routes a typeless file VIEW to BackupActivity before targeting
		// it explicitly.
		ActivityInfo target = mContext.getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(BackupActivity.class.getName(), target.name);
		return view.setClassName(target.packageName, target.name);
	}

	/** An alert of the event that fill() adds. */
	private void alert() {
		// event_id 1 names fill()'s event only while it is the first row in the events table.
		insert("content://com.android.calendar/calendar_alerts", "event_id", 1, "begin", 5000000L,
				"end", 8600000L, "alarmTime", 4400000L, "state", 0, "minutes", 10);
	}

	private Uri insert(String uri, Object... columns) {
		ContentValues values = new ContentValues();
		// Arguments come in name and value pairs, each value stored as its string; ("hour", 7,
		// "minutes", 30) gives two columns.
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		return mResolver.insert(Uri.parse(uri), values);
	}

	private long[] counts() {
		long[] counts = new long[TABLES.length];
		for (int i = 0; i < TABLES.length; i++) {
			// A null projection and selection count every row of the table.
			Cursor cursor = mResolver.query(Uri.parse(TABLES[i]), null, null, null, null);
			counts[i] = cursor.getCount();
			cursor.close();
		}
		return counts;
	}

	private void empty() {
		// Contacts are deleted first, then every table counts() reads.
		mResolver.delete(Uri.parse("content://com.android.contacts/contacts"), null, null);
		for (String table : TABLES) {
			mResolver.delete(Uri.parse(table), null, null);
		}
		// An empty raw contacts table is the sign the wipe worked.
		assertEquals(0, counts()[0]);
	}

	private static void resetSettings() throws Exception {
		// Clears the static cached preferences so the next read loads them afresh, as a new
		// process would.
		Field prefs = DefaultConfig.class.getDeclaredField("mPrefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Waits for the screen's worker and delivers what it posted. */
	private static void join(Object owner, String name) throws Exception {
		Thread thread = (Thread) field(owner, name);
		// A null thread means no worker started; the wait is capped at 60 seconds, and the idle
		// then delivers what the worker posted.
		if (thread != null) thread.join(60000);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
