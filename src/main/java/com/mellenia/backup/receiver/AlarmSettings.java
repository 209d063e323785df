package com.mellenia.backup.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellenia.backup.preference.BackupSettingActivity;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.util.Calendar;

/**
 * The timer backup: schedules itself with the AlarmManager and, when the alarm fires, starts
 * BackupService with its action "backup" and schedules the next monthly alarm.
 */
public class AlarmSettings extends BroadcastReceiver {
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** Days between backups for each item of R.array.timer_backup_interval. */
	private static final int[] INTERVAL_DAYS = { 1, 3, 7, 14, 30 };

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent("backup");
		service.setClassName(context, "com.mellenia.services.BackupService");
		context.startService(service);
		// The monthly alarm is a single one: the settings screen's rule sets the next month's.
		BackupSettingConfig.initPreferences(context);
		BackupSettingActivity.setAlarm(context, false);
	}

	/** A single alarm at triggerAtMillis. */
	public static void setAlarm(Context context, long triggerAtMillis) {
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, getOperation(context));
	}

	/**
	 * A repeating alarm from the next hour:minute on, every interval of
	 * BackupSettingConfig.getBackupTimeInterval().
	 */
	public static void setAlarmRepeat(Context context, int hour, int minute) {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.HOUR_OF_DAY, hour);
		first.set(Calendar.MINUTE, minute);
		first.set(Calendar.SECOND, 0);
		first.set(Calendar.MILLISECOND, 0);
		if (first.getTimeInMillis() <= System.currentTimeMillis()) {
			first.add(Calendar.DAY_OF_MONTH, 1);
		}
		long interval = INTERVAL_DAYS[BackupSettingConfig.getBackupTimeInterval()] * DAY;
		getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, first.getTimeInMillis(), interval, getOperation(context));
	}

	public static void cancelAlarm(Context context) {
		getAlarmManager(context).cancel(getOperation(context));
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent getOperation(Context context) {
		Intent intent = new Intent(context, AlarmSettings.class);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
