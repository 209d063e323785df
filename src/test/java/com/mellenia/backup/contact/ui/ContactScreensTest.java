/*
 * Robolectric tests of the contact screens: the live contact list, which is built from rows
 * inserted into the contacts provider, and the backup-file list and detail screens, which read a
 * backup written by the app's own BackupThread. Each test seeds contacts with contact() and
 * data(), runs backUp() if it needs a file, then opens a screen through contactList() or
 * contactFiles(). Those helpers wait for the asynchronous load to finish before the row texts are
 * checked. setUp points the backup settings at the per-test temporary folder with no file prefix,
 * so the writer and the readers use the same file.
 */
package com.mellenia.backup.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mellenia.backup.Screens.row;
import static com.mellenia.backup.Screens.texts;
import static com.mellenia.backup.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mellenia.backup.BackupThread;
import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
		BackupSettingConfig.initPreferences(context);
		// The backup folder is the rule's temporary folder, so every test starts with an empty
		// backup location.
		BackupSettingConfig.setFilePath(folder.getRoot().getPath());
		BackupSettingConfig.setPrefixType(BackupSettingConfig.Defs.PREFIX_TYPE_NONE);
	}

	@Test
	public void contactListShowsThePhonesContacts() {
		contact("Bob", "555-0101", null);
		contact("Ann", null, "ann@example.com");

		ContactListActivity list = contactList().get();
		// Ann was inserted second but comes first, so the list is expected in name order.
		assertEquals(List.of("Ann", "Bob"), texts(list, R.id.line1));
		assertEquals(List.of("ann@example.com", "555-0101"), texts(list, R.id.line2));
	}

	@Test
	public void contactListComesBackAfterACallFromItsMenu() {
		contact("Bob", "555-0101", null);
		ActivityController<ContactListActivity> controller = contactList();
		ContactListActivity list = controller.get();

		// Builds the real context menu for row 0 and picks the call entry by its title; item()
		// fails the test if no entry has that title.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(row(list, 0), 0, 0));
		list.onContextItemSelected(item(menu, list.getString(R.string.backup_contact_call)));
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent carries the stored number as a tel: URI.
		assertEquals("tel:555-0101", call.getDataString());

		// On a phone, coming back requeries every managed cursor and throws for a closed one;
		// Robolectric's activity only keeps the list of them.
		controller.pause().stop().restart().start().resume();
		// After the full stop and restart cycle, each cursor the activity registered must still be
		// open, and the row texts show the list was loaded again.
		for (Cursor cursor : shadowOf(list).getManagedCursors()) {
			assertFalse(cursor.isClosed());
		}
		assertEquals(List.of("Bob"), texts(list, R.id.line1));
	}

	@Test
	public void aRowReusedForAnEmailContactCallsNobody() {
		contact("Bob", "555-0101", null);
		contact("Ann", null, "ann@example.com");
		ContactListActivity list = contactList().get();

		ListView view = list.getListView();
		// Position 0 is Ann, who has only an email, bound into the view that showed Bob's row, who
		// has a phone. Any call target left over from Bob would stay in that view, so clicking the
		// call area must start no activity.
		View reused = view.getAdapter().getView(0, row(list, 1), view);
		reused.findViewById(R.id.llCall).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void backupFileListsAStoredContactAndItsDetail() throws Exception {
		contact("Carl", "555-0202", "carl@example.com");
		backUp();

		ContactFileListActivity files = contactFiles();
		assertEquals(List.of("Carl"), texts(files, R.id.line1));
		assertEquals(List.of("555-0202"), texts(files, R.id.line2));

		// Clicking the row starts the detail screen; its intent is taken from the shadow and used
		// to build that activity.
		files.getListView().performItemClick(row(files, 0), 0, 0);
		Intent intent = shadowOf(files).getNextStartedActivity();
		ContactFileDetailActivity detail = Robolectric.buildActivity(ContactFileDetailActivity.class, intent).setup().get();
		assertEquals("Carl", ((TextView) detail.findViewById(R.id.tvContactName)).getText().toString());
		// The detail rows list the phone, then the email, then the default-ringtone label.
		assertEquals(List.of("555-0202", "carl@example.com", detail.getString(R.string.ringtone_default)),
				texts(detail, R.id.line2));
	}

	@Test
	public void storedEventShowsItsTypeAndDate() throws Exception {
		long raw = contact("Dora", "555-0303", null);
		// Adds a birthday event row: DATA1 holds the date and DATA2 holds the event type.
		data(raw, Event.CONTENT_ITEM_TYPE, "1990-05-01", Event.TYPE_BIRTHDAY);
		backUp();

		ContactFileListActivity files = contactFiles();
		files.getListView().performItemClick(row(files, 0), 0, 0);
		Intent intent = shadowOf(files).getNextStartedActivity();
		ContactFileDetailActivity detail = Robolectric.buildActivity(ContactFileDetailActivity.class, intent).setup().get();
		// Row 0 holds the phone number, so the event is expected in row 1.
		View event = row(detail, 1);
		// The type label is the platform's string resource for the birthday type.
		assertEquals(detail.getString(Event.getTypeResource(Event.TYPE_BIRTHDAY)),
				((TextView) event.findViewById(R.id.line1)).getText().toString());
		assertEquals("1990-05-01", ((TextView) event.findViewById(R.id.line2)).getText().toString());
	}

	@Test
	public void aFileThatIsNotABackupIsReported() throws Exception {
		// Writes a file under the name the list reads, given the settings from setUp, but with
		// content that the backup writer does not produce.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(folder.newFile("Backup.hcr")))) {
			out.writeUTF("some other file");
			out.writeInt(4);
		}

		ContactFileListActivity files = contactFiles();
		// The unreadable file gives no rows, a visible popup message and one broadcast whose
		// Command extra is "invalid".
		assertEquals(0, files.getListAdapter().getCount());
		assertEquals(View.VISIBLE, files.findViewById(R.id.llPopupMessage).getVisibility());
		Intent report = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.mellenia.android.restore.action", report.getAction());
		assertEquals("invalid", report.getStringExtra("Command"));
	}

	@Test
	public void leavingTheBackupFileListWhileItIsReadKeepsTheAppRunning() throws Exception {
		contact("Carl", "555-0202", null);
		backUp();

		ActivityController<ContactFileListActivity> controller = Robolectric.buildActivity(ContactFileListActivity.class).create();
		// Reads the reader thread by reflection: first the activity's mThread field, then that
		// object's mRunnable field.
		Thread reader = (Thread) field(field(controller.get(), "mThread"), "mRunnable");
		// Destroys the activity while the reader may still be running.
		controller.destroy();
		// Waits up to ten seconds for the reader to end.
		reader.join(10000);
		// Runs anything the reader posted to the main thread after destroy; the test passes if
		// none of it throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds and fully sets up the live list and waits until it has at least one row. It returns
	 * the controller so callers can drive the lifecycle.
	 */
	private ActivityController<ContactListActivity> contactList() {
		ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
		waitUntil(() -> controller.get().getListAdapter().getCount() > 0);
		return controller;
	}

	/** Opens the backup file's contact list and waits until its reader has finished. */
	private ContactFileListActivity contactFiles() {
		ContactFileListActivity files = Robolectric.buildActivity(ContactFileListActivity.class).setup().get();
		// mDialog is null until loading starts, so both checks are needed: the dialog must exist
		// and must have been closed.
		waitUntil(() -> files.mDialog != null && !files.mDialog.isShowing());
		return files;
	}

	/** The app's own full backup, of the contacts only, into the backup folder. */
	private void backUp() throws InterruptedException {
		// Only the contacts category is switched on, so the backup holds nothing else.
		BackupSettingConfig.setContacts(true);
		BackupSettingConfig.setCallLog(false);
		BackupSettingConfig.setSms(false);
		BackupSettingConfig.setCalendar(false);
		BackupSettingConfig.setBrowser(false);
		BackupSettingConfig.setAlarm(false);
		BackupSettingConfig.setSetting(false);
		// start() runs the backup and join() blocks until it ends, so the file is complete before
		// any screen opens it.
		BackupThread backup = new BackupThread(context);
		backup.startWorker();
		backup.start();
		backup.join();
	}

	/**
	 * Inserts an empty raw contact, then a name row and, if given, a mobile phone row and a home
	 * email row. It returns the raw id so callers can attach more data rows.
	 */
	private long contact(String name, String phone, String email) {
		long raw = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		data(raw, StructuredName.CONTENT_ITEM_TYPE, name, 0);
		if (phone != null) {
			data(raw, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
		}
		if (email != null) {
			data(raw, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
		}
		return raw;
	}

	/**
	 * Inserts one Data row for the raw contact, with the value in DATA1 and the type in DATA2.
	 */
	private void data(long raw, String mimetype, String data1, int type) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, type);
		context.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses, and throws
	 * NoSuchFieldException if the name is absent.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Returns the first item whose title matches exactly, or fails the test with an
	 * AssertionError.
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
