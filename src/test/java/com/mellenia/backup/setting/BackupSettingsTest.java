/*
 * Robolectric tests of how a smart backup is written and then restored. A smart backup is built
 * from the phone's current wireless and sound state together with an earlier full backup file.
 * Both tests share backUpSmartlyAndRestore. It writes the full file, lets the test change access
 * points, writes the smart file by reading the full one, then sets the ringer to normal and
 * restores. So the final vibrate assertion passes only if the sound section, which follows
 * wireless, was both written and read back.
 */
package com.mellenia.backup.setting;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.mellenia.backup.Screens;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingsTest {

	/**
	 * Each test gets fresh "full" and "smart" files from this folder, and JUnit deletes them
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void smartBackupWithoutAccessPointsRestoresTheNextSection() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate is the value the restore must bring back. The helper sets normal before
		// restoring, so a sound section that is skipped leaves normal and fails the assertion.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The runnable does nothing, so no access point exists at either backup.
		backUpSmartlyAndRestore(context, () -> { });
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void smartBackupAfterAnAccessPointWithAHigherIdRestoresTheNextSection() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
		Uri current = Uri.parse("content://telephony/carriers/current");
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// This access point, with id 5, exists when the full backup is written.
		context.getContentResolver().insert(current, accessPoint(5, "Old"));
		// After the full backup the phone's access point is a new one with a lower id.
		backUpSmartlyAndRestore(context, () -> {
			context.getContentResolver().delete(current, "_id=5", null);
			context.getContentResolver().insert(current, accessPoint(1, "New"));
		});
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	/**
	 * Backs up wireless and sound in full, runs beforeSmart, makes a smart backup over the full
	 * one, sets the ringer to normal and restores the smart backup.
	 */
	private void backUpSmartlyAndRestore(Context context, Runnable beforeSmart) throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		File full = tmp.newFile("full");
		File smart = tmp.newFile("smart");

		RandomAccessFile output = new RandomAccessFile(full, "rw");
		// Sections go in the order wireless, then sound. The smart backup and the restore below
		// use the same order.
		BackupSettings.backupWireless(context, output, 1, 0);
		BackupSettings.backupSound(context, output, 1, 0);
		output.close();
		// Runs between the two backups, so the smart backup sees a state that differs from the
		// full file.
		beforeSmart.run();
		RandomAccessFile input = new RandomAccessFile(full, "r");
		output = new RandomAccessFile(smart, "rw");
		// Both smart calls read the one open input and write the one output, in the order the full
		// backup wrote them.
		BackupSettings.backupSmartWireless(context, input, output, 1, 0);
		BackupSettings.backupSmartSound(context, input, output, 1, 0);
		input.close();
		output.close();

		// Changed only after both backups, so neither backup records normal.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		input = new RandomAccessFile(smart, "r");
		// Restore reads the smart file in the same wireless-then-sound order.
		BackupSettings.restoreWireless(context, input, 1, 0);
		BackupSettings.restoreSound(context, input, 1, 0);
		input.close();
	}

	private static ContentValues accessPoint(long id, String name) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("name", name);
		// The apn is the lower-cased name, so "Old" gives "old".
		values.put("apn", name.toLowerCase());
		return values;
	}
}
