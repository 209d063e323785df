/*
 * Robolectric tests of BackupSettingActivity: they click its rows and buttons and check what
 * BackupSettingConfig reports afterwards. start() sets the backup path in the shared preferences
 * before the screen is built. Screens launched for a result are built from the started intent by
 * answer(), and reply() passes their result back. The timer test also checks the AlarmManager
 * shadow for a scheduled alarm.
 */
package com.mellenia.backup.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.dialog.DialogChangeFileActivity;
import com.mellenia.file.FileSelectActivity;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BackupSettingActivity screen;

	@Before
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
		// The preferences of this test's application, with the backup folder in a temp folder.
		DefaultConfig.mPrefs = null;
		context.getSharedPreferences(BackupSettingConfig.Defs.PREFS_NAME, 0).edit()
				.putString(BackupSettingConfig.Defs.KEY_PATH, tmp.getRoot().getPath()).commit();
		screen = Robolectric.buildActivity(BackupSettingActivity.class).setup().get();
	}

	@Test
	public void settingsChangedOnScreenAreStored() throws Exception {
		// One click flips each switch. The first three go from on to off and the next two go from
		// off to on.
		click(R.id.btnDirectrestore);
		assertFalse(BackupSettingConfig.getDirectRestore());
		click(R.id.trClickrow);
		assertFalse(BackupSettingConfig.getClickRow());
		click(R.id.btnPlayMusic);
		assertFalse(BackupSettingConfig.getPlayMusic());
		click(R.id.btnFileLog);
		assertTrue(BackupSettingConfig.getFileLog());
		click(R.id.btnSkinEnable);
		assertTrue(BackupSettingConfig.getSkinEnable());
		click(R.id.trShowtype);
		// pick() chooses a list position in the latest dialog, and the stored value equals that
		// position.
		pick(1);
		assertEquals(1, BackupSettingConfig.getShowType());
		click(R.id.btnPrefixType);
		pick(2);
		assertEquals(2, BackupSettingConfig.getPrefixType());
		click(R.id.trSkin);
		pick(3);
		assertEquals(3, BackupSettingConfig.getSkin());
		click(R.id.btnTimerBackupInterval);
		pick(0);
		assertEquals(0, BackupSettingConfig.getBackupTimeInterval());
		click(R.id.trTimerBackup);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 7:45 in the picker and confirms. The stored time is read back with Date, which uses
		// the local time zone.
		picker.updateTime(7, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Date time = new Date(BackupSettingConfig.getBackupTime());
		assertEquals(7, time.getHours());
		assertEquals(45, time.getMinutes());
		click(R.id.btnTimerBackup);
		assertTrue(BackupSettingConfig.getBackupTimeEnable());

		click(R.id.trPrefix);
		// answer() checks that the rename dialog was the activity started for result.
		Activity rename = answer(DialogChangeFileActivity.class);
		((EditText) rename.findViewById(R.id.new_edit_filename)).setText("Phone");
		rename.findViewById(R.id.ok).performClick();
		reply(rename);
		assertEquals("Phone", BackupSettingConfig.getFilePrefix());

		File folder = tmp.newFolder("phone");
		click(R.id.trBackupPath);
		FileSelectActivity browser = (FileSelectActivity) answer(FileSelectActivity.class);
		// Position 1 is expected to be the folder just made, which OK then confirms.
		browser.getListView().performItemClick(null, 1, 1);
		browser.findViewById(R.id.ButtonOk).performClick();
		reply(browser);
		assertEquals(folder.getPath(), BackupSettingConfig.getFilePath());

		// The image picker opens in the folder of the image chosen before.
		File image = new File(folder, "wall.png");
		image.createNewFile();
		File before = new File(folder, "old.png");
		before.createNewFile();
		BackupSettingConfig.setSkinBackgroundPath(before.getPath());
		click(R.id.trSkinBackground);
		browser = (FileSelectActivity) answer(FileSelectActivity.class);
		// Position 2 is expected to be wall.png in the same folder as the earlier image.
		browser.getListView().performItemClick(null, 2, 2);
		reply(browser);
		assertEquals(image.getPath(), BackupSettingConfig.getSkinBackgroundPath());
		click(R.id.btnSkinBackground);
		assertTrue(BackupSettingConfig.getSkinBackground());
	}

	@Test
	public void timerOffCancelsItsAlarm() {
		// The deprecated Date constructor gives 7:45 local time. Only the hour and minute are
		// meant to matter.
		BackupSettingConfig.setBackupTime(new Date(0, 0, 0, 7, 45).getTime());
		AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
		click(R.id.btnTimerBackup);
		// Switching the timer on schedules an alarm, and switching it off removes it.
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		click(R.id.btnTimerBackup);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	/**
	 * Idling lets posted work and dialogs settle before the caller checks anything.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(int item) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
	}

	private Activity answer(Class<? extends Activity> type) {
		// peek leaves the intent queued so that reply() can take it afterwards.
		ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private void reply(Activity dialog) {
		// get removes the queued intent, then passes back the dialog's result code and result
		// intent.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(started.intent, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
	}
}
