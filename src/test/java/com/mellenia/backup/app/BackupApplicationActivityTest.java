/*
 * Drives the application-backup list against packages registered in Robolectric's package manager,
 * each backed by a 70 KB file of zeros. Each test polls the activity's mLists while idling the
 * main looper, first until a package's row appears and then until its nBackupType reaches a wanted
 * value. setUp has to run Screens.phone and TaskManagerConfig.initPrefer before any activity
 * starts. Row views are built straight from the list adapter to reach the backup button and the
 * status line.
 */
package com.mellenia.backup.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.taskmanager.proference.TaskManagerConfig;
import com.mellenia.taskmanager.proference.TaskManagerSettingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackupApplicationActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private String backupPath;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
		TaskManagerConfig.initPrefer(context);
		// A new folder per test under the TemporaryFolder rule, so copies from one test are not
		// found by another.
		backupPath = tmp.newFolder("apps").getPath() + "/";
		BackupSettingConfig.setBackupPath(backupPath);
	}

	/**
	 * One button both backs up and deletes. The first press writes Notes_1.0.apk (label,
	 * underscore, version, ".apk") even though the source has no extension. A freshly started
	 * screen finds that copy, and a second press removes it, so the row reverts to app_nobackup.
	 */
	@Test
	public void backingUpAnApplicationWritesItsApkCopyWhichTheNextScanFindsAndATapDeletes() throws Exception {
		// A package file without extension: the copy still gets one.
		File apk = install("com.example.notes", "base", 0);
		BackupApplicationActivity activity = start("com.example.notes");

		button(activity, "com.example.notes").performClick();
		File copy = new File(backupPath, "Notes_1.0.apk");
		// The length is compared only after this wait, because the copy is written in the
		// background.
		waitFor(activity, "com.example.notes", 2);

		assertEquals(apk.length(), copy.length());
		assertEquals(activity.getString(R.string.app_backup), line3(activity, "com.example.notes"));
		BackupApplicationActivity again = start("com.example.notes");
		assertEquals(activity.getString(R.string.app_backup), line3(again, "com.example.notes"));

		button(again, "com.example.notes").performClick();
		assertFalse(copy.exists());
		assertEquals(activity.getString(R.string.app_nobackup), line3(again, "com.example.notes"));
	}

	@Test
	public void anApplicationWhoseLabelHasASlashIsBackedUp() throws Exception {
		// A slash in the label would be a folder separator in the file name, so the copy must come
		// out as Notes_Mail_1.0.apk.
		install("com.example.notes", "base.apk", 0, "Notes/Mail");
		BackupApplicationActivity activity = start("com.example.notes");

		button(activity, "com.example.notes").performClick();
		waitFor(activity, "com.example.notes", 2);
		assertTrue(new File(backupPath, "Notes_Mail_1.0.apk").isFile());
	}

	@Test
	public void anAddedPackageIsListed() throws Exception {
		install("com.example.notes", "base.apk", 0);
		BackupApplicationActivity activity = start("com.example.notes");

		// Mail is registered after the first scan, so it can only reach mLists through the
		// PACKAGE_ADDED broadcast and its package: URI.
		install("com.example.mail", "mail.apk", 0);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mail")));
		for (int i = 0; i < 500 && position(activity, "com.example.mail") < 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(position(activity, "com.example.notes") >= 0);
		assertTrue(position(activity, "com.example.mail") >= 0);
	}

	@Test
	public void systemAppsAndThePhonesClockAreListedOnceOnlyUserAppsIsTurnedOff() throws Exception {
		// The phone's clock and this one are installed and scanned before the user app that the scan is waited for.
		install("com.example.clock", "clock.apk", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.notes", "base.apk", 0);
		BackupApplicationActivity activity = start("com.example.notes");
		// With only-user-apps on, the FLAG_SYSTEM clock is left out even though notes is already
		// listed.
		assertEquals(-1, position(activity, "com.example.clock"));

		TaskManagerSettingActivity settings = Robolectric.buildActivity(TaskManagerSettingActivity.class).setup().get();
		settings.findViewById(R.id.trOnlyApp).performClick();
		try {
			assertFalse(((CheckBox) settings.findViewById(R.id.btnOnlyApp)).isChecked());
			// A new screen built with the option off; waiting on the clock package shows that
			// system apps are now included.
			BackupApplicationActivity all = start("com.example.clock");
			assertTrue(position(all, "com.example.clock") >= 0);
			// com.android.deskclock is not one of the packages this test installs, yet its row
			// must be listed and show "16.0KB".
			assertEquals("16.0KB", all.mLists.get(position(all, "com.android.deskclock")).mFileSize);
		} finally {
			// The option is kept in preferences that outlast this test, so it is turned back on
			// even when an assertion fails.
			TaskManagerConfig.setOnlyApp(true);
		}
	}

	@Test
	public void backupFromARowsMenuInBatchModeBacksUpThatRow() throws Exception {
		install("com.example.notes", "base.apk", 0);
		install("com.example.mail", "mail.apk", 0, "Mail");
		BackupApplicationActivity activity = start("com.example.notes");
		start(activity, "com.example.mail");
		// Menu.FIRST + 4 puts the list into batch mode before the long press.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 4);

		// Backup is the row menu's first item; nothing is ticked in the batch.
		Screens.longPress(activity.getListView(), position(activity, "com.example.notes")).getListView().performItemClick(null, 0, 0);
		waitFor(activity, "com.example.notes", 2);
		// Mail was never chosen, so a copy of it would mean the row menu backed up more than its
		// own row.
		assertFalse(new File(backupPath, "Mail_1.0.apk").exists());
	}

	@Test
	public void leavingBeforeAShareIsReadyStartsNoShare() throws Exception {
		install("com.example.notes", "base.apk", 0);
		ActivityController<BackupApplicationActivity> controller = Robolectric.buildActivity(BackupApplicationActivity.class).setup();
		BackupApplicationActivity activity = start(controller.get(), "com.example.notes");
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTask work now queues on this executor and runs only at runAll, which holds the
		// share's background step until the test releases it.
		ShadowPausedAsyncTask.overrideExecutor(executor);

		// Share is the row menu's second item when the app has no launcher screen.
		Screens.longPress(activity.getListView(), position(activity, "com.example.notes")).getListView().performItemClick(null, 1, 1);
		executor.runAll();
		// Destroy comes between runAll and idle, so the finished step's result is still queued on
		// the main looper when the screen goes away.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private File install(String packageName, String fileName, int flags) throws Exception {
		return install(packageName, fileName, flags, "Notes");
	}

	/**
	 * Registers a package whose sourceDir is a 71680-byte file named fileName, with version "1.0",
	 * the given label and flags. fileName must be unique within a test, since
	 * TemporaryFolder.newFile throws on an existing name.
	 */
	private File install(String packageName, String fileName, int flags, String label) throws Exception {
		File apk = tmp.newFile(fileName);
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[70 * 1024]);
		out.close();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(context.getPackageManager()).installPackage(info);
		return apk;
	}

	private static BackupApplicationActivity start(String packageName) throws Exception {
		return start(Robolectric.buildActivity(BackupApplicationActivity.class).setup().get(), packageName);
	}

	/**
	 * Tries up to 500 times, 10 ms apart, idling the main looper each time. It returns after the
	 * last try whether or not the row appeared.
	 */
	private static BackupApplicationActivity start(BackupApplicationActivity activity, String packageName) throws Exception {
		for (int i = 0; i < 500 && position(activity, packageName) < 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/**
	 * Polls the same way, then asserts, so a timeout fails showing the last nBackupType seen.
	 */
	private static void waitFor(BackupApplicationActivity activity, String packageName, int backupType) throws Exception {
		for (int i = 0; i < 500 && activity.mLists.get(position(activity, packageName)).nBackupType != backupType; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(backupType, activity.mLists.get(position(activity, packageName)).nBackupType);
	}

	/**
	 * Linear search of mLists by package name; tests read -1 as "not listed".
	 */
	private static int position(BackupApplicationActivity activity, String packageName) {
		for (int i = 0; i < activity.mLists.size(); i++) {
			if (activity.mLists.get(i).info.packageName.equals(packageName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a fresh row from the adapter, so its view matches mLists even when the ListView was
	 * never laid out.
	 */
	private static View row(BackupApplicationActivity activity, String packageName) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position(activity, packageName), null, list);
	}

	private static View button(BackupApplicationActivity activity, String packageName) {
		return row(activity, packageName).findViewById(R.id.btnBackup);
	}

	private static String line3(BackupApplicationActivity activity, String packageName) {
		return ((TextView) row(activity, packageName).findViewById(R.id.line3)).getText().toString();
	}
}
