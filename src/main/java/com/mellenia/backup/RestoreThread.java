/*
 * Reads a backup file laid out as a header followed by named sections, and writes each section's
 * records into the device's content providers on a worker thread. startWorker() must run before
 * start(): it counts the enabled categories, opens the backup file and a history file, checks the
 * header, and clears the stop flag only when the file is accepted. run() checks which providers
 * answer, then loops reading a section name and handing it to restore(), which calls the matching
 * section reader. When a provider gives a record a new row id, updateId() passes the old and new
 * ids to BackupDataStream and rewrites matching positions in the history file found through
 * TableHistory. stopWorker() sets the flag that every read loop checks and closes both files.
 */
package com.mellenia.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.alarm.BackupAlarmUtils;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.browser.BackupBrowser14;
import com.mellenia.backup.calendar.BackupCalendar;
import com.mellenia.backup.calendar.BackupCalendar11;
import com.mellenia.backup.calendar.BackupCalendar14;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarByInstances;
import com.mellenia.backup.calendar.BackupCalendarEventEntities;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarEvents14;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.contact.BackupContactGroup;
import com.mellenia.backup.contact.RestoreStructContact;
import com.mellenia.backup.history.BackupHistoryUtils;
import com.mellenia.backup.parse.StructAlarm;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;
import com.mellenia.backup.parse.StructCalendarAlerts;
import com.mellenia.backup.parse.StructCalendarAttendees;
import com.mellenia.backup.parse.StructCalendarByInstance;
import com.mellenia.backup.parse.StructCalendarCalendars;
import com.mellenia.backup.parse.StructCalendarEvent;
import com.mellenia.backup.parse.StructCalendarEventEntities;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;
import com.mellenia.backup.parse.StructCalendarRemindars;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactGroup;
import com.mellenia.backup.parse.StructSmsDraft;
import com.mellenia.backup.parse.StructSmsFailed;
import com.mellenia.backup.parse.StructSmsInbox;
import com.mellenia.backup.parse.StructSmsOutbox;
import com.mellenia.backup.parse.StructSmsQueued;
import com.mellenia.backup.parse.StructSmsSent;
import com.mellenia.backup.parse.StructSmsUndelivered;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.provider.MySQLiteHelper;
import com.mellenia.backup.provider.TableHistory;
import com.mellenia.backup.setting.BackupSettings;
import com.mellenia.backup.sms.BackupSms;
import com.mellenia.backup.sms.BackupSmsDraft;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsQueued;
import com.mellenia.backup.sms.BackupSmsSent;
import com.mellenia.backup.sms.BackupSmsUndelivered;
import com.mellenia.datetime.Datetime;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Restores a backup file on its own thread. startWorker() opens the file, checks the header and
 * clears mStoped. run() then reads section after section until the end of the file or
 * stopWorker(). Progress is broadcast on "com.mellenia.android.restore.action" on a 0 to 1000 scale,
 * where each top-level section owns an equal slot of 1000 / mBackupTotal.
 */
public class RestoreThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs {

	private static final boolean	DBG					= false;
	private static final String		TAG					= "RestoreThread";
	/**
	 * Passed to SleepTime, which hands it to Thread.sleep, so each record (and every tenth history
	 * row) is followed by an 8 millisecond pause.
	 */
	private static final int        SLEEP_TIME_8        = 8;

	/**
	 * Read once and used to choose between provider variants: the calendar probe URI for level 7
	 * and below, calendar writers for below 11, 11 to 13 and 14 and up, and event and bookmark
	 * writers for below 14 or 14 and up.
	 */
	private static final int	apiLevel	= Build.VERSION.SDK_INT;

	private Context					mContext			= null;
	/**
	 * Starts true, so run() returns at once until startWorker() accepts a file. Every record loop
	 * tests it before reading the next record, and stopWorker() sets it again.
	 */
	private boolean					mStoped				= true;
	private ContentResolver			mResolver			= null;
	/**
	 * Opened in "rw" mode. The same handle is passed, with record positions, to
	 * BackupDataStream.updateId as well as being read from.
	 */
	private RandomAccessFile		mRestoreStream		= null;
	/**
	 * Set to null when the file version is below 4. updateHistoryStreamId then returns
	 * immediately, so only the backup file is given new ids.
	 */
	private RandomAccessFile		mHistoryStream		= null;
	/**
	 * These six flags are reset to true at the start of each run() and cleared when
	 * BackupUtils.getCount returns -1 for that provider's URI. Each value is passed unchanged to
	 * the matching restoreCursor helper.
	 */
	private boolean					mbHasCantact		= true;
	private boolean					mbHasCallLog		= true;
	private boolean					mbHasMessage		= true;
	private boolean					mbHasCalendar		= true;
	private boolean					mbHasBrowser		= true;
	private boolean					mbHasAlarm			= true;

	/**
	 * Counts the top-level sections begun so far. It is incremented before the section reader
	 * runs, which is why every reader computes its base as mBackupCurrent - 1. For example, with 4
	 * sections, the third one has current 3 and a base of 1000 * 2 / 4 = 500.
	 */
	private int						mBackupCurrent		= 0;
	/**
	 * First counted from the enabled settings (0 means do nothing). It is then overwritten by the
	 * count stored in the file header, and every progress formula divides by it.
	 */
	private int						mBackupTotal		= 0;
	/**
	 * Header format number that decides which fields are read. Above 1, an extra int follows each
	 * record id. At 3 or above, the header carries extra fields and contacts are preceded by
	 * groups. Below 4, the history file is dropped. Above 4, the file is refused.
	 */
	private int						mVersionFile		= 1;

	/**
	 * Only stores the context and its resolver. No file is opened here, so startWorker() must
	 * still be called before the thread is started.
	 */
	public RestoreThread(Context context){
		mContext = context;
		mResolver = mContext.getContentResolver();
	}

	/**
	 * Sends a progress update on the 0 to 1000 scale, truncated to an int, together with the
	 * section counters. When the position reaches 1000 and no stop was requested, it also sends
	 * "finish". For example, with 6 sections, the end of the sixth gives 6 * 1000 / 6 = 1000, so a
	 * finish can arrive before the one run() sends at the end of the file.
	 */
	private void sendBroadcast(String backupName, float position) {
		Intent intent = new Intent("com.mellenia.android.restore.action");
		intent.putExtra("Command", "refreshui");
		intent.putExtra("backup_name", backupName);
		intent.putExtra("progress", (int)position);
		intent.putExtra("current_progress", mBackupCurrent);
		intent.putExtra("total_progress", mBackupTotal);
		mContext.sendBroadcast(intent);

		if(position >= 1000 && !mStoped) {
			sendBroadcast("finish");
		}
	}

	/**
	 * Command-only broadcast. This class uses it for "invalid", "failed" and "finish".
	 */
	private void sendBroadcast(String command) {
		Intent intent = new Intent("com.mellenia.android.restore.action");
		intent.putExtra("Command", command);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Command with a "message" extra. It is used when the file version is newer than 4, to carry
	 * the localized version text.
	 */
	private void sendBroadcast(String command, String message) {
		Intent intent = new Intent("com.mellenia.android.restore.action");
		intent.putExtra("Command", command);
		intent.putExtra("message", message);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Prepares one restore run. It clears both contact display maps, resets the counters, opens
	 * the files and reads the header. mStoped becomes false only on the path where the header is
	 * accepted and the version is at most 4.
	 */
	public void startWorker(String restoreFile) {
		MySQLiteHelper.init(mContext);
		BackupContact.clearDisplayMap();
		RestoreStructContact.clearDisplayMap();
		mBackupCurrent					= 0;
		mBackupTotal					= 0;
		// Seven categories can be counted. If none is enabled, the method returns before any file
		// is opened and mStoped stays as it was, so run() does nothing.
		if(BackupSettingConfig.getContacts()) mBackupTotal ++;
		if(BackupSettingConfig.getCallLog()) mBackupTotal ++;
		if(BackupSettingConfig.getSms()) mBackupTotal ++;
		if(BackupSettingConfig.getCalendar()) mBackupTotal ++;
		if(BackupSettingConfig.getBrowser()) mBackupTotal ++;
		if(BackupSettingConfig.getAlarm()) mBackupTotal ++;
		if(BackupSettingConfig.getSetting()) mBackupTotal ++;
		if(mBackupTotal == 0) return;

		try {

			// The history file name always comes from the configured path and prefix with ".upt",
			// even when a restoreFile argument names a different backup file.
			final String	backupPath	= BackupSettingConfig.getFilePath();
			String			backupFile	= backupPath + "/" + BackupSettingConfig.getFilePrefix() + ".hcr";
			String			historyFile	= backupPath + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
			// A non-null argument is used as given. Otherwise the prefix type picks the name: the
			// index form pads to six digits (index 42 gives prefix_000042.hcr), the date form
			// appends the current datetime text, and any other type keeps prefix.hcr.
			if(restoreFile != null) {
				backupFile				= restoreFile;
			} else {
				switch(BackupSettingConfig.getPrefixType()) {
				case PREFIX_TYPE_SNSORT:
					backupFile			= backupPath + "/" + BackupSettingConfig.getFilePrefix() + "_" + String.format("%06d", BackupSettingConfig.getFileNameIndex()) + ".hcr";
					break;
				case PREFIX_TYPE_DATE:
					backupFile			= backupPath + "/" + BackupSettingConfig.getFilePrefix() + "_" + Datetime.getCurrentDatetime2() + ".hcr";
					break;
				default:
					break;
				}
			}

			// The directory is created if missing. Java's "rw" mode creates a missing file, so an
			// absent backup file is opened empty and the first readUTF then throws EOFException,
			// which sends "invalid".
			final File dir				= new File(backupPath);
			if(!dir.exists() || !dir.isDirectory()) dir.mkdirs();

			mRestoreStream				= new RandomAccessFile(backupFile, "rw");
			mHistoryStream				= new RandomAccessFile(historyFile, "rw");

			// The header is read in a fixed order: a marker string, the version int and the
			// section count int. Any other marker sends "invalid" and leaves mStoped set.
			final String backupName		= mRestoreStream.readUTF();
			if(!"hchinabackup".equals(backupName)) {
				sendBroadcast("invalid");
				return ;
			}

			mVersionFile				= mRestoreStream.readInt();
			// The count stored in the file replaces the one built from settings, so progress slots
			// follow the sections actually written in the file.
			mBackupTotal				= mRestoreStream.readInt();
			// Below version 4, the stored history is cleared through BackupHistoryUtils and the
			// stream is closed and set to null. A close failure is only printed, and the field is
			// still set to null.
			if(mVersionFile < 4) { // version < 4 ,can't use history file, delete it.
				BackupHistoryUtils.clearHistoryFile();
				if(mHistoryStream != null){
					try {
						mHistoryStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mHistoryStream = null;
				}
			}
			// From version 3 on, the header has four strings, an int and two doubles. They are
			// read only to move the file pointer past them to the first section name.
			if(mVersionFile >= 3) {
				mRestoreStream.readUTF();
				mRestoreStream.readUTF();
				mRestoreStream.readUTF();
				mRestoreStream.readUTF();
				mRestoreStream.readInt();
				mRestoreStream.readDouble();
				mRestoreStream.readDouble();
			}
			// A version above 4 sends "failed" with a message and keeps mStoped true, so run()
			// returns without reading sections. Versions 1 to 4 are accepted.
			if(mVersionFile > 4 ) {
				sendBroadcast("failed", mContext.getString(R.string.app_version_old));
			} else {
				mStoped					= false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			stopWorker();
		} catch (EOFException e) {
			e.printStackTrace();
			sendBroadcast("invalid");
			stopWorker();
		} catch (IOException e) {
			e.printStackTrace();
			stopWorker();
		}
	}

	/**
	 * Can be called from another thread. The flag is set before the streams are closed, so loops
	 * that test it between records end at the next check. Both fields are set to null, which makes
	 * the section readers' null checks return early.
	 */
	public void stopWorker() {
		mStoped							= true;
        if(mRestoreStream != null) {
            try {
                mRestoreStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        if(mHistoryStream != null) {
            try {
                mHistoryStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
		mRestoreStream					= null;
		mHistoryStream					= null;
	}

    /**
     * The argument is passed straight to Thread.sleep and so counts milliseconds. An interrupt is
     * swallowed, so interrupting the thread does not end a restore; only mStoped does.
     */
    private void SleepTime(int second) {
        try {
            Thread.sleep(second);
        } catch (InterruptedException e) {
        }
    }

	@Override
	public void run() {
		if(mContext == null || mStoped) return;
		if(mRestoreStream == null) return;
		// Each run starts by assuming every provider exists, then clears a flag when the
		// provider's count query returns -1.
		mbHasCantact						= true;
		mbHasCallLog						= true;
		mbHasMessage						= true;
		mbHasCalendar						= true;
		mbHasAlarm							= true;
		mbHasBrowser						= true;
		if(BackupUtils.getCount(mContext, ContactsContract.Contacts.CONTENT_URI) == -1) {
			mbHasCantact					= false;
		}
		if(BackupUtils.getCount(mContext, CallLog.Calls.CONTENT_URI) == -1) {
			mbHasCallLog					= false;
		}
		if(BackupUtils.getCount(mContext, URI_SMSINBOX) == -1) {
			mbHasMessage					= false;
		}
		// Calendar providers are probed with the older URI on API level 7 and below and with the
		// newer one otherwise.
		int count							= 0;
		if(apiLevel <= 7) {
			count							= BackupUtils.getCount(mContext, URI_CALENDARS_07);
		} else {
			count							= BackupUtils.getCount(mContext, URI_CALENDARS);
		}
		if(count == -1) {
			mbHasCalendar					= false;
		}
		if(BackupUtils.getCount(mContext, Browser.BOOKMARKS_URI) == -1) {
			mbHasBrowser					= false;
		}
		// Alarm providers are tried in a fixed order, and the first one that does not return -1
		// ends the search. The alarm flag is cleared only if all five fail.
		count								= BackupUtils.getCount(mContext, URI_ALARMCLOCK);
		if(count == -1)count					= BackupUtils.getCount(mContext, URI_ALARMCLOCK2);
		if(count == -1)count					= BackupUtils.getCount(mContext, URI_ALARMGOOGLE);
		if(count == -1)count					= BackupUtils.getCount(mContext, URI_ALARMHTC);
		if(count == -1)count					= BackupUtils.getCount(mContext, URI_ALARMMOTO);
		if(count == -1) {
			mbHasAlarm						= false;
		}
		// Each section starts with its name as a UTF string. readUTF never returns null, so the
		// loop ends when mStoped is set or when EOFException marks the end of the file. Both of
		// these paths fall through to "finish", while any other IOException sends "failed"
		// instead.
		try {
			while(!mStoped) {
				final String theClass		= mRestoreStream.readUTF();
				if(theClass == null) break;
				restore(theClass);
			}
		} catch (EOFException e){
            e.printStackTrace();
		} catch(IOException e){
            e.printStackTrace();
			sendBroadcast("failed");
			return;
		}
		sendBroadcast("finish");
	}

	/**
	 * Dispatches one section by name, and a name that matches no branch does nothing. Only
	 * contacts, .calllogcalls, .smsinbox, .cal_calendars, .browser_bookmark, .alarm and .setting
	 * open a new progress slot by incrementing mBackupCurrent. The other sections run inside the
	 * slot opened before them.
	 */
	private void restore(String theClass) {
		if(theClass == null) return;
		String restoreName					= null;
		// The label says restore or read depending on whether the category is enabled. Records are
		// always parsed so the stream keeps moving, but they are written only when the category is
		// enabled. The start is broadcast at the slot base and the end at the next boundary; for
		// example, with 4 sections, 0 and then 250.
		if(theClass.equals("contacts")) {
			if(BackupSettingConfig.getContacts()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_contacts);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_contacts);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreContact();
			if(BackupSettingConfig.getContacts()) restoreName = mContext.getString(R.string.backup_restore_finish) + mContext.getString(R.string.backup_contacts);
			else restoreName = mContext.getString(R.string.backup_read_finish) + mContext.getString(R.string.backup_contacts);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
		} else if(theClass.equals("contactssim")) {
			restoreCursor(URI_CONTACT_ICC);
		} else if(theClass.equals(".calllogcalls")) {
			if(BackupSettingConfig.getCallLog()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_calllog);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_calllog);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreCallLog();
		} else if(theClass.equals(".calllogfilter")) {
			restoreCursor(CallLog.Calls.CONTENT_FILTER_URI);
		} else if(theClass.equals(".sms")) {
			restoreSms();
		} else if(theClass.equals(".smsall")) {
			restoreCursor(URI_SMSAll);
		} else if(theClass.equals(".smsinbox")) {
			if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_inbox);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_inbox);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreSmsInbox();
		} else if(theClass.equals(".smsfailed")) {
			if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_failed);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_failed);
			restoreSmsFailed();
		} else if(theClass.equals(".smsqueued")) {
			restoreSmsQueued();
		} else if(theClass.equals(".smssend")) {
			if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_sent);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_sent);
			restoreSmsSent();
		} else if(theClass.equals(".smsdraft")) {
			if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_draft);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_draft);
			restoreSmsDraft();
		} else if(theClass.equals(".smsoutbox")) {
			if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_outbox);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_outbox);
			restoreSmsOutbox();
		} else if(theClass.equals(".smsundelivered")) {
			restoreSmsUndelivered();
		} else if(theClass.equals(".smsconersations")) {
			restoreCursor(URI_SMSCONERSATIONS);
		} else if(theClass.equals(".cal_calendars")) {
			if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreCalendarCalendars();
		} else if(theClass.equals(".cal_attendees")) {
			if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_attendees);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_attendees);
			restoreCalendarAttendees();
		} else if(theClass.equals(".cal_event_entities")) {
			restoreCalendarEventEntities();
		} else if(theClass.equals(".cal_event")) {
			if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_event);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_event);
			restoreCalendarEvents();
		} else if(theClass.equals(".cal_deleted_event")) {
			restoreCursor(URI_CALENDAR_DELETED_EVENT);
		} else if(theClass.equals(".cal_when")) {
			restoreCursor(URI_CALENDAR_WHEN);
		} else if(theClass.equals(".cal_whenbyday")) {
			restoreCursor(URI_CALENDAR_WHENBYDAY);
		} else if(theClass.equals(".cal_groupbyday")) {
			restoreCursor(URI_CALENDAR_GROUPBYDAY);
		} else if(theClass.equals(".cal_remindars")) {
			if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_reminder);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_reminder);
			restoreCalendarReminders();
		} else if(theClass.equals(".cal_alerts")) {
			if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_alert);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_alert);
			restoreCalendarAlerts();
		} else if(theClass.equals(".cal_by_instance")) {
			restoreCalendarByInstance();
		} else if(theClass.equals(".cal_extendedproperties")) {
			if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_extend);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_extend);
			restoreCalendarExtendedProperties();
		} else if(theClass.equals(".browser_bookmark")) {
			if(BackupSettingConfig.getBrowser()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_browser_bookmark);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_browser_bookmark);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreBrowserBookmark();
		} else if(theClass.equals(".browser_search")) {
			restoreBrowserSearch();
			if(BackupSettingConfig.getBrowser()) restoreName = mContext.getString(R.string.backup_restore_finish) + mContext.getString(R.string.backup_smart_browser_search);
			else restoreName = mContext.getString(R.string.backup_read_finish) + mContext.getString(R.string.backup_smart_browser_search);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
		} else if(theClass.equals(".alarm")) {
			if(BackupSettingConfig.getAlarm()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_alarm);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_alarm);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreAlarm();
			if(BackupSettingConfig.getAlarm()) restoreName = mContext.getString(R.string.backup_restore_finish) + mContext.getString(R.string.backup_alarm);
			else restoreName = mContext.getString(R.string.backup_read_finish) + mContext.getString(R.string.backup_alarm);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
		} else if(theClass.equals(".setting")) {
			if(BackupSettingConfig.getSetting()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_setting);
			else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_setting);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
			mBackupCurrent++;
			restoreSettings();
			if(BackupSettingConfig.getSetting()) restoreName = mContext.getString(R.string.backup_restore_finish)+ mContext.getString(R.string.backup_setting);
			else restoreName = mContext.getString(R.string.backup_read_finish) + mContext.getString(R.string.backup_setting);
			sendBroadcast(restoreName, mBackupCurrent * 1000.0f / mBackupTotal);
		}
	}

	/**
	 * Generic column copy. The live provider is queried only to learn its column names and order.
	 * Then one UTF value per column is read for each row, until a row whose first value is "\r\n".
	 * If the provider query returns null, the method returns before reading anything from the
	 * stream.
	 */
	private void restoreCursor(Uri uri) {
		final Cursor beforeCursor			= mResolver.query(uri, null, null, null, null);
		if(mRestoreStream == null || beforeCursor == null) return;
		BackupContact.clearDisplayMap();
		RestoreStructContact.clearDisplayMap();
		int count							= 0;
		final int cursorCount				= beforeCursor.getColumnCount();
		final String[] cursorField			= new String[cursorCount];
		final String[] cursorFieldType		= new String[cursorCount];
		for (int i = 0; i < cursorCount; ++i) cursorField[i] = beforeCursor.getColumnName(i);
		try {
		    while(!mStoped) {
                String idValue = null;
		        for (int i = 0; i < cursorCount; ++i) {
		            final String colValue = mRestoreStream.readUTF();
		            // The end marker is checked only in the first column, so a "\r\n" value in any
		            // later column is kept as data.
		            if(i == 0 && "\r\n".equals(colValue)) { // end of the rows
		                return;
		            }
		            cursorFieldType[i] = colValue;
		            // The column named _id supplies the row id used to decide between insert and
		            // update. Rows from a provider without an _id column are read but never
		            // written.
		            if(cursorField[i].equals("_id")) { // row id of this record
		                idValue = cursorFieldType[i];
		            }
		        }

                final ContentValues values = new ContentValues();
                values.clear();
                for (int i = 0; i < cursorCount; ++i) {
                    // Null or blank values are left out of the ContentValues so the provider
                    // applies its own defaults. For example, the values "5" and "" for [_id, name]
                    // store only _id=5.
                    if (cursorFieldType[i] == null || cursorFieldType[i].trim().equals("")) {
                    } else values.put(cursorField[i], cursorFieldType[i]);
                }

                // Upsert by row id. If uri/id returns no cursor or no rows, the values are
                // inserted at the table URI. Otherwise that row is updated in place.
                if(idValue != null) {
                    final long rowId = Long.valueOf(idValue);
                    final Uri queryUri = ContentUris.withAppendedId(uri, rowId);
                    final Cursor cursor = mResolver.query(queryUri, null, null, null, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        mResolver.insert(uri, values);
                    } else {
                        Uri uri1 = ContentUris.withAppendedId(uri, rowId);
                        mResolver.update(uri1, values, null, null);
                    }
                    if (cursor != null) cursor.close();
                }

                SleepTime(SLEEP_TIME_8);
                count ++;
            }
		} catch(IOException e){
            e.printStackTrace();
		} finally {
		    // Runs on every exit, including the early return at the end marker, so the column-name
		    // cursor is always closed.
		    if(beforeCursor != null) beforeCursor.close();
		}
	}

	/**
	 * For version 3 and above, contact groups come first in the same section, before the contact
	 * count. Each record starts with a long id, and a negative id ends the list; zero is accepted
	 * here.
	 */
	private void restoreContact() {
		if(mRestoreStream == null) return;
		if(mVersionFile >= 3) restoreContactGroup();
		long count											= 0;
		// step is the slot width and basePosition its start. Example: with 4 sections and this
		// being the first, the base is 0 and the step is 250, so record 50 of 200 reports (int)(50
		// / 200 * 250 + 0) = 62.
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getContacts()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_contacts);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_contacts);
		try {
			while(!mStoped) {
				// The record's start offset is kept so the new id can be passed back to
				// BackupDataStream together with the position the record came from.
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					// From version 2 on, every record carries an extra int after its id. It must
					// be consumed so the parser starts at the right byte.
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructContact contact						= BackupContact.parseContact(mVersionFile, mRestoreStream, srcId);
				contact.position								= srcPos;
				if(BackupSettingConfig.getContacts()) {
					// The contact writer returns the new id as a long, so the long overload of
					// updateId is used, with history table 0.
					final long desId							= RestoreStructContact.restoreCursor(mContext, mVersionFile, mbHasCantact, mRestoreStream, contact);
					updateId(0, srcPos, desId, contact.contactId);
				}
				// The label shows a 1-based counter, for example "(1/200)" for the first record.
				final String buffer								= restoreName + "(" + (count+1) + "/" + total + ")";
				// When the file holds a single section, progress uses the full 0 to 1000 range
				// instead of a slot.
				if(mBackupTotal == 1) sendBroadcast(buffer, (count * 1000.0f / total));
				else sendBroadcast(buffer, (int)((float)count / total * step + basePosition));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Reads the group count first, and a count of zero or less returns without reading any group
	 * records. Each group's new URI goes straight to BackupDataStream.updateId with its source id;
	 * the history file is not touched.
	 */
	private void restoreContactGroup() {
		if(mRestoreStream == null) return;
		final long total								= BackupDataStream.readLong(mRestoreStream);
		if(total <= 0) return;
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				// A negative id ends the group list, and the contact count is read right after it.
				if(srcId < 0) break;
				final StructContactGroup group					= BackupContactGroup.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getContacts()) {
					final Uri result							= BackupContactGroup.restoreCursor(mContext, group);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}

                SleepTime(SLEEP_TIME_8);
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Unlike contacts, an id of zero also ends this list. parse can return null, and then nothing
	 * is written for that record.
	 */
	private void restoreCallLog() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCallLog()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_calllog);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_calllog);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCallLog calllog						= BackupCallLog.parse(mRestoreStream, srcId);
				if(calllog != null && BackupSettingConfig.getCallLog()) {
					final Uri result							= BackupCallLog.restoreCursor(mContext, mbHasCallLog, calllog);
					// The call log uses history table 2. The struct's own id is the old id
					// compared with the provider's new one.
					updateId(2, srcPos, result, calllog.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 1000.0f / total));
				else sendBroadcast(restoreName, (int)((float)count / total * step + basePosition));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Reads and discards the count. Records are written when SMS is enabled, with only the backup
	 * file given the new ids, and no progress is reported.
	 */
	private void restoreSms() {
		if(mRestoreStream == null) return;
		BackupDataStream.readLong(mRestoreStream);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsInbox sms						= BackupSms.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSms.restoreCursor(mContext, mbHasMessage, sms);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}
                SleepTime(SLEEP_TIME_8);
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Inbox covers the first quarter of the SMS slot. For example, as the only section, record 100
	 * of 400 reports 100 * 250 / 400 = 62.5, which becomes 62.
	 */
	private void restoreSmsInbox() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_inbox);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_inbox);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsInbox sms						= BackupSmsInbox.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsInbox.restoreCursor(mContext, mbHasMessage, sms);
					// The inbox uses history table 3.
					updateId(3, srcPos, result, sms.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (0.0f + count * 250.0f / total));
				else sendBroadcast(restoreName, (int)((float)count / total * (step / 4.0f) + basePosition));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Failed messages cover the second quarter, from base + step/4. As the only section they run
	 * from 250 to 500.
	 */
	private void restoreSmsFailed() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_failed);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_failed);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsFailed sms						= BackupSmsFailed.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsFailed.restoreCursor(mContext, mbHasMessage, sms);
					// Failed messages use history table 4.
					updateId(4, srcPos, result, sms.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 250.0f / total + 250));
				else sendBroadcast(restoreName, (int)(step / 4.0f + basePosition + (float)count / total * (step / 4.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Queued messages are written with the id passed to BackupDataStream only. There is no history
	 * update and no progress.
	 */
	private void restoreSmsQueued() {
		if(mRestoreStream == null) return;
		BackupDataStream.readLong(mRestoreStream);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsQueued sms							= BackupSmsQueued.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsQueued.restoreCursor(mContext, mbHasMessage, sms);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}
                SleepTime(SLEEP_TIME_8);
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Sent messages cover the third quarter, starting at base + step/2, or 500 when the file has a
	 * single section.
	 */
	private void restoreSmsSent() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_sent);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_sent);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsSent sms							= BackupSmsSent.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsSent.restoreCursor(mContext, mbHasMessage, sms);
					// Sent messages use history table 5.
					updateId(5, srcPos, result, sms.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 250.0f / total + 500));
				else sendBroadcast(restoreName, (int)(step / 2.0f + basePosition + (float)count / total * (step / 4.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Drafts update only the backup file through BackupDataStream.updateId and do not report
	 * progress.
	 */
	private void restoreSmsDraft() {
		if(mRestoreStream == null) return;
		String restoreName									= null;
		if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_draft);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_draft);
		BackupDataStream.readLong(mRestoreStream);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsDraft sms						= BackupSmsDraft.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsDraft.restoreCursor(mContext, mbHasMessage, sms);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}
                SleepTime(SLEEP_TIME_8);
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Outbox covers the last quarter, starting at base + 3 * step / 4, or 750 when the file has a
	 * single section.
	 */
	private void restoreSmsOutbox() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getSms()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_sms_outbox);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_sms_outbox);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsOutbox sms						= BackupSmsOutbox.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsOutbox.restoreCursor(mContext, mbHasMessage, sms);
					// Outbox uses history table 6.
					updateId(6, srcPos, result, sms.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 250.0f / total + 750));
				else sendBroadcast(restoreName, (int)(step / 4.0f * 3.0f + basePosition + (float)count / total * (step / 4.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Undelivered messages are handled like queued ones: ids go to BackupDataStream only and no
	 * progress is sent.
	 */
	private void restoreSmsUndelivered() {
		if(mRestoreStream == null) return;
		BackupDataStream.readLong(mRestoreStream);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructSmsUndelivered sms					= BackupSmsUndelivered.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getSms()) {
					final Uri result							= BackupSmsUndelivered.restoreCursor(mContext, mbHasMessage, sms);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}
                SleepTime(SLEEP_TIME_8);
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Calendars fill the first sixth of the calendar slot. As the only section, record 3 of 6
	 * reports 3 * 166.66667 / 6, which is about 83.
	 */
	private void restoreCalendarCalendars() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarCalendars calendars			= BackupCalendar.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					Uri result									= null;
					// The writer depends on the API level: below 11, 11 to 13, or 14 and up. Each
					// receives the same parsed struct.
					if(apiLevel < 11) {
						result									= BackupCalendar.restoreCursor(mContext, mbHasCalendar, calendars);
					} else if(apiLevel >= 11 && apiLevel < 14) {
						result									= BackupCalendar11.restoreCursor(mContext, mbHasCalendar, calendars);
					} else {
						result									= BackupCalendar14.restoreCursor(mContext, mbHasCalendar, calendars);
					}
					// The id update is skipped when parsing yields no struct. A null result URI is
					// ignored later, inside updateId.
					if(calendars != null) {
						updateId(7, srcPos, result, calendars.id);
					}
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 166.66667f / total));
				else sendBroadcast(restoreName, (int)((float)count / total * (step / 6.0f) + basePosition));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Attendees fill the second sixth, starting at base + step/6, and use history table 8.
	 */
	private void restoreCalendarAttendees() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_attendees);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_attendees);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarAttendees attendees			= BackupCalendarAttendees.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					final Uri result							= BackupCalendarAttendees.restoreCursor(mContext, mbHasCalendar, attendees);
					updateId(8, srcPos, result, attendees.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 166.66667f / total + 166.66667f));
				else sendBroadcast(restoreName, (int)(step / 6.0f + basePosition + (float)count / total * (step / 6.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Event entities end at a negative id. They are written without progress or history updates.
	 */
	private void restoreCalendarEventEntities() {
		if(mRestoreStream == null) return;
		BackupDataStream.readLong(mRestoreStream);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarEventEntities entities		= BackupCalendarEventEntities.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					final Uri result							= BackupCalendarEventEntities.restoreCursor(mContext, mbHasCalendar, entities);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}
                SleepTime(SLEEP_TIME_8);
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Events fill the third sixth, starting at base + 2 * step / 6. Below API 14 the older events
	 * writer is used. They use history table 9.
	 */
	private void restoreCalendarEvents() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_event);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_event);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarEvent event					= BackupCalendarEvents.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					Uri result									= null;
					if(apiLevel < 14) {
						result									= BackupCalendarEvents.restoreCursor(mContext, mbHasCalendar, event);
					} else {
						result									= BackupCalendarEvents14.restoreCursor(mContext, mbHasCalendar, event);
					}
					updateId(9, srcPos, result, event.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 166.66667f / total + 333.33334f));
				else sendBroadcast(restoreName, (int)(step / 6.0f * 2 + basePosition + (float)count / total * (step / 6.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Reminders fill the fourth sixth and use history table 10. The old id passed on is the id
	 * read from the stream, not a field of the parsed struct.
	 */
	private void restoreCalendarReminders() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_reminder);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_reminder);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarRemindars remindars			= BackupCalendarReminders.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					final Uri result							= BackupCalendarReminders.restoreCursor(mContext, mbHasCalendar, remindars);
					updateId(10, srcPos, result, srcId);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 166.66667f / total + 500));
				else sendBroadcast(restoreName, (int)(step / 6.0f * 3 + basePosition + (float)count / total * (step / 6.0f)));

                SleepTime(SLEEP_TIME_8);
				count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Alerts fill the fifth sixth, from base + 4 * step / 6, and use history table 11.
	 */
	private void restoreCalendarAlerts() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_alert);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_alert);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarAlerts alerts				= BackupCalendarAlerts.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					final Uri result							= BackupCalendarAlerts.restoreCursor(mContext, mbHasCalendar, alerts);
					updateId(11, srcPos, result, alerts.id);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 166.66667f / total + 666.6667f));
				else sendBroadcast(restoreName, (int)(step / 6.0f * 4 + basePosition + (float)count / total * (step / 6.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Instances are written with ids passed only to BackupDataStream and no progress.
	 */
	private void restoreCalendarByInstance() {
		if(mRestoreStream == null) return;
		BackupDataStream.readLong(mRestoreStream);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarByInstance instance			= BackupCalendarByInstances.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					final Uri result							= BackupCalendarByInstances.restoreCursor(mContext, mbHasCalendar, instance);
					BackupDataStream.updateId(mRestoreStream, srcPos, srcId, result);
				}
                SleepTime(SLEEP_TIME_8);
            }
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Extended properties fill the last sixth, from base + 5 * step / 6, and use history table 12
	 * with the stream id.
	 */
	private void restoreCalendarExtendedProperties() {
		if(mRestoreStream == null) return;
		long count 											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getCalendar()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_calendar_extend);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_calendar_extend);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructCalendarExtendedProperties extended	= BackupCalendarExtendedProperties.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getCalendar()) {
					final Uri result							= BackupCalendarExtendedProperties.restoreCursor(mContext, mbHasCalendar, extended);
					updateId(12, srcPos, result, srcId);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 166.66667f / total + 833.3334f));
				else sendBroadcast(restoreName, (int)(step / 6.0f * 5 + basePosition + (float)count / total * (step / 6.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Bookmarks fill the first half of the browser slot and use history table 13.
	 */
	private void restoreBrowserBookmark() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getBrowser()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_browser_bookmark);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_browser_bookmark);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructBrowserBookmark bookmark			= BackupBrowser.parseBookmark(mRestoreStream, srcId);
				if(BackupSettingConfig.getBrowser()) {
					Uri result									= null;
					// From API 14 on, a history row is always written. A bookmark row is added
					// only when the record's bookmark field is non-zero. The URI used for the id
					// update comes from looking up the url and title, not from the writes
					// themselves.
					if(apiLevel < 14) {
						result									= BackupBrowser.restoreBookCursor(mContext, mbHasBrowser, bookmark);
					} else {
						if(bookmark != null) {
							BackupBrowser14.restoreHistoryCursor(mContext, mbHasBrowser, bookmark);
							if(bookmark.bookmark != 0) BackupBrowser14.restoreBookCursor(mContext, mbHasBrowser, bookmark);
							result								= BackupBrowser14.queryUri(mContext, bookmark.url, bookmark.title);
						}
					}
					updateId(13, srcPos, result, srcId);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 500.0f / total));
				else sendBroadcast(restoreName, (int)((float)count / total * (step / 2.0f) + basePosition));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Search entries fill the second half, from base + step/2. As the only section they run from
	 * 500 to 1000. They use history table 14.
	 */
	private void restoreBrowserSearch() {
		if(mRestoreStream == null) return;
		long count											= 0;
		final float step									= 1000.0f / mBackupTotal;
		final long total									= BackupDataStream.readLong(mRestoreStream);
		final float basePosition							= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName									= null;
		if(BackupSettingConfig.getBrowser()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_smart_browser_search);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_smart_browser_search);
		try {
			while(!mStoped) {
				final long srcPos								= mRestoreStream.getFilePointer();
				final long srcId								= mRestoreStream.readLong();
				if(srcId < 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructBrowserSearch search				= BackupBrowser.parseSearch(mRestoreStream, srcId);
				if(BackupSettingConfig.getBrowser()) {
					final Uri result							= BackupBrowser.restoreSearchCursor(mContext, mbHasBrowser, search);
					updateId(14, srcPos, result, srcId);
				}
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 500.0f / total + 500));
				else sendBroadcast(restoreName, (int)(step / 2.0f + basePosition + (float)count / total * (step / 2.0f)));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * The alarm provider type is looked up once per section. Each record's URI is derived from it.
	 */
	private void restoreAlarm() {
		if(mRestoreStream == null) return;
		int type														= BackupAlarmUtils.getAlarmType(mContext);
		long count														= 0;
		final float step												= 1000.0f / mBackupTotal;
		final long total												= BackupDataStream.readLong(mRestoreStream);
		final float basePosition										= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		String restoreName												= null;
		if(BackupSettingConfig.getAlarm()) restoreName = mContext.getString(R.string.backup_restore_start)+ mContext.getString(R.string.backup_alarm);
		else restoreName = mContext.getString(R.string.backup_read_start) + mContext.getString(R.string.backup_alarm);
		try {
			while(!mStoped) {
				final long srcPos												= mRestoreStream.getFilePointer();
				final long srcId												= mRestoreStream.readLong();
				// An id of zero or less ends the alarm list.
				if(srcId <= 0) break;
				if(mVersionFile > 1) {
					BackupDataStream.readInt(mRestoreStream); // must be read
				}
				final StructAlarm alarm											= BackupAlarm.parse(mRestoreStream, srcId);
				if(BackupSettingConfig.getAlarm()) {
					Uri result													= null;
					final Uri uri												= BackupAlarmUtils.getAlarmUri(type);
					// With no URI for the type, the writer gets false and a null URI instead of
					// the provider flag.
					if(uri != null) {
						result													= BackupAlarm.restoreCursor(mContext, mbHasAlarm, alarm, uri);
					} else {
						result													= BackupAlarm.restoreCursor(mContext, false, alarm, null);
					}
					updateId(15, srcPos, result, alarm.id);
				}
				// As the only section, progress spans 0 to 1000. Otherwise it goes from the base
				// to base + step/6 of the slot.
				if(mBackupTotal == 1) sendBroadcast(restoreName, (count * 1000.0f / total));
				else sendBroadcast(restoreName, (int)((float)count / total * (step / 6.0f) + basePosition));

                SleepTime(SLEEP_TIME_8);
                count ++;
			}
		} catch(IOException e){
            e.printStackTrace();
		}
	}

	/**
	 * Reads and discards the count, then passes the counters to BackupSettings. The six settings
	 * groups read their data one after another from the same stream, so their order here must
	 * match the order in the file. mStoped is checked between groups, so a stop skips the
	 * remaining ones.
	 */
	private void restoreSettings() {
		if(mRestoreStream == null) return;
		final float step												= 1000.0f / mBackupTotal;
		BackupDataStream.readLong(mRestoreStream);
		final float basePosition										= 1000.0f * (mBackupCurrent-1) / mBackupTotal;
		BackupSettings.setBackup(mBackupCurrent, mBackupTotal);
		BackupSettings.restoreWireless(mContext, mRestoreStream, step, basePosition);
		SleepTime(SLEEP_TIME_8);
		if(!mStoped) {
			BackupSettings.restoreSound(mContext, mRestoreStream, step, basePosition);
			SleepTime(SLEEP_TIME_8);
			if(!mStoped) {
				BackupSettings.restoreDisplay(mContext, mRestoreStream, step, basePosition);
				SleepTime(SLEEP_TIME_8);
				if(!mStoped) {
					BackupSettings.restoreLocationSecurity(mContext, mRestoreStream, step, basePosition);
					SleepTime(SLEEP_TIME_8);
					if(!mStoped) {
						BackupSettings.restoreAccountSync(mContext, mRestoreStream, step, basePosition);
						SleepTime(SLEEP_TIME_8);
						if(!mStoped) {
							BackupSettings.restoreApplication(mContext, mRestoreStream, step, basePosition);
							SleepTime(SLEEP_TIME_8);
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the new id from the last segment of the provider URI. A null URI or an unchanged id
	 * writes nothing. Example: old id 12 and result .../37 rewrite the history positions stored
	 * for (table, 12) with 37, then pass 12 and 37 with the record position to BackupDataStream.
	 */
	private void updateId(int tableId, long streamPos, Uri uri, long id) {
		if(mRestoreStream == null) return;
		if(uri == null) return;
		final long newId								= ContentUris.parseId(uri);
		if(newId == id) return;
		updateHistoryStreamId(mHistoryStream, tableId, id, newId);
		BackupDataStream.updateId(mRestoreStream, streamPos, id, newId);
	}

	/**
	 * Variant for writers that return the new id as a long. Note the argument order: position, new
	 * id, then old id.
	 */
	private void updateId(int tableId, long position, long newId, long oldId) {
		if (mRestoreStream == null) return;
		if(oldId == newId) return;
		updateHistoryStreamId(mHistoryStream, tableId, oldId, newId);
		BackupDataStream.updateId(mRestoreStream, position, oldId, newId);
	}

	/**
	 * Saves the history file pointer. TableHistory.query then gives the byte positions stored for
	 * this table and old id, and the new id is written at each one. The pointer is restored
	 * afterwards, so writes made here do not move it for other code. A write error skips only that
	 * position.
	 */
	private void updateHistoryStreamId(RandomAccessFile historyStream, int tableId, long oldId, long newId) {
		if(historyStream == null) return;
		final long currentPos							= BackupDataStream.getCurrentPosition(historyStream);
		final Cursor cursor								= TableHistory.query(tableId, oldId);
		int count										= 0;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				long position							= cursor.getLong(cursor.getColumnIndex("position"));
				if(position != -1) { // position == -1, then position is wrong
					try {
						historyStream.seek(position);
						BackupDataStream.writeLong(historyStream, newId);
					} catch (IOException e) {
					}
				}
                count ++;
                // Pauses 8 ms after every tenth row. For example, 25 rows give two pauses.
                if(count % 10 == 0) SleepTime(SLEEP_TIME_8);
			} while (cursor.moveToNext());
		}
		try {
			// Seeks back only if the pointer moved, which happens when at least one write or seek
			// took place.
			if(historyStream.getFilePointer() != currentPos) {
				historyStream.seek(currentPos);
			}
		} catch (IOException e) {
		}
		if (cursor != null) cursor.close();
	}
}
