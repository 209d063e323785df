/*
 * Writes the user's selected categories of phone data (contacts, call log, SMS, calendar, browser,
 * alarm, settings) into one backup file, then reports progress by broadcast. The caller first
 * calls startWorker, which counts the enabled categories, picks and opens the file and writes the
 * header. Starting the thread then runs run(), which walks the same categories in a fixed order
 * and calls backup for each one. Each backup call queries a content provider and hands the cursor
 * to a section writer that writes a tag, a count, the records and a -1 end marker. stopWorker sets
 * a volatile flag that the record loops check, and the stream is closed only once run is no longer
 * writing.
 */
package com.mellenia.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.mellenia.backup.alarm.BackupAlarm;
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
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.setting.BackupSettings;
import com.mellenia.backup.sms.BackupSms;
import com.mellenia.backup.sms.BackupSmsConversations;
import com.mellenia.backup.sms.BackupSmsDraft;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsQueued;
import com.mellenia.backup.sms.BackupSmsSent;
import com.mellenia.backup.sms.BackupSmsUndelivered;
import com.mellenia.backup.tools.CipherUtil;
import com.mellenia.datetime.Datetime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Constants such as the section IDs, provider URIs, prefix types and clock types are used
 * unqualified through the two implemented Defs interfaces.
 */
public class BackupThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs {

	private static final String TAG = "BackupThread";
	private static final boolean DBG = false;
	/**
	 * Milliseconds passed to SleepTime after each record, so a section of 1,000 records spends at
	 * least 8 seconds in pauses alone.
	 */
	private static final int SLEEP_TIME_8 = 8;
	/**
	 * The SDK level is read once and used throughout to choose provider URIs, projections and
	 * record writers for older or newer platform versions.
	 */
	private static final int apiLevel = android.os.Build.VERSION.SDK_INT;

	private Context mContext = null;
	/**
	 * Starts true, so run returns at once unless startWorker got through the whole header;
	 * volatile so the record loops on this thread see a stop set from another thread.
	 */
	private volatile boolean mStoped = true;
	/**
	 * Guards mRunning and the decision in stopWorker whether the stream may be closed now.
	 */
	private final Object mLock = new Object();
	/**
	 * True while run's body executes; stopWorker then leaves the stream open for the loop still
	 * writing it, and run closes it through its own final stopWorker call.
	 */
	private boolean mRunning = false;
	private ContentResolver mResolver = null;
	/**
	 * Opened by startWorker, written by every section writer, and closed only inside stopWorker.
	 */
	private RandomAccessFile mOutputStream = null;
	/**
	 * 1-based number of the section being written; run increments it before each backup call, so
	 * section k's progress band starts at (k-1)*1000/mBackupTotal.
	 */
	private int mBackupCurrent = 0;
	/**
	 * Number of enabled categories, also written into the header; run only proceeds when it is
	 * non-zero, because startWorker returns early at zero and leaves mStoped true.
	 */
	private int mBackupTotal = 0;

	/**
	 * 构造函数。
	 * 
	 * @param context
	 *            上下文内容
	 */
	public BackupThread(Context context) {
		// The resolver is fetched once here and reused for every query the thread makes.
		mContext = context;
		mResolver = mContext.getContentResolver();
	}

	/**
	 * Progress is on a 0..1000 scale for the whole backup and is truncated to int; setPackage
	 * limits delivery to receivers in this app, and the current and total section numbers travel
	 * along.
	 */
	private void sendBroadcast(String progressName, float progress2) {
		Intent intent = new Intent("com.mellenia.android.Backup.action");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("Command", "refreshui");
		intent.putExtra("backup_name", progressName);
		intent.putExtra("progress", (int) progress2);
		intent.putExtra("current_progress", mBackupCurrent);
		intent.putExtra("total_progress", mBackupTotal);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Carries only the Command extra; run uses it to send "finish".
	 */
	private void sendBroadcast(String commands) {
		Intent intent = new Intent("com.mellenia.android.Backup.action");
		intent.putExtra("Command", commands);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 开始
	 */
	public void startWorker() {
		// The categories are counted here in the same order that run walks them; adding a category
		// means updating both lists, or progress bands and the header count go out of step.
		mBackupCurrent = 0;
		mBackupTotal = 0;
		if (BackupSettingConfig.getContacts()) {
			mBackupTotal++;
		}
		if (BackupSettingConfig.getCallLog()) {
			mBackupTotal++;
		}
		if (BackupSettingConfig.getSms()) {
			mBackupTotal++;
		}
		if (BackupSettingConfig.getCalendar()) {
			mBackupTotal++;
		}
		if (BackupSettingConfig.getBrowser()) {
			mBackupTotal++;
		}
		if (BackupSettingConfig.getAlarm()) {
			mBackupTotal++;
		}
		if (BackupSettingConfig.getSetting()) {
			mBackupTotal++;
		}
		// With nothing selected, no file is created and mStoped stays true, so a later run does
		// nothing.
		if (mBackupTotal == 0) {
			return;
		}

		try {
			// File
			String filePath = BackupSettingConfig.getFilePath();
			// On first use a default directory is built from the sdcard and BACKUP_PATH constants
			// and saved, so later runs and stopWorker see the same path.
			if (filePath == null) {
				filePath = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
				BackupSettingConfig.setFilePath(filePath);
			}
			// The plain prefix.hcr name is kept for every prefix type not handled below, including
			// the smart type.
			String filePathName = filePath + "/" + BackupSettingConfig.getFilePrefix() + ".hcr";
			switch (BackupSettingConfig.getPrefixType()) {
				// Example: a stored index of 41 becomes 42, giving prefix_000042.hcr, and 42 is
				// saved; from 99999 the name uses 100000, the stored value resets to 1, and the
				// next name is prefix_000002.
				case PREFIX_TYPE_SNSORT: { // prefix with running index
					int index = BackupSettingConfig.getFileNameIndex();
					filePathName = filePath + "/" + BackupSettingConfig.getFilePrefix() + "_" + String.format("%06d", ++index) + ".hcr";
					if (index >= 100000) {
						index = 1;
					}
					BackupSettingConfig.setFileNameIndex(index);
					break;
				}
				case PREFIX_TYPE_DATE: { // prefix with date and time
					filePathName = filePath + "/" + BackupSettingConfig.getFilePrefix() + "_" + Datetime.getCurrentDatetime2() + ".hcr";
					break;
				}
				default:
					break;
			}
			// If the directory still cannot be made, the RandomAccessFile below throws
			// FileNotFoundException, which ends in stopWorker.
			File filedir = new File(filePath);
			if (filedir.exists() == false || filedir.isDirectory() == false) {
				filedir.mkdirs();
			}
			File file = new File(filePathName);
			boolean bFileExist = file.isFile();

			// The temporary backup file is removed before the new file is opened.
			BackupSmartThread.deleteTempBackupFile();

			// RandomAccessFile in "rw" mode does not truncate, so bytes from an older, longer file
			// would otherwise remain after the new data.
			if (bFileExist) file.delete();
			mOutputStream = new RandomAccessFile(filePathName, "rw");
			// Header order is the signature string, the format version, the section count, then
			// the user block; a reader must consume the fields in exactly this order.
			BackupDataStream.writeString(mOutputStream, "hchinabackup"); // sign
			BackupDataStream.writeInt(mOutputStream, VERSION_FILE);
			BackupDataStream.writeInt(mOutputStream, mBackupTotal); // total

			// User
			BackupDataStream.writeString(mOutputStream, BackupSettingConfig.getUserName());
			// A non-empty password is stored only as the result of CipherUtil.encodeByMD5, and a
			// null or empty one as an empty string, so the entered text itself is never written.
			String sPassword = BackupSettingConfig.getPassword();
			if (TextUtils.isEmpty(sPassword) == false) {
				sPassword = CipherUtil.encodeByMD5(sPassword);
			} else {
				sPassword = "";
			}
			BackupDataStream.writeString(mOutputStream, sPassword);

			// Device ID, phone number and the writing device's SDK level follow, then two doubles
			// that are always written as 0.
			String sDeviceID = BackupUtils.getDeviceId(mContext);
			String sPhoneNumber = BackupUtils.getPhoneNumber(mContext);
			BackupDataStream.writeString(mOutputStream, sDeviceID);
			BackupDataStream.writeString(mOutputStream, sPhoneNumber);
			BackupDataStream.writeInt(mOutputStream, android.os.Build.VERSION.SDK_INT);
			BackupDataStream.writeDouble(mOutputStream, 0);
			BackupDataStream.writeDouble(mOutputStream, 0);

			// The thread is marked started only after the whole header is written; run needs
			// mStoped false and an open stream, so a failure before this point leaves run doing
			// nothing.
			mStoped = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			stopWorker();
		}
	}

	/**
	 * 结束
	 */
	public void stopWorker() {
		// The flag is set before taking the lock, so a running record loop sees it at its next
		// check even while this call waits.
		mStoped = true;
		synchronized (mLock) {
			// The stream is closed only when run is not inside its body; otherwise run closes it
			// through its final stopWorker call after mRunning drops.
			if (mRunning == false) {
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mOutputStream = null;
			}
		}
		// For the smart prefix type, a hidden temp file in the backup directory is only marked
		// with deleteOnExit, so it is removed when the JVM exits, not now.
		if (BackupSettingConfig.getPrefixType() == PREFIX_TYPE_SMART) {
			String tempFilePathName = BackupSettingConfig.getFilePath() + "/" + ".backup.tmp";
			File tempfile = new File(tempFilePathName);
			if (tempfile != null && tempfile.isFile()) {
				tempfile.deleteOnExit();
			}
		}
	}

	/**
	 * An interrupt just ends the pause early and is dropped; only mStoped stops a backup.
	 */
	private void SleepTime(int ns) {
		try {
			sleep(ns);
		} catch (InterruptedException e) {
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		// The checks and the setting of mRunning happen under the lock, so stopWorker cannot close
		// the stream between run deciding to write and marking itself running.
		synchronized (mLock) {
			if (mContext == null || mStoped == true || mOutputStream == null) {
				return;
			}
			mRunning = true;
		}
		// File
		String filePath = BackupSettingConfig.getFilePath();
		String filePathName = filePath + "/" + BackupSettingConfig.getFilePrefix() + ".hcr";
		File file = new File(filePathName);
		boolean bFileExist = file.isFile();

		// Sections run in a fixed order: contacts, call log, SMS, calendar, browser, alarm,
		// setting. With only contacts and SMS enabled, the total is 2 and SMS runs with current 2,
		// so its band is 500..1000.
		if (BackupSettingConfig.getContacts()) {
			mBackupCurrent++;
			backup(ID_CONTACT);
		}
		if (BackupSettingConfig.getCallLog()) {
			mBackupCurrent++;
			backup(ID_CALLLOG);
		}
		if (BackupSettingConfig.getSms()) {
			mBackupCurrent++;
			backup(ID_SMS);
		}
		if (BackupSettingConfig.getCalendar()) {
			mBackupCurrent++;
			backup(ID_CALENDAR);
		}
		if (BackupSettingConfig.getBrowser()) {
			mBackupCurrent++;
			backup(ID_BROWSER);
		}
		if (BackupSettingConfig.getAlarm()) {
			mBackupCurrent++;
			backup(ID_ALARM);
		}
		if (BackupSettingConfig.getSetting()) {
			mBackupCurrent++;
			backup(ID_SETTING);
		}
		// The finish command is sent whether the run completed or was stopped part way.
		sendBroadcast("finish");
		synchronized (mLock) {
			mRunning = false;
		}
		// A stop that arrived during the run left the stream open; now that mRunning is false,
		// this call closes it.
		if (mStoped == true) {
			stopWorker();
		}
	}

	/**
	 * 开始备份
	 */
	private void backup(int nIndex) {
		// The cursor is shared by all cases; the close at the end of the method catches cursors a
		// case left assigned, such as those for contacts and alarms.
		Cursor cursor = null;
		String progressName = "";
		switch (nIndex) {
			case ID_CONTACT: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_contacts);
				// Start and finish bounds of a section: with total 4 and current 2, this sends 250
				// and the finish broadcast sends 500.
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				cursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI, BackupContact.mContactCols, // PROJECTION
						null, null, null);
				backupContact("contacts", cursor);
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_contacts);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			// Only the start and finish progress is sent here; no section is written to the file.
			case ID_CONTACT_SIM: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_contacts_sim);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_contacts_sim);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			case ID_CALLLOG: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_calllog);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				// An IllegalArgumentException from the query or the writer skips the rest of the
				// call log, but the finish broadcast is still sent.
				try {
					cursor = mResolver.query(CallLog.Calls.CONTENT_URI, BackupCallLog.mCallCols, // PROJECTION
							null, null, null);
					backupCallLog(".calllogcalls", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_calllog);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			case ID_SMS: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_sms);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				// The four boxes are read in ascending _id order, each under its own tag;
				// backupSms gives each one a quarter of the SMS progress band.
				String sSortOrder = "_id ASC";
				// URI_SMSINBOX
				cursor = mResolver.query(URI_SMSINBOX, BackupSmsInbox.mSmsCols, // PROJECTION
						null, null, sSortOrder);
				backupSms(".smsinbox", cursor);
				if (cursor != null) {
					cursor.close();
				}

				// URI_SMSFAILED
				sSortOrder = "_id ASC";
				cursor = mResolver.query(URI_SMSFAILED, BackupSmsFailed.mSmsCols, // PROJECTION
						null, null, sSortOrder);
				backupSms(".smsfailed", cursor);
				if (cursor != null) {
					cursor.close();
				}

				// URI_SMSSENT
				sSortOrder = "_id ASC";
				cursor = mResolver.query(URI_SMSSENT, BackupSmsSent.mSmsCols, // PROJECTION
						null, null, sSortOrder);
				backupSms(".smssend", cursor);
				if (cursor != null) {
					cursor.close();
				}

				// URI_SMSOUTBOX
				sSortOrder = "_id ASC";
				cursor = mResolver.query(URI_SMSOUTBOX, BackupSmsOutbox.mSmsCols, // PROJECTION
						null, null, sSortOrder);
				backupSms(".smsoutbox", cursor);
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_sms);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			case ID_CALENDAR: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_calendar);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				try {
					// URI_CALENDARS
					Uri CalendarURI = URI_CALENDARS;
					// On API level 7 and below, every calendar table is read from its _07 URI
					// instead.
					if (apiLevel <= 7) {
						CalendarURI = URI_CALENDARS_07;
					}
					// A null projection returns all columns of the calendars table.
					String[] COL = null;
					if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) { // API 11
						COL = null;
					}
					// Each of the six calendar tables has its own try block, so a provider
					// rejecting one query with IllegalArgumentException does not skip the others.
					cursor = mResolver.query(CalendarURI, // Uri
							COL, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
					backupCalendarCalendars(".cal_calendars", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				try {
					// URI_CALENDAR_ATTENDEES
					Uri EventURI = URI_CALENDAR_ATTENDEES;
					if (apiLevel <= 7) {
						EventURI = URI_CALENDAR_ATTENDEES_07;
					}
					cursor = mResolver.query(EventURI, // Uri
							BackupCalendarAttendees.mCalendarsCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
					backupCalendarCalendars(".cal_attendees", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				try {
					// URI_CALENDAR_EVENT
					String[] COL = BackupCalendarEvents.mCalendarsCols;
					Uri EventURI = URI_CALENDAR_EVENT;
					if (apiLevel <= 7) {
						EventURI = URI_CALENDAR_EVENT_07;
					}
					// From ICE_CREAM_SANDWICH on, the events projection and the matching writer in
					// backupCalendarCalendars both switch to the 14 variants.
					if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						COL = BackupCalendarEvents14.mCalendarsCols;
					}
					cursor = mResolver.query(EventURI, // Uri
							COL, // PROJECTION
							null, // WHERE clause.
							null, // WHERE clause value substitution
							null // Sort order.
					);
					backupCalendarCalendars(".cal_event", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				try {
					// URI_CALENDAR_REMINDARS
					Uri EventURI = URI_CALENDAR_REMINDARS;
					if (apiLevel <= 7) {
						EventURI = URI_CALENDAR_REMINDARS_07;
					}
					cursor = mResolver.query(EventURI, // Uri
							BackupCalendarReminders.mCalendarsCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
					backupCalendarCalendars(".cal_remindars", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				try {
					// URI_CALENDAR_ALERTS
					Uri EventURI = URI_CALENDAR_ALERTS;
					if (apiLevel <= 7) {
						EventURI = URI_CALENDAR_ALERTS_07;
					}
					cursor = mResolver.query(EventURI, // Uri
							BackupCalendarAlerts.mCalendarsCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
					backupCalendarCalendars(".cal_alerts", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				try {
					// URI_CALENDAR_EXTENDEDPROPERTIES
					Uri EventURI = URI_CALENDAR_EXTENDEDPROPERTIES;
					if (apiLevel <= 7) {
						EventURI = URI_CALENDAR_EXTENDEDPROPERTIES_07;
					}
					cursor = mResolver.query(EventURI, // Uri
							BackupCalendarExtendedProperties.mCalendarsCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
					backupCalendarCalendars(".cal_extendedproperties", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_calendar);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			case ID_BROWSER: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_browser);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);

				// From API 14 the combined browser URI is read with all columns; earlier levels
				// use Browser.BOOKMARKS_URI with BackupBrowser's columns, and backupBrowser picks
				// its writer with the same API test.
				Uri BrowserURI = URI_BROWSER_COMBINED14;
				String COL[] = null;
				if (apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					COL = BackupBrowser.mBrowserCols;
					BrowserURI = Browser.BOOKMARKS_URI;
				}
				cursor = mResolver.query(BrowserURI, // Uri
						COL, // PROJECTION
						null, // WHERE clause.
						null, // WHERE clause value substitution
						null // Sort order.
				);
				backupBrowser(".browser_bookmark", cursor);
				if (cursor != null)
					cursor.close();

				// The search history table is read with all columns.
				cursor = mResolver.query(Browser.SEARCHES_URI, // Uri
						null, // PROJECTION
						null, // WHERE clause--we won't specify.
						null, // WHERE clause value substitution
						null // Sort order.
				);
				backupBrowser(".browser_search", cursor);
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_browser);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			case ID_ALARM: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_alarm);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				// URI_ALARMCLOCK
				boolean bRet = false;
				// Clock packages are probed in a fixed order, and the first one installed decides
				// the clock type and therefore the URI. If none is installed, the method returns
				// without the finish broadcast.
				int nAlarmType = CLOCK_TYPE_DESK;
				bRet = BackupUtils.checkApkExist(mContext, "com.android.deskclock");
				if (bRet == false) {
					nAlarmType = CLOCK_TYPE_ALARM;
					bRet = BackupUtils.checkApkExist(mContext, "com.android.alarmclock");
				}
				if (bRet == false) {
					nAlarmType = CLOCK_TYPE_GOOGLE;
					bRet = BackupUtils.checkApkExist(mContext, "com.google.android.deskclock");
				}
				if (bRet == false) {
					nAlarmType = CLOCK_TYPE_HTC;
					bRet = BackupUtils.checkApkExist(mContext, "com.htc.android.alarmclock");
				}
				if (bRet == false) {
					nAlarmType = CLOCK_TYPE_MOTO;
					bRet = BackupUtils.checkApkExist(mContext, "com.motorola.blur.alarmclock");
				}
				if (bRet == false) {
					return;
				}

				// The alarm cursor is left open here and closed by the check at the end of this
				// method.
				if (nAlarmType == CLOCK_TYPE_DESK) {
					cursor = mResolver.query(URI_ALARMCLOCK, // Uri
							BackupAlarm.mAlarmCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
				} else if (nAlarmType == CLOCK_TYPE_ALARM) {
					cursor = mResolver.query(URI_ALARMCLOCK2, // Uri
							BackupAlarm.mAlarmCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
				} else if (nAlarmType == CLOCK_TYPE_GOOGLE) {
					cursor = mResolver.query(URI_ALARMGOOGLE, // Uri
							BackupAlarm.mAlarmCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
				} else if (nAlarmType == CLOCK_TYPE_HTC) {
					cursor = mResolver.query(URI_ALARMHTC, // Uri
							BackupAlarm.mAlarmCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
				} else if (nAlarmType == CLOCK_TYPE_MOTO) {
					cursor = mResolver.query(URI_ALARMMOTO, // Uri
							BackupAlarm.mAlarmCols, // PROJECTION
							null, // WHERE clause--we won't specify.
							null, // WHERE clause value substitution
							null // Sort order.
					);
				}
				backupAlarm(".alarm", cursor);
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_alarm);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			case ID_SETTING: {
				progressName = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_setting);
				sendBroadcast(progressName, (mBackupCurrent - 1) * 1000.0f / mBackupTotal);
				// Settings need no cursor; backupSetting reads them through BackupSettings.
				backupSetting(".setting");
				progressName = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_setting);
				sendBroadcast(progressName, mBackupCurrent * 1000.0f / mBackupTotal);
				break;
			}
			default:
				break;
		}

		// Closes any cursor a case left assigned; cases that closed their cursor themselves set it
		// to null first.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * 备份联系人
	 */
	private void backupContact(String tag, Cursor cursor) {
		// A null or empty cursor writes nothing, not even the tag, so that category simply has no
		// section in the file.
		if (mOutputStream == null || tag == null || tag.equals("") || cursor == null || cursor.getCount() <= 0) {
			return;
		}
		float currentpos = 0;
		String progressName = "";
		// factor1 is the width of this section's progress band and currentpos is where the band
		// starts.
		float factor1 = 1000.0f / mBackupTotal;
		currentpos = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		// Contacts section layout: tag, group block, contact count, contact records, then -1.
		BackupDataStream.writeString(mOutputStream, tag);
		backupContactGroup();
		// The full cursor count is written up front; a stop writes -1 after fewer records, so
		// readers must rely on the marker rather than the count.
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do {
			if (mStoped == true) {
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			// A false return from the record writer ends the section at once, without writing the
			// -1 marker.
			if (BackupContact.backupCursor(mContext, mOutputStream, cursor) == false) {
				return;
			}
			progressName = cursor.getString(1);
			// With one section, the band is the whole 0..1000 scale. Otherwise, with factor1 250
			// and currentpos 250, the contact at position 10 of 40 reports 10/40*250+250 = 312.
			if (mBackupTotal == 1) {
				sendBroadcast(progressName, (cursor.getPosition() * 1000.0f) / cursor.getCount());
			} else {
				int publishProgress = (int) (((cursor.getPosition() / (float) cursor.getCount()) * factor1) + currentpos);
				sendBroadcast(progressName, publishProgress);
			}
			SleepTime(SLEEP_TIME_8);
		} while (cursor.moveToNext());
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
		}
	}

	/**
	 * 备份联系人组
	 */
	private void backupContactGroup() {
		// The group count is always written, as 0 for a null or empty cursor, and in that case no
		// records and no -1 marker follow.
		long total = 0;
		Cursor cursor = mResolver.query(ContactsContract.Groups.CONTENT_URI, BackupContactGroup.mGroupCols, // PROJECTION
				null, null, null);
		if (cursor != null) {
			total = cursor.getCount();
		}
		BackupDataStream.writeLong(mOutputStream, total);
		if (total <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		try {
			// A stop writes -1 and breaks, and the -1 after the loop is then skipped because
			// mStoped is true; finally closes the cursor on every path.
			if (cursor.moveToFirst()) {
				do {
					if (mStoped == true) {
						BackupDataStream.writeLong(mOutputStream, -1);
						break;
					}
					if (BackupContactGroup.backupCursor(mOutputStream, cursor) == false) {
						break;
					}
					SleepTime(SLEEP_TIME_8);
				} while (cursor.moveToNext());
				if (mStoped == false) {
					BackupDataStream.writeLong(mOutputStream, -1);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 备份通话记录
	 */
	private void backupCallLog(String tag, Cursor cursor) {
		// Same layout and guards as contacts without the group block; column 6 of the projection
		// is used as the progress label.
		if (mOutputStream == null || tag == null || tag.equals("") || cursor == null || cursor.getCount() <= 0) {
			return;
		}
		float currentpos = 0;
		String progressName = "";
		float factor1 = 1000.0f / mBackupTotal;
		currentpos = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		BackupDataStream.writeString(mOutputStream, tag);
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do {
			if (mStoped == true) {
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			if (BackupCallLog.backupCursor(mOutputStream, cursor) == false) {
				return;
			}
			progressName = cursor.getString(6);
			if (mBackupTotal == 1) {
				sendBroadcast(progressName, (cursor.getPosition() * 1000.0f) / cursor.getCount());
			} else {
				int publishProgress = (int) (((cursor.getPosition() / (float) cursor.getCount()) * factor1) + currentpos);
				sendBroadcast(progressName, publishProgress);
			}
			SleepTime(SLEEP_TIME_8);
		} while (cursor.moveToNext());
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
		}
	}

	/**
	 * 备份短信
	 */
	private void backupSms(String tag, Cursor cursor) {
		if (mOutputStream == null || tag == null || tag.equals("") || cursor == null || cursor.getCount() <= 0) {
			return;
		}
		// A float total keeps position/total from being integer division, which would be 0 for
		// every row but the last.
		float total = cursor.getCount();
		float currentpos = 0;
		String progressName = "";
		float factor1 = 1000.0f / mBackupTotal;
		currentpos = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		BackupDataStream.writeString(mOutputStream, tag);
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do {
			if (mStoped == true) {
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			// The tag selects the record writer; only inbox, failed, sent and outbox report
			// progress, the other tags just write records.
			if (".sms".equals(tag)) {
				if (BackupSms.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else if (".smsinbox".equals(tag)) {
				if (BackupSmsInbox.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				progressName = cursor.getString(9);
				if (mBackupTotal == 1) {
					sendBroadcast(progressName, cursor.getPosition() * 250.0f / total);
				} else {
					// Inbox takes the first quarter: with factor1 250 and currentpos 250, position
					// 20 of 40 gives 20/40*62.5+250 = 281.
					int publishProgress = (int) ((cursor.getPosition() / total * (factor1 / 4.0f)) + currentpos);
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".smsfailed".equals(tag)) {
				if (BackupSmsFailed.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				progressName = cursor.getString(9);
				if (mBackupTotal == 1) {
					sendBroadcast(progressName, 250.0f + (cursor.getPosition() * 250.0f / total));
				} else {
					// Failed messages start one quarter into the band.
					int publishProgress = (int) ((factor1 / 4.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 4.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".smsqueued".equals(tag)) {
				if (BackupSmsQueued.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else if (".smssend".equals(tag)) {
				if (BackupSmsSent.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				progressName = cursor.getString(9);
				if (mBackupTotal == 1) {
					sendBroadcast(progressName, 500.0f + (cursor.getPosition() * 250.0f / total));
				} else {
					// Example: with factor1 250 and currentpos 250, sent message 5 of 10 gives
					// 125+250+31.25 = 406.
					int publishProgress = (int) ((factor1 / 4.0f * 2.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 4.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".smsdraft".equals(tag)) {
				if (BackupSmsDraft.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else if (".smsoutbox".equals(tag)) {
				if (BackupSmsOutbox.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				progressName = cursor.getString(9);
				if (mBackupTotal == 1) {
					sendBroadcast(progressName, 750.0f + (cursor.getPosition() * 250.0f / total));
				} else {
					int publishProgress = (int) ((factor1 / 4.0f * 3.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 4.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".smsundelivered".equals(tag)) {
				if (BackupSmsUndelivered.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else if (".smsconersations".equals(tag)) {
				if (BackupSmsConversations.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else {
				// An unrecognised tag writes -1 straight after the tag and count, with no records.
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			SleepTime(SLEEP_TIME_8);
		} while (cursor.moveToNext());
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
		}
	}

	/**
	 * 备份日历事件
	 */
	private void backupCalendarCalendars(String tag, Cursor cursor) {
		if (mOutputStream == null || tag == null || tag.equals("") || cursor == null || cursor.getCount() <= 0) {
			return;
		}
		float total = cursor.getCount();
		float currentpos = 0;
		String progressName = "";
		float factor1 = 1000.0f / mBackupTotal;
		currentpos = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		BackupDataStream.writeString(mOutputStream, tag);
		// Calendar section layout per table: tag, row count, records, then -1 when not stopped.
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do {
			// A stop returns here without writing a -1 marker.
			if (mStoped == true) {
				return;
			}
			if (".cal_calendars".equals(tag)) {
				// Three API ranges choose the calendars writer; the label column is "name" before
				// 14 and "calendar_displayName" from 14.
				if (apiLevel < Build.VERSION_CODES.HONEYCOMB) {
					if (BackupCalendar.backupCursor(mOutputStream, cursor) == false) {
						return;
					}
					progressName = cursor.getString(cursor.getColumnIndex("name"));
				} else if (apiLevel >= Build.VERSION_CODES.HONEYCOMB && apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (BackupCalendar11.backupCursor(mOutputStream, cursor) == false) {
						return;
					}
					progressName = cursor.getString(cursor.getColumnIndex("name"));
				} else {
					if (BackupCalendar14.backupCursor(mOutputStream, cursor) == false) {
						return;
					}
					progressName = cursor.getString(cursor.getColumnIndex("calendar_displayName"));
				}
				if (mBackupTotal == 1) {
					// Each calendar table takes one sixth of the band; with a single section,
					// calendars cover 0..166.7.
					sendBroadcast(progressName, (cursor.getPosition() * (1000.0f / 6.0f)) / total);
				} else {
					int publishProgress = (int) ((cursor.getPosition() / total * (factor1 / 6.0f)) + currentpos);
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".cal_attendees".equals(tag)) {
				if (BackupCalendarAttendees.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				progressName = cursor.getString(2);
				if (mBackupTotal == 1) {
					// Attendees start at 1000/6 ≈ 166.7.
					sendBroadcast(progressName, (cursor.getPosition() * (1000.0f / 6.0f)) / total + (1000.0f / 6.0f));
				} else {
					int publishProgress = (int) ((factor1 / 6.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 6.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".cal_event_entities".equals(tag)) {
				if (BackupCalendarEventEntities.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else if (".cal_event".equals(tag)) {
				if (apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (BackupCalendarEvents.backupCursor(mOutputStream, cursor) == false) {
						return;
					}
					progressName = cursor.getString(9);
				} else {
					if (BackupCalendarEvents14.backupCursor(mOutputStream, cursor) == false) {
						return;
					}
					progressName = cursor.getString(2);
				}
				if (mBackupTotal == 1) {
					// Events start at 2/6 ≈ 333.3; the label's column index differs because the
					// two projections differ.
					sendBroadcast(progressName, ((1000.0f / 6.0f) * 2.0f) + (cursor.getPosition() * (1000.0f / 6.0f)) / total);
				} else {
					int publishProgress = (int) ((factor1 / 6.0f * 2.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 6.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".cal_remindars".equals(tag)) {
				if (BackupCalendarReminders.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				if (mBackupTotal == 1) {
					// Reminders start at 3/6 = 500 and send a null label.
					sendBroadcast(null, 500.0f + (cursor.getPosition() * (1000.0f / 6.0f)) / total);
				} else {
					int publishProgress = (int) ((factor1 / 6.0f * 3.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 6.0f)));
					sendBroadcast(null, publishProgress);
				}
			} else if (".cal_alerts".equals(tag)) {
				if (BackupCalendarAlerts.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				if (mBackupTotal == 1) {
					// Alerts start at 2000/3, that is 4/6 ≈ 666.7.
					sendBroadcast(null, (2000.0f / 3.0f) + (cursor.getPosition() * (1000.0f / 6.0f)) / total);
				} else {
					int publishProgress = (int) ((factor1 / 6.0f * 4.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 6.0f)));
					sendBroadcast(null, publishProgress);
				}
			} else if (".cal_by_instance".equals(tag)) {
				if (BackupCalendarByInstances.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
			} else if (".cal_extendedproperties".equals(tag)) {
				if (BackupCalendarExtendedProperties.backupCursor(mOutputStream, cursor) == false) {
					return;
				}
				progressName = cursor.getString(2);
				if (mBackupTotal == 1) {
					// The literal 833.3334 is 5/6 of 1000, the start of the extended-properties
					// slice.
					sendBroadcast(progressName, 833.3334f + (cursor.getPosition() * (1000.0f / 6.0f)) / total);
				} else {
					int publishProgress = (int) ((factor1 / 6.0f * 5.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 6.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else {
				// An unrecognised tag writes -1 after the tag and count and ends the section.
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			SleepTime(SLEEP_TIME_8);
		} while (cursor.moveToNext());
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
		}
	}

	/**
	 * 备份闹钟
	 */
	private void backupAlarm(String tag, Cursor cursor) {
		// Unlike the other writers, the alarm record writer's result is not checked, so the loop
		// continues to the next row either way.
		if (mOutputStream == null || tag == null || tag.equals("") || cursor == null || cursor.getCount() <= 0) {
			return;
		}
		float total = cursor.getCount();
		float currentpos = 0;
		String progressName = "";
		float factor1 = 1000.0f / mBackupTotal;
		currentpos = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		BackupDataStream.writeString(mOutputStream, tag);
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do {
			if (mStoped == true) {
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			BackupAlarm.backupCursor(mOutputStream, cursor);
			progressName = cursor.getString(8);
			if (mBackupTotal == 1) {
				sendBroadcast(progressName, (cursor.getPosition() * 1000.0f) / total);
			} else {
				int publishProgress = (int) ((cursor.getPosition() / total * factor1) + currentpos);
				sendBroadcast(progressName, publishProgress);
			}
			SleepTime(SLEEP_TIME_8);
		} while (cursor.moveToNext());
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
		}
	}

	/**
	 * 备份浏览器
	 */
	private void backupBrowser(String tag, Cursor cursor) {
		if (mOutputStream == null || tag == null || tag.equals("") || cursor == null || cursor.getCount() <= 0) {
			return;
		}
		float total = cursor.getCount();
		float currentpos = 0;
		String progressName = "";
		float factor1 = 1000.0f / mBackupTotal;
		currentpos = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		BackupDataStream.writeString(mOutputStream, tag);
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do {
			if (mStoped == true) {
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			// Bookmarks take the first half of the browser band and searches the second.
			if (".browser_bookmark".equals(tag)) {
				if (apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					BackupBrowser.backupBookCursor(mOutputStream, cursor);
				} else {
					BackupBrowser14.backupBookCursor(mOutputStream, cursor);
				}
				progressName = cursor.getString(cursor.getColumnIndex("title"));
				if (mBackupTotal == 1) {
					sendBroadcast(progressName, (cursor.getPosition() * 1000.0f / 2.0f) / total);
				} else {
					int publishProgress = (int) ((cursor.getPosition() / total * (factor1 / 2.0f)) + currentpos);
					sendBroadcast(progressName, publishProgress);
				}
			} else if (".browser_search".equals(tag)) {
				BackupBrowser.backupSearchCursor(mOutputStream, cursor);
				progressName = "";
				// The "search" column lookup is guarded; if it throws, the label stays empty and
				// progress is still sent.
				try {
					progressName = cursor.getString(cursor.getColumnIndex("search"));
				} catch (IllegalArgumentException e) {
				}
				if (mBackupTotal == 1) {
					sendBroadcast(progressName, (1000.0f / 2.0f) + (cursor.getPosition() * (1000.0f / 2.0f)) / total);
				} else {
					int publishProgress = (int) ((factor1 / 2.0f) + currentpos + (cursor.getPosition() / total * (factor1 / 2.0f)));
					sendBroadcast(progressName, publishProgress);
				}
			} else {
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			SleepTime(SLEEP_TIME_8);
		} while (cursor.moveToNext());
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
		}
	}

	/**
	 * 备份设置
	 */
	private void backupSetting(String tag) {
		// Layout: tag, a fixed count of 29, then the setting groups, with no -1 marker.
		if (mOutputStream == null || tag == null || tag.equals("")) {
			return;
		}
		float scale = 1000.0f / mBackupTotal;
		float offset = ((mBackupCurrent - 1) * 1000.0f / mBackupTotal);
		BackupDataStream.writeString(mOutputStream, tag);
		BackupDataStream.writeLong(mOutputStream, 29L);
		// The calls receive this section's scale and offset, so they can place their own progress
		// inside the band; for example, total 4 and current 4 give scale 250 and offset 750.
		BackupSettings.setBackup(mBackupCurrent, mBackupTotal);
		BackupSettings.backupWireless(mContext, mOutputStream, scale, offset);
		
		SleepTime(SLEEP_TIME_8);
		// The wireless group always runs; each later group runs only if no stop has been
		// requested, checked once after each pause.
		if (mStoped == false) {
			BackupSettings.backupSound(mContext, mOutputStream, scale, offset);
			SleepTime(SLEEP_TIME_8);
			if (mStoped == false) {
				BackupSettings.backupDisplay(mContext, mOutputStream, scale, offset);
				SleepTime(SLEEP_TIME_8);
				if (mStoped == false) {
					BackupSettings.backupLocationSecurity(mContext, mOutputStream, scale, offset);
					SleepTime(SLEEP_TIME_8);
					if (mStoped == false) {
						BackupSettings.backupAccountSync(mContext, mOutputStream, scale, offset);
						SleepTime(SLEEP_TIME_8);
						if (mStoped == false) {
							BackupSettings.backupApplication(mContext, mOutputStream, scale, offset);
							SleepTime(SLEEP_TIME_8);
						}
					}
				}
			}
		}
	}

}
