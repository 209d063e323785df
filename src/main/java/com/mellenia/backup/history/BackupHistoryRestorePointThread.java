/*
 * Replays the changes recorded for selected restore points back onto the device's contacts, call
 * log, messages, calendar, browser and alarm providers, then trims the index file. startWorker
 * stops any earlier worker, waits for it, stores the context and item list, and starts a thread on
 * run; stopWorker raises the volatile stop flag that the scanning and restore loops check, and
 * wakes any pending wait. run first scans the main backup file to map each record id to its
 * offset. Then, for each item, it reads the update file at per-slot offsets and hands each record
 * to the restore method for its slot, which adds, changes or deletes a provider row; when the row
 * gets a new id, that id is rewritten in the update file, the history table and the main backup
 * file. Finally it copies the index entries dated before the last processed item into a temporary
 * file that replaces the index, and it reports progress and outcome through broadcasts carrying a
 * Command extra.
 */
package com.mellenia.backup.history;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.alarm.BackupAlarmUtils;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.browser.BackupBrowser14;
import com.mellenia.backup.calendar.BackupCalendar;
import com.mellenia.backup.calendar.BackupCalendar11;
import com.mellenia.backup.calendar.BackupCalendar14;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarEvents14;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.contact.BackupContactGroup;
import com.mellenia.backup.contact.RestoreStructContact;
import com.mellenia.backup.parse.StructAlarm;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;
import com.mellenia.backup.parse.StructCalendarAlerts;
import com.mellenia.backup.parse.StructCalendarAttendees;
import com.mellenia.backup.parse.StructCalendarCalendars;
import com.mellenia.backup.parse.StructCalendarEvent;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;
import com.mellenia.backup.parse.StructCalendarRemindars;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructSmsFailed;
import com.mellenia.backup.parse.StructSmsInbox;
import com.mellenia.backup.parse.StructSmsOutbox;
import com.mellenia.backup.parse.StructSmsSent;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.provider.TableHistory;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsSent;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The unqualified writeString, writeInt and writeLong calls and the IDX_, URI_ and
 * MAX_BACKUP_COUNT names used below are reached through the supertype and the two implemented
 * interfaces. An instance keeps its worker thread and stop flag between runs, so one object can be
 * started again after a stop.
 */
public class BackupHistoryRestorePointThread extends BackupDataStream implements Runnable, BackupUtils.Defs, BackupSettingConfig.Defs {
	/**
	 * DBG is true, so every Log.v in this class runs, including one line per parsed contact and
	 * one per id rewrite.
	 */
	private static final boolean DBG = true;
	private static final String TAG = "BackupHistoryRestorePointThread";
	
	/**
	 * Timeouts in milliseconds for waitForTime. The longer one delays the start of run and the
	 * shorter one paces each parsed or restored record; both end early when stopWorker calls
	 * notifyAll.
	 */
	private static final long SLEEP_TIME_100 = 100;
	private static final long SLEEP_TIME_10 = 10;
	
	/**
	 * Read once when the class loads. It is compared against 7, 11 and 14 to pick the calendar URI
	 * and the calendar, event and browser helper to call.
	 */
	private static final int apiLevel = Build.VERSION.SDK_INT;
	
	private Context mContext = null;
	/**
	 * mBackupCurrent is the 1-based number of the history item being restored, and mBackupTotal is
	 * the number of items in the list. startWorker zeroes the first and sets the second, and each
	 * progress broadcast carries both.
	 */
	private int mBackupCurrent = 0;
	private int mBackupTotal = 0;
	private List<BackupHistoryParcel> mListHistory = null;
	
	/**
	 * Availability flags, recomputed at the start of each run from provider row counts; a count of
	 * -1 clears the flag. mbHasCalendar and mbHasBrowser are passed on to the calendar and browser
	 * restore helpers.
	 */
	private boolean mbHasCantact = true;
	private boolean mbHasCallLog = true;
	private boolean mbHasMessage = true;
	private boolean mbHasCalendar = true;
	private boolean mbHasBrowser = true;
	private boolean mbHasAlarm = true;
	
	/**
	 * Written by the caller's thread in stopWorker and startWorker and read by the worker thread
	 * inside its loops. Declaring it volatile makes a stop visible to the worker without locking.
	 */
	private volatile boolean mIsStop = false;

	/**
	 * mRunnable is the worker of the current run. stopWorker moves it to mStopped so that the next
	 * startWorker can join it before starting over. mLock serves only as the monitor for
	 * waitForTime and setNotifyAll.
	 */
	private Thread mRunnable = null;
	private Thread mStopped = null;
	private Object mLock = new Object();

	/**
	 * The list starts empty so that the clear() in the first startWorker has an object to act on.
	 */
	public BackupHistoryRestorePointThread() {
		mListHistory = new ArrayList<BackupHistoryParcel>();
	}
	
	/**
	 * Progress broadcast, limited to this app's package by setPackage. progress is on a 0 to 1000
	 * scale and is truncated to int, so 437.5 is sent as 437; the item counters are sent alongside
	 * it.
	 */
	private void sendBroadcast(String name, float progress) {
		Intent intent = new Intent("com.mellenia.android.history.restore.action");
		intent.putExtra("Command", "refreshui");
		intent.putExtra("backup_name", name);
		intent.putExtra("progress", (int) progress);
		intent.putExtra("current_progress", mBackupCurrent);
		intent.putExtra("total_progress", mBackupTotal);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Sends a bare command such as invalid, stop or finish on the same action as the progress
	 * broadcast, without a target package.
	 */
	private void sendBroadcast(String command) {
		Intent intent = new Intent("com.mellenia.android.history.restore.action");
		intent.putExtra("Command", command);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Command broadcast that also carries a label; run uses it to send failed together with the
	 * missing-files text.
	 */
	private void sendBroadcast(String command, String name) {
		Intent intent = new Intent("com.mellenia.android.history.restore.action");
		intent.putExtra("Command", command);
		intent.putExtra("backup_name", name);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * True from a stopWorker call until the next startWorker.
	 */
	public boolean isStop() {
		return mIsStop;
	}

	/**
	 * stopWorker runs first and any previous thread is then waited for, so a fresh Thread
	 * is always built below. The previous list is cleared before being replaced, which empties the
	 * object passed in on the last call. item must not be null, because its size is read.
	 */
	public void startWorker(Context context, List<BackupHistoryParcel> item) {
		if (DBG) Log.v(TAG, "startWorker()");
		
		// Stops and detaches any running worker first. The join below then blocks until that
		// thread leaves run, so two runs never hold the backup files at once. An interrupt during
		// the join is ignored, and the old thread is forgotten anyway.
		stopWorker();
		if (mStopped != null) {
			try {
				mStopped.join();
			} catch (InterruptedException e) {
			}
			mStopped = null;
		}
		
		mContext = context;

		// Cleared only after the old worker has ended, because stopWorker has just set it to true.
		mIsStop = false;
		mBackupCurrent = 0;
		mListHistory.clear();
		mListHistory = item;
		// The total is fixed here from the new list; run divides by it to scale progress.
		mBackupTotal = mListHistory.size();
		
		if (mRunnable == null) {
			mRunnable = new Thread(this);
		}

		if (!mRunnable.isAlive()) {
			mRunnable.start();
		}
	}

	public void stopWorker() {
		if (DBG) Log.v(TAG, "stopWorker()");
		
		// Set before the wake-up and the interrupt, so the woken thread sees it at its next loop
		// check.
		mIsStop = true;
		
		// Wakes a worker that is inside waitForTime, so it does not sit out the rest of its
		// timeout.
		setNotifyAll();

		if (mRunnable != null) {
			if (mRunnable.isAlive()) {
				// The interrupt also cuts a wait short. waitForTime swallows the
				// InterruptedException, so the loops stop because of mIsStop and not because of
				// the interrupt status.
				mRunnable.interrupt();
			}

			// The thread is not joined here, so stopWorker returns at once; startWorker does the
			// join later.
			mStopped = mRunnable;
			mRunnable = null;
		}
	}

	/**
	 * Holds mLock while notifying, as Object.notifyAll requires, and wakes every thread parked in
	 * waitForTime.
	 */
	private void setNotifyAll() {
		try {
			synchronized (mLock) {
				mLock.notifyAll();
			}
		} catch (IllegalMonitorStateException e) {
		}
	}

	/**
	 * Waits on mLock for up to time milliseconds and returns early on notifyAll or an interrupt.
	 * The InterruptedException is swallowed, which also clears the thread's interrupt status.
	 */
	private void waitForTime(long time) {
		try {
			synchronized (mLock) {
				mLock.wait(time);
			}
		} catch (IllegalMonitorStateException e) {
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		if (DBG) Log.v(TAG, "run()");
		
		// A stop that arrives before the thread starts ends the run with no broadcast at all.
		if (mIsStop) {
			return;
		}
		
		// 判断是否可以对数据操作
		if (mListHistory == null) {
			return;
		}
		
		// Short pause before the providers and files are touched; stopWorker can end it early.
		waitForTime(SLEEP_TIME_100);
		
		// Reset on each run, because the same instance may run again after an earlier run cleared
		// some of these flags.
		mbHasCantact = true;
		mbHasCallLog = true;
		mbHasMessage = true;
		mbHasCalendar = true;
		mbHasAlarm = true;
		mbHasBrowser = true;
		
		// A return of -1 from BackupUtils.getCount is taken to mean that the provider cannot be
		// read on this device.
		int count = BackupUtils.getCount(mContext, ContactsContract.Contacts.CONTENT_URI);
		if (count == -1) {
			mbHasCantact = false;
		}
		
		count = BackupUtils.getCount(mContext, CallLog.Calls.CONTENT_URI);
		if (count == -1) {
			mbHasCallLog = false;
		}

		count = BackupUtils.getCount(mContext, URI_SMSINBOX);
		if (count == -1) {
			mbHasMessage = false;
		}

        // API level 7 and below probe the older calendars URI.
        if (apiLevel <= 7) {
        	count = BackupUtils.getCount(mContext, URI_CALENDARS_07);
        } else {
        	count = BackupUtils.getCount(mContext, URI_CALENDARS);
        }
		
		if (count == -1) {
			mbHasCalendar = false;
		}
		
		count = BackupUtils.getCount(mContext, Browser.BOOKMARKS_URI);
		if (count == -1) {
			mbHasBrowser = false;
		}
		
		// The alarm probe tries up to five alarm provider URIs in order and stops at the first
		// whose count is not -1. mbHasAlarm is cleared only when all five return -1.
		count = BackupUtils.getCount(mContext, URI_ALARMCLOCK);
		if (count == -1) {
			count = BackupUtils.getCount(mContext, URI_ALARMCLOCK2);
		}
		if (count == -1) {
			count = BackupUtils.getCount(mContext, URI_ALARMGOOGLE);
		}
		if (count == -1) {
			count = BackupUtils.getCount(mContext, URI_ALARMHTC);
		}
		if (count == -1) {
			count = BackupUtils.getCount(mContext, URI_ALARMMOTO);
		}
		if (count == -1) {
			mbHasAlarm = false;
		}
		
		// One map per table, from a record id to the offset in the main backup file where that
		// record's id is stored. The parse methods fill the maps. The restore methods use them to
		// rewrite an id in place and then add the new id under the same offset.
		Map<Long, Long> mContactMap = new HashMap<Long, Long>();
		Map<Long, Long> mCallogMap = new HashMap<Long, Long>();
		Map<Long, Long> mSmsInboxMap = new HashMap<Long, Long>();
		Map<Long, Long> mSmsFailedMap = new HashMap<Long, Long>();
		Map<Long, Long> mSmsSentMap = new HashMap<Long, Long>();
		Map<Long, Long> mSmsOutboxMap = new HashMap<Long, Long>();
		Map<Long, Long> mCalenarMap = new HashMap<Long, Long>();
		Map<Long, Long> mAttendeeMap = new HashMap<Long, Long>();
		Map<Long, Long> mEventMap = new HashMap<Long, Long>();
		Map<Long, Long> mReminderMap = new HashMap<Long, Long>();
		Map<Long, Long> mAlertMap = new HashMap<Long, Long>();
		Map<Long, Long> mExtendMap = new HashMap<Long, Long>();
		Map<Long, Long> mBrowserMap = new HashMap<Long, Long>();
		Map<Long, Long> mSearchMap = new HashMap<Long, Long>();
		Map<Long, Long> mAlarmMap = new HashMap<Long, Long>();
		
		// Declared outside the try so that the finally block can close whichever streams were
		// opened.
		RandomAccessFile mBackupStream = null;
		RandomAccessFile mHistoryStream = null;
		RandomAccessFile mIndexStream = null;
		RandomAccessFile mTempStream = null;
		
		// Date of the last history item reached, or -1 if none. With -1, the index copy below
		// keeps going to the end of the index file.
		long idxTime = -1;
		// Set once the index copy reaches its entry loop. An IOException after that point is taken
		// as the end of the index rather than as a failure.
		boolean copyStarted = false;
		boolean ioFailed = false;
		
		// When no path is configured, a default under the sdcard directory is built and saved back
		// into the settings.
		String pathFile = BackupSettingConfig.getFilePath();
    	if (pathFile == null) {
    		pathFile = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
    		BackupSettingConfig.setFilePath(pathFile);
    	}
		
		// All four files live in the same directory. The three data files share the configured
		// prefix, and the temporary index has a fixed dot-prefixed name.
		String hcrName = pathFile + "/"
				+ BackupSettingConfig.getFilePrefix() + ".hcr";
		String uptName = pathFile + "/"
				+ BackupSettingConfig.getFilePrefix() + ".upt";
		String idxName = pathFile + "/"
				+ BackupSettingConfig.getFilePrefix() + ".idx";
		String tmpName = pathFile + "/"
				+ ".backupidx.tmp";
		
		try {
			File hcrFile = new File(hcrName);
			// A missing data file sends failed with the missing-files text and returns before any
			// stream is opened. The finally block still runs but finds every stream null.
			if (hcrFile == null || !hcrFile.exists() || !hcrFile.isFile()) {
				String name = mContext.getString(R.string.lose_files);
				sendBroadcast("failed", name);
				return;
			}
			File uptFile = new File(uptName);
			if (uptFile == null || !uptFile.exists() || !uptFile.isFile()) {
				String name = mContext.getString(R.string.lose_files);
				sendBroadcast("failed", name);
				return;
			}
			File idxFile = new File(idxName);
			if (idxFile == null || !idxFile.exists() || !idxFile.isFile()) {
				String name = mContext.getString(R.string.lose_files);
				sendBroadcast("failed", name);
				return;
			}
			// 备份数据主文件
			mBackupStream = new RandomAccessFile(hcrName, "rw");
			// 更新历史数据
			mHistoryStream = new RandomAccessFile(uptName, "rw");
			// 索引
			mIndexStream = new RandomAccessFile(idxName, "rw");
			// 索引临时文件
			mTempStream = new RandomAccessFile(tmpName, "rw");
			
			// Taken before any reads or writes. It is used later to discard data offsets that fall
			// past the end of the update file.
			long uptFileLen = uptFile.length();
			
			// 文件头标识
			String sign = mBackupStream.readUTF();
			// Each of the three files must begin with the same UTF signature string. A mismatch
			// sends invalid and returns, and the finally block closes the streams.
			if (!"hchinabackup".equals(sign)) {
				sendBroadcast("invalid");
				return;
			}
			sign = mHistoryStream.readUTF();
			if (!"hchinabackup".equals(sign)) {
				sendBroadcast("invalid");
				return;
			}
			sign = mIndexStream.readUTF();
			if (!"hchinabackup".equals(sign)) {
				sendBroadcast("invalid");
				return;
			}
			
			// int version
			int versionFile = mBackupStream.readInt();
			
			// versionFile, read just above, decides both the header layout skipped here and the
			// record layout the parse methods expect. This second header int is read only to move
			// past it.
			mBackupStream.readInt();

			// 跳过版本3起的附加文件头字段
			if (versionFile >= 3) {
			    // From version 3 the header also holds four strings, an int and two doubles. They
			    // are read and dropped so that the pointer lands on the first section key.
			    mBackupStream.readUTF();
			    mBackupStream.readUTF();
			    mBackupStream.readUTF();
			    mBackupStream.readUTF();
				mBackupStream.readInt();
				mBackupStream.readDouble();
				mBackupStream.readDouble();
			}
			
			// Format version of the update file. It is passed to contact parsing and restoring;
			// the other record types are parsed without it.
			int uptVersion = mHistoryStream.readInt();
			
			try {
				// Each section starts with a UTF key that picks its parse method. A key that
				// matches no branch reads nothing further, so the next pass reads a UTF at that
				// same point. The loop ends on a stop or when a read throws, which at the end of
				// the file is an EOFException.
				while (!mIsStop) {
					String key = mBackupStream.readUTF();
					if (key == null) {
						break;
					}
					
					if ("contacts".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_contacts);
						// Progress 0 with a parsing label tells the UI which section is being
						// scanned; the scan itself reports no finer progress.
						sendBroadcast(buffer, 0.f);
						parseContact(mBackupStream, versionFile, mContactMap);
						
					} else if (".calllogcalls".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_calllog);
						sendBroadcast(buffer, 0.f);
						parseCallLog(mBackupStream, versionFile, mCallogMap);

					} else if (".smsinbox".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_sms_inbox);
						sendBroadcast(buffer, 0.f);
						parseSmsInbox(mBackupStream, versionFile, mSmsInboxMap);

					} else if (".smsfailed".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_sms_failed);
						sendBroadcast(buffer, 0.f);
						parseSmsFailed(mBackupStream, versionFile, mSmsFailedMap);

					} else if (".smssend".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_sms_sent);
						sendBroadcast(buffer, 0.f);
						parseSmsSent(mBackupStream, versionFile, mSmsSentMap);

					} else if (".smsoutbox".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_sms_outbox);
						sendBroadcast(buffer, 0.f);
						parseSmsOutbox(mBackupStream, versionFile, mSmsOutboxMap);
						
					} else if (".cal_calendars".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_calendar);
						sendBroadcast(buffer, 0.f);
						parseCalendarCalendars(mBackupStream, versionFile, mCalenarMap);

					} else if (".cal_attendees".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_calendar_attendees);
						sendBroadcast(buffer, 0.f);
						parseCalendarAttendees(mBackupStream, versionFile, mAttendeeMap);

					} else if (".cal_event".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_calendar_event);
						sendBroadcast(buffer, 0.f);
						parseCalendarEvents(mBackupStream, versionFile, mEventMap);

					} else if (".cal_remindars".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_calendar_reminder);
						sendBroadcast(buffer, 0.f);
						parseCalendarReminders(mBackupStream, versionFile, mReminderMap);

					} else if (".cal_alerts".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_calendar_alert);
						sendBroadcast(buffer, 0.f);
						parseCalendarAlerts(mBackupStream, versionFile, mAlertMap);

					} else if (".cal_extendedproperties".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_calendar_extend);
						sendBroadcast(buffer, 0.f);
						parseCalendarExtended(mBackupStream, versionFile, mExtendMap);

					} else if (".browser_bookmark".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_browser_bookmark);
						sendBroadcast(buffer, 0.f);
						parseBrowserBookmark(mBackupStream, versionFile, mBrowserMap);

					} else if (".browser_search".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_smart_browser_search);
						sendBroadcast(buffer, 0.f);
						parseBrowserSearch(mBackupStream, versionFile, mSearchMap);

					} else if (".alarm".equals(key)) {
						String buffer = mContext.getString(R.string.backup_parse) + mContext.getString(R.string.backup_alarm);
						sendBroadcast(buffer, 0.f);
						parseAlarm(mBackupStream, versionFile, mAlarmMap);

					}
				}
			} catch (EOFException e) {
				// Reaching the end of the main file lands here. Both exceptions are only logged,
				// and the restore continues with whatever offsets were collected.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// These labels are built once. In the switch below, each record's own name, when it
			// has one, is appended after a CRLF.
			String contact = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_contacts);
			String callog = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_calllog);
			String inbox = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_sms_inbox);
			String failed = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_sms_failed);
			String sent = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_sms_sent);
			String outbox = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_sms_outbox);
			String calendar = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_calendar);
			String attendee = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_calendar_attendees);
			String event = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_calendar_event);
			String reminder = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_calendar_reminder);
			String alert = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_calendar_alert);
			String extend = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_calendar_extend);
			String browser = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_browser_bookmark);
			String search = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_smart_browser_search);
			String alarm = mContext.getString(R.string.backup_restore_start) +
					mContext.getString(R.string.backup_alarm);
			
			// Resolved once per run from the detected alarm type. The change path of restoreAlarm
			// passes whether this value is non-null as its availability flag.
			Uri alarmUri = BackupAlarmUtils.getAlarmUri(BackupAlarmUtils.getAlarmType(mContext));
			
	        // Each item's share of the 0 to 1000 scale, so 4 items get 250 each. With an empty
	        // list the loop body never runs, so the infinite quotient from a zero total is never
	        // used.
	        float multiple = 1000.f / mBackupTotal;
			for (BackupHistoryParcel item : mListHistory) {
				// Checked before the counter moves, so after a stop mBackupCurrent holds the last
				// item actually started.
				if (mIsStop) {
					break;
				}
				mBackupCurrent++;
				
				if (DBG) Log.v(TAG, "run(), mBackupCurrent: " + mBackupCurrent + ", mBackupTotal: " + mBackupTotal);
				
				// Builds the label for the item's restore point, showing the weekday, date, year
				// and time. The time uses the 24-hour form when the system setting asks for it.
				int flags = 0;
	            flags |= DateUtils.FORMAT_SHOW_TIME;
	            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
	            flags |= DateUtils.FORMAT_SHOW_YEAR;
	            flags |= DateUtils.FORMAT_SHOW_DATE;
	            if (DateFormat.is24HourFormat(mContext)) {
	                flags |= DateUtils.FORMAT_24HOUR;
	            }
	            String when = DateUtils.formatDateRange(mContext, item.getDate(),
				        item.getDate(), flags);
				
	            // Start-of-item progress: item 3 of 4 sends (3 - 1) * 1000 / 4 = 500.
	            sendBroadcast(when, (mBackupCurrent - 1) * 1000.f / mBackupTotal);
	            
	            float currentpos = (mBackupCurrent - 1) * 1000.f / mBackupTotal;
	            
	            // Overwritten for each item, so after the loop it holds the date of the last item
	            // reached, including an item cut short by a stop. The index copy stops at that
	            // date.
	            idxTime = item.getDate();
	            
	            if (DBG) Log.v(TAG, "run(), idxTime: " + idxTime);
	            
				// Holds one offset into the update file per slot, and the slot index is the table
				// type the switch reads. An offset of 0 or less, or one at or past the file
				// length, means the slot has nothing to restore.
				long[] dataPos = BackupHistoryUtils.readHistoryIdxDataPosition(item.getPosition());
				int totalsize = dataPos.length;
				
				if (DBG) {
					StringBuffer buffer = new StringBuffer();
					for (long pos : dataPos) {
						buffer.append(pos).append(",");
					}
					buffer.append("total: ").append(totalsize);
					Log.v(TAG, "run(), buffer: " + buffer.toString());
				}
				
				for (int i = 0; i < totalsize; i++) {
					if (mIsStop) {
						break;
					}
					
					long position = dataPos[i];
					if (position <= 0 || position >= uptFileLen) {
						continue;
					}
					
					try {
						// A failed seek is only logged, and reading then continues from wherever
						// the pointer already was.
						mHistoryStream.seek(position);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Records follow one another from the slot's offset. Each starts with a
					// positive id, and the list ends at the first id of 0 or less. An IOException
					// from these direct reads, including running off the end of the file, leaves
					// the whole try and counts as a failure, because the index copy has not
					// started yet.
					while (!mIsStop) {
						// The record start is kept so the contact restore can find this record
						// again by its position.
						long srcPos = mHistoryStream.getFilePointer();
						
						long lReadId = mHistoryStream.readLong();
						if (lReadId <= 0) {
							break;
						}
						
						String name = null;
						// Operation code for the record. The restore methods treat 0 as delete, 1
						// as change and 2 as add, and they do nothing for any other value.
						int backupType = BackupDataStream.readInt(mHistoryStream);
						
						// The switch keys on the slot index i in dataPos, not on a field of the
						// record. The same slots are the table types the restore methods pass to
						// TableHistory. Slot 1 and any slot above 15 hit default and restore nothing.
						switch (i) {
						case IDX_CONTACT:
							// Each parse call leaves the pointer after the record. For a change
							// record, the restore method then parses a second structure right
							// after it, so the stream moves past both before the next id is read.
							StructContact object = BackupContact.parseContact(uptVersion, mHistoryStream, lReadId);
							if (object != null) {
								object.position = srcPos;
								
								restoreContact(mBackupStream, mContactMap, mHistoryStream, object, backupType, uptVersion);
								
								// The name shown in the progress broadcast stays null when the
								// parse returns null or the slot hits default.
								name = contact + "\r\n" + object.display_name;
							}
							break;
						case IDX_CALLLOG:
							StructCallLog callLog = BackupCallLog.parse(mHistoryStream, lReadId);
							if (callLog != null) {
								restoreCalllog(mBackupStream, mCallogMap, mHistoryStream, callLog, backupType);
								if (callLog.cachedname != null && callLog.cachedname.length() > 0) {
									name = callog + "\r\n" + callLog.cachedname;
								} else {
									name = callog + "\r\n" + callLog.number;
								}
							}
							break;
						case IDX_SMS_INBOX:
							StructSmsInbox smsInbox = BackupSmsInbox.parse(mHistoryStream, lReadId);
							if (smsInbox != null) {
								restoreSmsInbox(mBackupStream, mSmsInboxMap, mHistoryStream, smsInbox, backupType);
								
								name = inbox + "\r\n" + smsInbox.body;
							}
							break;
						case IDX_SMS_FAILED:
							StructSmsFailed smsFailed = BackupSmsFailed.parse(mHistoryStream, lReadId);
							if (smsFailed != null) {
								restoreSmsFailed(mBackupStream, mSmsFailedMap, mHistoryStream, smsFailed, backupType);
								
								name = failed + "\r\n" + smsFailed.body;
							}
							break;
						case IDX_SMS_SENT:
							StructSmsSent smsSent = BackupSmsSent.parse(mHistoryStream, lReadId);
							if (smsSent != null) {
								restoreSmsSent(mBackupStream, mSmsSentMap, mHistoryStream, smsSent, backupType);
								
								name = sent + "\r\n" + smsSent.body;
							}
							break;
						case IDX_SMS_OUTBOX:
							StructSmsOutbox smsOutbox = BackupSmsOutbox.parse(mHistoryStream, lReadId);
							if (smsOutbox != null) {
								restoreSmsOutbox(mBackupStream, mSmsOutboxMap, mHistoryStream, smsOutbox, backupType);
								
								name = outbox + "\r\n" + smsOutbox.body;
							}
							break;
						case IDX_CALENDAR:
							StructCalendarCalendars calendarObj = BackupCalendar.parse(mHistoryStream, lReadId);
							if (calendarObj != null) {
								restoreCalendarCalendars(mBackupStream, mCalenarMap, mHistoryStream, calendarObj, backupType);
								
								name = calendar + "\r\n" + calendarObj.displayName;
							}
							break;
						case IDX_CALENDAR_ATTENDEES:
							StructCalendarAttendees attendeesObj = BackupCalendarAttendees.parse(mHistoryStream, lReadId);
							if (attendeesObj != null) {
								restoreCalendarAttendees(mBackupStream, mAttendeeMap, mHistoryStream, attendeesObj, backupType);
								
								name = attendee;
							}
							break;
						case IDX_CALENDAR_EVENT:
							StructCalendarEvent eventObj = BackupCalendarEvents.parse(mHistoryStream, lReadId);
							if (eventObj != null) {
								restoreCalendarEvent(mBackupStream, mEventMap, mHistoryStream, eventObj, backupType);
								
								name = event + "\r\n" + eventObj.title;
							}
							break;
						case IDX_CALENDAR_REMINDER:
							StructCalendarRemindars reminderObj = BackupCalendarReminders.parse(mHistoryStream, lReadId);
							if (reminderObj != null) {
								restoreCalendarReminder(mBackupStream, mReminderMap, mHistoryStream, reminderObj, backupType);
								
								name = reminder;
							}
							break;
						case IDX_CALENDAR_ALERTS:
							StructCalendarAlerts alertObj = BackupCalendarAlerts.parse(mHistoryStream, lReadId);
							if (alertObj != null) {
								restoreCalendarAlerts(mBackupStream, mAlertMap, mHistoryStream, alertObj, backupType);
								
								name = alert;
							}
							break;
						case IDX_CALENDAR_EXTENDS:
							StructCalendarExtendedProperties extendObj = BackupCalendarExtendedProperties.parse(mHistoryStream, lReadId);
							if (extendObj != null) {
								restoreCalendarExtends(mBackupStream, mExtendMap, mHistoryStream, extendObj, backupType);
								
								name = extend + "\r\n" + extendObj.name;
							}
							break;
						case IDX_BROWSER:
							StructBrowserBookmark browserObj = BackupBrowser.parseBookmark(mHistoryStream, lReadId);
							if (browserObj != null) {
								restoreBrowserBookmark(mBackupStream, mBrowserMap, mHistoryStream, browserObj, backupType);
								
								name = browser + "\r\n" + browserObj.title;
							}
							break;
						case IDX_BROWSER_SEARCH:
							StructBrowserSearch searchObj = BackupBrowser.parseSearch(mHistoryStream, lReadId);
							if (searchObj != null) {
								restoreBrowserSearch(mBackupStream, mSearchMap, mHistoryStream, searchObj, backupType);
								
								name = search + "\r\n" + searchObj.search;
							}
							break;
						case IDX_ALARM:
							StructAlarm mObject = BackupAlarm.parse(mHistoryStream, lReadId);
							if (mObject != null) {
								restoreAlarm(mBackupStream, mAlarmMap, mHistoryStream, mObject, backupType, alarmUri);
								
								name = alarm + "\r\n";
								name += String.format("%02d", mObject.hour) + ":" + String.format("%02d", mObject.minutes);
							}
							break;
						default:
							break;
						}
						
			            // Progress for a record within an item. With one item it is simply (i + 1)
			            // * 1000 / totalsize, so i = 3 with 16 slots gives 4 * 1000 / 16 = 250.
			            // With several items it is added to the item's start: item 2 of 4 with 16
			            // slots at i = 7 gives 250 + 8 / 16 * 250 = 375.
			            int progress = (int) ((i + 1) * 1000.f / totalsize);
			            if (mBackupTotal != 1) {
			            	progress = (int) (currentpos + ((i + 1) / (float)totalsize) * multiple);
			            }
			            sendBroadcast(name, progress);
			            
			            // 删除历史记录
			            TableHistory.deleteRecord(i, idxTime);
			            
				    	// After each record's broadcast, TableHistory.deleteRecord is called with
				    	// the slot index as the table type and the item's date. The 10 ms pause
				    	// that follows is cut short by stopWorker.
				    	waitForTime(SLEEP_TIME_10);
					}
				}
			}

			// 重写索引文件
			writeString(mTempStream, "hchinabackup");
			// The temporary index gets the signature, then the int and the MAX_BACKUP_COUNT longs
			// copied from the index header. The index stream is still just past its own signature,
			// because nothing else has read from it.
			writeInt(mTempStream, mIndexStream.readInt());
			
			for (int i = 0; i < MAX_BACKUP_COUNT; i++) {
				writeLong(mTempStream, mIndexStream.readLong());
			}
			
			String name = mContext.getString(R.string.backup_is_running);
			copyStarted = true;
			
			// 把余下的数据，保存到文件中
			while (true) {
				// Each index entry is a path, a date and MAX_BACKUP_COUNT longs. Entries are
				// copied until the first one dated at or after idxTime: with idxTime = T, the
				// entries dated T-2 and T-1 are copied and the loop ends at T. If no entry
				// qualifies, or idxTime is -1, the copy runs until a read hits the end of the
				// file.
				String path = mIndexStream.readUTF();
				long datetime = mIndexStream.readLong();
				
				if (DBG) Log.v(TAG, "run(), idxTime: " + idxTime + ", datetime: " + datetime);
				
				if (datetime >= idxTime && idxTime != -1) {
					break;
				}
				
				writeString(mTempStream, path);
				writeLong(mTempStream, datetime);
				
				for (int i = 0; i < MAX_BACKUP_COUNT; i++) {
					writeLong(mTempStream, mIndexStream.readLong());
				}
				// Full-scale progress with the running label, sent once per copied entry.
				sendBroadcast(name, 1000.f);
				
		    	waitForTime(SLEEP_TIME_10);
			}
			
		} catch (FileNotFoundException e1) {
			// Failing to open any of the files marks the run as failed.
			e1.printStackTrace();
			ioFailed = true;
			
		} catch (IOException e1) {
			// Before copyStarted, this covers the header reads and any IOException that escapes
			// the restore loop. After it, the exception is the expected end of the index, and the
			// part already copied is kept.
			e1.printStackTrace();
			if (!copyStarted) {
				ioFailed = true;
			}
			
		} finally {
			// Each stream is closed in its own try, so one failed close does not leave the others
			// open.
			if (mBackupStream != null) {  
				try {
					mBackupStream.close();  
				} catch (IOException e) {  
					e.printStackTrace();  
				}
			}
			if (mHistoryStream != null) {  
				try {  
					mHistoryStream.close();  
				} catch (IOException e) {  
					e.printStackTrace();  
				}  
			}
			if (mIndexStream != null) {  
				try {  
					mIndexStream.close();  
				} catch (IOException e) {  
					e.printStackTrace();  
				}  
			}
			if (mTempStream != null) {
				try {
					mTempStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The offset maps are local to this run and are emptied whether the run succeeded or
			// not.
			mContactMap.clear();
			mCallogMap.clear();
			mSmsInboxMap.clear();
			mSmsFailedMap.clear();
			mSmsSentMap.clear();
			mSmsOutboxMap.clear();
			mCalenarMap.clear();
			mAttendeeMap.clear();
			mEventMap.clear();
			mReminderMap.clear();
			mAlertMap.clear();
			mExtendMap.clear();
			mBrowserMap.clear();
			mSearchMap.clear();
			mAlarmMap.clear();
		}
		
		// On failure the partial temporary index is deleted, the original index is left as it was,
		// and the UI gets invalid.
		if (ioFailed) {
			File tmpFile = new File(tmpName);
			if (tmpFile.isFile()) {
				tmpFile.delete();
			}
			sendBroadcast("invalid");
			return;
		}
		
		// 恢复文件
		File idxFile = new File(idxName);
		// On success the old index is deleted first, so the temporary file can be renamed into its
		// place.
		if (idxFile != null && idxFile.isFile()) {
			idxFile.delete();
		}
		File tmpFile = new File(tmpName);
		if (tmpFile != null && tmpFile.isFile()) {
			tmpFile.renameTo(new File(idxName));
		}
		
		// The command is "stop" if a stop was requested and "finish" otherwise. An IO error
		// before the index copy sends "invalid" above instead.
		String command = "finish";
		if (mIsStop) {
			command = "stop";
		}
		sendBroadcast(command);

		// A second finish goes out on a separate action, whether the run completed or was stopped.
		Intent broadcast = new Intent("com.mellenia.android.restore.action");
		broadcast.putExtra("Command", "finish");
		mContext.sendBroadcast(broadcast);
	}
	
	/*
	 * 把历史文件中记录的旧id改写为新id
	 */
	private void updateHistoryStreamId(RandomAccessFile mStream, int type, long oldid, long newid) {
		// Rewrites, in the update file, every stored copy of an id that a restore changed. It
		// saves the pointer, asks TableHistory for all rows of this table type that hold the old
		// id, and writes the new id as a long at each row's position. It then seeks back so the
		// caller's sequential read carries on. Every restore method calls this before
		// TableHistory.update for the same ids, so the query sees the rows as they were before
		// that update.
		if (DBG) Log.v(TAG, "updateHistoryStreamId(), tableType: " + type + ", oldId: " + oldid + ", newId: " + newid);
		
		long currentPosition = BackupDataStream.getCurrentPosition(mStream);
		
		int index = 0;
		Cursor cursor = TableHistory.query(type, oldid);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				long position = cursor.getLong(cursor.getColumnIndex("position"));
				
				// A position of -1 has no place in the file to patch. A write error at one
				// position is ignored, and the remaining rows are still processed.
				if (position != -1) {
					try {
						mStream.seek(position);
						
						writeLong(mStream, newid);
					} catch (IOException e) {
					}
				}
				
				index++;
		    	
		    	// Pauses 10 ms after every tenth row, that is after rows 10, 20, 30 and so on.
		    	if (index % 10 == 0) {
		    		waitForTime(SLEEP_TIME_10);
		    	}
			} while (cursor.moveToNext());
		}
		
		try {
			// Restores the caller's read position, which the seeks above moved.
			if (mStream.getFilePointer() != currentPosition) {
				mStream.seek(currentPosition);
			}
		} catch (IOException e) {}
		
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Rewrites a record id in the main backup file at the offset recorded during the scan. A
	 * negative id, an unknown source id or a stored offset of -1 leaves the file alone. After the
	 * rewrite, the same offset is also stored under the new id so a later change to that id can
	 * find it; the old key stays in the map.
	 */
	private void updateBackupId(RandomAccessFile mBackupStream, Map<Long, Long> mMap, long srcId, long desId) {
		if (DBG) Log.v(TAG, "updateBackupId(), srcId: " + srcId + ", desId: " + desId);
		
		if (mBackupStream != null && mMap != null && srcId >= 0 && desId >= 0) {
			Long srcPos = mMap.get(srcId);
			if (srcPos != null && srcPos != -1) {
				BackupDataStream.updateId(mBackupStream, srcPos, srcId, desId);
				
				// 更新新id与位置
				mMap.put(desId, srcPos);
			}
		}
	}
	
	/**
	 * Works like updateBackupId but passes a table type on to BackupDataStream.updateIdType. The
	 * contact restore passes IDX_CONTACT, and every other restore method passes 0.
	 */
	private void updateBackupIdType(RandomAccessFile mBackupStream, Map<Long, Long> mMap, long srcId, long desId, int type) {
		if (DBG) Log.v(TAG, "updateBackupIdType(), srcId: " + srcId + ", desId: " + desId);
		
		if (mBackupStream != null && mMap != null && srcId >= 0 && desId >= 0) {
			Long srcPos = mMap.get(srcId);
			if (srcPos != null && srcPos != -1) {
				BackupDataStream.updateIdType(mBackupStream, srcPos, srcId, desId, type);
				
				// 更新新id与位置
				mMap.put(desId, srcPos);
			}
		}
	}
	
	/*
	 * 解析联系记录
	 */
	private void parseContact(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mContactMap) {
		// Scans the contacts section only to record where each contact starts. From version 3 the
		// section opens with a group count; when it is above 0, a list of group records follows,
		// ending at a negative id, and these are parsed only to move past them. A long is then
		// read and dropped before the contact records, which run until a negative id; an id of 0
		// is still recorded.
		if (DBG) Log.v(TAG, "parseContact()");
		
		if (versionFile >= 3) {
			long count = BackupDataStream.readLong(mBackupStream);
			
			if (count > 0) {
				try {
					while (!mIsStop) {
						long id = mBackupStream.readLong();
						if (id < 0) {
							break;
						}
						
						BackupContactGroup.parse(mBackupStream, id);

			    		waitForTime(SLEEP_TIME_10);
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			int index = 0;
			while (!mIsStop) {
				// The offset is taken before the id is read, so the map entry points at the stored
				// id.
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				// Files after version 1 store an int after each id, and it is skipped here.
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				// Parsed only to move the pointer past the record; the result is discarded.
				BackupContact.parseContact(versionFile, mBackupStream, id);
				mContactMap.put(id, srcPos);
				
				if (DBG) Log.v(TAG, "parseContact(), " + index++);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			// An IOException ends only this section. The caller's loop then reads its next key
			// from wherever the pointer stopped.
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析通话记录
	 */
	private void parseCallLog(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mCallongMap) {
		// Same scan as the contact records, for the call log section. A leading long is dropped,
		// and then each record's start offset is stored in mCallongMap under its id until a
		// negative id, a stop or an IOException.
		if (DBG) Log.v(TAG, "parseCallLog()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCallLog.parse(mBackupStream, id);
				mCallongMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析收件箱短信记录
	 */
	private void parseSmsInbox(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mSmsInboxMap) {
		// Scans the inbox section the same way, keying mSmsInboxMap by message id and using
		// BackupSmsInbox.parse only to skip each record.
		if (DBG) Log.v(TAG, "parseSmsInbox()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupSmsInbox.parse(mBackupStream, id);
				mSmsInboxMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析发送失败短信记录
	 */
	private void parseSmsFailed(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mSmsFailedMap) {
		// Failed-message section scan. It fills mSmsFailedMap with each id and its record start,
		// skipping the per-record int from version 2 onwards.
		if (DBG) Log.v(TAG, "parseSmsFailed()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();

				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupSmsFailed.parse(mBackupStream, id);
				mSmsFailedMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析发送短信记录
	 */
	private void parseSmsSent(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mSmsSentMap) {
		// Sent-message section scan into mSmsSentMap. A negative id ends the section, and an id of
		// 0 is still recorded.
		if (DBG) Log.v(TAG, "parseSmsSent()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupSmsSent.parse(mBackupStream, id);
				mSmsSentMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析外发箱短信记录
	 */
	private void parseSmsOutbox(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mSmsOutboxMap) {
		// Outbox section scan into mSmsOutboxMap. It pauses 10 ms after each record, so a stop can
		// take effect between records.
		if (DBG) Log.v(TAG, "parseSmsOutbox()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupSmsOutbox.parse(mBackupStream, id);
				mSmsOutboxMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析日历记录
	 */
	private void parseCalendarCalendars(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mCalenarMap) {
		// Calendars section scan into mCalenarMap. When a calendar is recreated under a new id,
		// the calendars restore later rewrites the id at these offsets.
		if (DBG) Log.v(TAG, "parseCalendarCalendars()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCalendar.parse(mBackupStream, id);
				mCalenarMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析日历参加者记录
	 */
	private void parseCalendarAttendees(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mAttendeeMap) {
		// Attendee section scan into mAttendeeMap, following the same id, optional int, record
		// layout.
		if (DBG) Log.v(TAG, "parseCalendarAttendees()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCalendarAttendees.parse(mBackupStream, id);
				mAttendeeMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析日历事件记录
	 */
	private void parseCalendarEvents(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mEventMap) {
		// Event section scan into mEventMap. The records are parsed with BackupCalendarEvents at
		// every API level, whereas the event restore switches helpers at level 14.
		if (DBG) Log.v(TAG, "parseCalendarEvents()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCalendarEvents.parse(mBackupStream, id);
				mEventMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析日历提醒记录
	 */
	private void parseCalendarReminders(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mReminderMap) {
		// Reminder section scan into mReminderMap, reading each record with
		// BackupCalendarReminders.parse.
		if (DBG) Log.v(TAG, "parseCalendarReminders()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCalendarReminders.parse(mBackupStream, id);
				mReminderMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析日历提醒记录
	 */
	private void parseCalendarAlerts(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mAlertMap) {
		// Alert section scan into mAlertMap, reading each record with BackupCalendarAlerts.parse.
		if (DBG) Log.v(TAG, "parseCalendarAlerts()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCalendarAlerts.parse(mBackupStream, id);
				mAlertMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析日历扩展记录
	 */
	private void parseCalendarExtended(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mExtendMap) {
		// Extended-property section scan into mExtendMap, reading each record with
		// BackupCalendarExtendedProperties.parse.
		if (DBG) Log.v(TAG, "parseCalendarExtended()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupCalendarExtendedProperties.parse(mBackupStream, id);
				mExtendMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析浏览器书签记录
	 */
	private void parseBrowserBookmark(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mBrowserMap) {
		// Bookmark section scan into mBrowserMap, reading each record with
		// BackupBrowser.parseBookmark at every API level.
		if (DBG) Log.v(TAG, "parseBrowserBookmark()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupBrowser.parseBookmark(mBackupStream, id);
				mBrowserMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析浏览器搜索记录
	 */
	private void parseBrowserSearch(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mSearchMap) {
		// Search section scan into mSearchMap, reading each record with BackupBrowser.parseSearch.
		if (DBG) Log.v(TAG, "parseBrowserSearch()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupBrowser.parseSearch(mBackupStream, id);
				mSearchMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 解析闹铃记录
	 */
	private void parseAlarm(RandomAccessFile mBackupStream, int versionFile, Map<Long, Long> mAlarmMap) {
		// Alarm section scan into mAlarmMap, reading each record with BackupAlarm.parse; the alarm
		// provider is not consulted here.
		if (DBG) Log.v(TAG, "parseAlarm()");
		
		BackupDataStream.readLong(mBackupStream);
		
		try {
			long id;
			while (!mIsStop) {
				long srcPos = mBackupStream.getFilePointer();
				
				id = mBackupStream.readLong();
				if (id < 0) {
					break;
				}
				
				if (versionFile > 1) {
					BackupDataStream.readInt(mBackupStream);
				}
				
				BackupAlarm.parse(mBackupStream, id);
				mAlarmMap.put(id, srcPos);
				
	    		waitForTime(SLEEP_TIME_10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 恢复联系记录
	 */
	private void restoreContact(RandomAccessFile mBackupStream, 
			Map<Long, Long> mContactMap, RandomAccessFile mHistoryStream, 
			StructContact object, int backupType, int versionFile) {
		// Applies one contact record from the update file; versionFile here is the update file's
		// version. A change parses the next structure from the update file and writes it with
		// RestoreStructContact.restoreCursor, while an add writes the record just parsed. When the
		// resulting contact id differs from the stored one, it is patched in the update file, the
		// history table and the main backup file. updateHistoryStreamId queries by the old id, so
		// it runs before TableHistory.update. A delete removes the contact and drops history rows
		// under the id that the delete returns.
		if (DBG) Log.v(TAG, "restoreContact()");
		
		int type = IDX_CONTACT;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructContact newObj = BackupContact.parseContact(versionFile, mHistoryStream, object.contactId);
				long contactId = RestoreStructContact.restoreCursor(mContext, versionFile, true, mHistoryStream, newObj);
				// 更新新id与位置
				if (contactId != object.contactId) {
					updateHistoryStreamId(mHistoryStream, type, object.contactId, contactId);
					
					TableHistory.update(type, object.contactId, contactId, -1);
					
					updateBackupIdType(mBackupStream, mContactMap, object.contactId, contactId, type);
				}
				
			} else if (backupType == 0) { // 删除
				long contactId = BackupContact.delete(mContext, object.contactId);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				long contactId = RestoreStructContact.restoreCursor(mContext, versionFile, true, mHistoryStream, object);
				// 更新新id与位置
				if (contactId != object.contactId) {
					updateHistoryStreamId(mHistoryStream, type, object.contactId, contactId);
					
					TableHistory.update(type, object.contactId, contactId, -1);
					
					updateBackupIdType(mBackupStream, mContactMap, object.contactId, contactId, type);
				}
			}
		}
	}
	
	/*
	 * 恢复通话记录
	 */
	private void restoreCalllog(RandomAccessFile mBackupStream, 
			Map<Long, Long> mCallogMap, RandomAccessFile mHistoryStream, 
			StructCallLog object, int backupType) {
		// Call log version of the same pattern. Take a record stored with id 42 that the provider
		// inserts as row 57, where ContentUris.parseId takes the id from the end of the returned
		// URI: 42 is replaced by 57 at every recorded position in the update file, in the history
		// table, and at its offset in the main backup file. A null URI leaves all ids unchanged.
		if (DBG) Log.v(TAG, "restoreCalllog()");
		
		int type = IDX_CALLLOG;
		
		if (object != null) {
			if (backupType == 1) { // 更改
				StructCallLog newObj = BackupCallLog.parse(mHistoryStream, object.id);
				
				Uri uri = BackupCallLog.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mCallogMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupCallLog.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupCallLog.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mCallogMap, object.id, id, 0);
					}
				}
			}
		}
	}
	
	/*
	 * 恢复收件箱短信记录
	 */
	private void restoreSmsInbox(RandomAccessFile mBackupStream, 
			Map<Long, Long> mSmsInboxMap, RandomAccessFile mHistoryStream, 
			StructSmsInbox object, int backupType) {
		// Inbox records. A change writes the following structure with restoreCursor, an add
		// inserts the parsed record and a delete removes it. A returned id that differs from the
		// stored one triggers the same three-place id update.
		if (DBG) Log.v(TAG, "restoreSmsInbox()");
		
		int type = IDX_SMS_INBOX;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructSmsInbox newObj = BackupSmsInbox.parse(mHistoryStream, object.id);
				
				Uri uri = BackupSmsInbox.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsInboxMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupSmsInbox.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupSmsInbox.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsInboxMap, object.id, id, 0);
					}
				}
			}
		}
	}
	
	/*
	 * 恢复发送失败短信记录
	 */
	private void restoreSmsFailed(RandomAccessFile mBackupStream, 
			Map<Long, Long> mSmsFailedMap, RandomAccessFile mHistoryStream, 
			StructSmsFailed object, int backupType) {
		// Failed-message records, handled like the inbox using the BackupSmsFailed helpers and
		// mSmsFailedMap.
		if (DBG) Log.v(TAG, "restoreSmsFailed()");
		
		int type = IDX_SMS_FAILED;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructSmsFailed newObj = BackupSmsFailed.parse(mHistoryStream, object.id);
				
				Uri uri = BackupSmsFailed.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsFailedMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupSmsFailed.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupSmsFailed.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsFailedMap, object.id, id, 0);
					}
				}
			}
		}
	}
		
	/*
	 * 恢复发送短信记录
	 */
	private void restoreSmsSent(RandomAccessFile mBackupStream, 
			Map<Long, Long> mSmsSentMap, RandomAccessFile mHistoryStream, 
			StructSmsSent object, int backupType) {
		// Sent-message records, handled like the inbox using the BackupSmsSent helpers and
		// mSmsSentMap.
		if (DBG) Log.v(TAG, "restoreSmsSent()");
		
		int type = IDX_SMS_SENT;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructSmsSent newObj = BackupSmsSent.parse(mHistoryStream, object.id);
				
				Uri uri = BackupSmsSent.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsSentMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupSmsSent.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupSmsSent.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsSentMap, object.id, id, 0);
					}
				}
			}
		}
	}
			
	/*
	 * 恢复外发箱短信记录
	 */
	private void restoreSmsOutbox(RandomAccessFile mBackupStream, 
			Map<Long, Long> mSmsOutboxMap, RandomAccessFile mHistoryStream, 
			StructSmsOutbox object, int backupType) {
		// Outbox records, handled like the inbox using the BackupSmsOutbox helpers and
		// mSmsOutboxMap.
		if (DBG) Log.v(TAG, "restoreSmsOutbox()");
		
		int type = IDX_SMS_OUTBOX;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructSmsOutbox newObj = BackupSmsOutbox.parse(mHistoryStream, object.id);
				
				Uri uri = BackupSmsOutbox.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsOutboxMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupSmsOutbox.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupSmsOutbox.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSmsOutboxMap, object.id, id, 0);
					}
				}
			}
		}
	}
			
	/*
	 * 恢复日历记录
	 */
	private void restoreCalendarCalendars(RandomAccessFile mBackupStream, 
			Map<Long, Long> mCalenarMap, RandomAccessFile mHistoryStream, 
			StructCalendarCalendars object, int backupType) {
		// Calendar records. A change always uses BackupCalendar.restoreCursor with availability
		// true. An add picks its helper by API level (below 11, 11 to 13, or 14 and above), and
		// each helper is given mbHasCalendar.
		if (DBG) Log.v(TAG, "restoreCalendarCalendars()");
		
		int type = IDX_CALENDAR;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructCalendarCalendars newObj = BackupCalendar.parse(mHistoryStream, object.id);
				
				Uri uri = BackupCalendar.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mCalenarMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				// Any exception from the delete is swallowed, so a failed delete also skips the
				// history-table cleanup.
				try {
					long contactId = BackupCalendar.delete(mContext, object);
					
					// 更新历史记录表
					TableHistory.delete(type, contactId);
				} catch (Exception e) {}
				
			} else if (backupType == 2) { // 添加
				Uri uri = null;
				if (apiLevel < 11) {
					uri = BackupCalendar.restoreCursor(mContext, mbHasCalendar, object);
				} else if (apiLevel >= 11 && apiLevel < 14) {
					uri = BackupCalendar11.restoreCursor(mContext, mbHasCalendar, object);
				} else {
					uri = BackupCalendar14.restoreCursor(mContext, mbHasCalendar, object);
				}
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mCalenarMap, object.id, id, 0);
					}
				}
			}
		}
	}
			
	/*
	 * 恢复日历参加者记录
	 */
	private void restoreCalendarAttendees(RandomAccessFile mBackupStream, 
			Map<Long, Long> mAttendeeMap, RandomAccessFile mHistoryStream, 
			StructCalendarAttendees object, int backupType) {
		// Attendee records. Only the add path catches SQLiteException, and when it does, the id
		// update for that record is skipped.
		if (DBG) Log.v(TAG, "restoreCalendarAttendees()");
		
		int type = IDX_CALENDAR_ATTENDEES;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructCalendarAttendees newObj = BackupCalendarAttendees.parse(mHistoryStream, object.id);
				
				Uri uri = BackupCalendarAttendees.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mAttendeeMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupCalendarAttendees.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				try {
					Uri uri = BackupCalendarAttendees.insert(mContext, object);
					if (uri != null) {
						// 更新新id与位置
						long id = ContentUris.parseId(uri);
						if (id != object.id) {
							updateHistoryStreamId(mHistoryStream, type, object.id, id);
							
							TableHistory.update(type, object.id, id, -1);
							
							updateBackupIdType(mBackupStream, mAttendeeMap, object.id, id, 0);
						}
					}
				} catch (SQLiteException e) {}
			}
		}
	}
			
	/*
	 * 恢复日历事件记录
	 */
	private void restoreCalendarEvent(RandomAccessFile mBackupStream, 
			Map<Long, Long> mEventMap, RandomAccessFile mHistoryStream, 
			StructCalendarEvent object, int backupType) {
		// Event records. Below API 14, a change goes through BackupCalendarEvents.restoreCursor
		// and an add through BackupCalendarEvents.insert. From 14, both use
		// BackupCalendarEvents14.restoreCursor. Every restoreCursor call here is passed
		// mbHasCalendar.
		if (DBG) Log.v(TAG, "restoreCalendarEvent()");
		
		int type = IDX_CALENDAR_EVENT;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructCalendarEvent newObj = BackupCalendarEvents.parse(mHistoryStream, object.id);
				
				Uri uri = null;
				if (apiLevel < 14) {
					uri = BackupCalendarEvents.restoreCursor(mContext, mbHasCalendar, newObj);
				} else {
					uri = BackupCalendarEvents14.restoreCursor(mContext, mbHasCalendar, newObj);
				}
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mEventMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupCalendarEvents.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = null;
				if (apiLevel < 14) {
					uri = BackupCalendarEvents.insert(mContext, object);
				} else {
					uri = BackupCalendarEvents14.restoreCursor(mContext, mbHasCalendar, object);
				}
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mEventMap, object.id, id, 0);
					}
				}
			}
		}
	}
				
	/*
	 * 恢复日历提醒记录
	 */
	private void restoreCalendarReminder(RandomAccessFile mBackupStream, 
			Map<Long, Long> mReminderMap, RandomAccessFile mHistoryStream, 
			StructCalendarRemindars object, int backupType) {
		// Reminder records, with the same three operations, using the BackupCalendarReminders
		// helpers.
		if (DBG) Log.v(TAG, "restoreCalendarReminder()");
		
		int type = IDX_CALENDAR_REMINDER;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructCalendarRemindars newObj = BackupCalendarReminders.parse(mHistoryStream, object.id);
				
				Uri uri = BackupCalendarReminders.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mReminderMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupCalendarReminders.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupCalendarReminders.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mReminderMap, object.id, id, 0);
					}
				}
			}
		}
	}
					
	/*
	 * 恢复日历提醒记录
	 */
	private void restoreCalendarAlerts(RandomAccessFile mBackupStream, 
			Map<Long, Long> mAlertMap, RandomAccessFile mHistoryStream, 
			StructCalendarAlerts object, int backupType) {
		// Calendar alert records, with the same three operations, using the BackupCalendarAlerts
		// helpers.
		if (DBG) Log.v(TAG, "restoreCalendarAlerts()");
		
		int type = IDX_CALENDAR_ALERTS;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructCalendarAlerts newObj = BackupCalendarAlerts.parse(mHistoryStream, object.id);
				
				Uri uri = BackupCalendarAlerts.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mAlertMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupCalendarAlerts.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupCalendarAlerts.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mAlertMap, object.id, id, 0);
					}
				}
			}
		}
	}
						
	/*
	 * 恢复日历扩展记录
	 */
	private void restoreCalendarExtends(RandomAccessFile mBackupStream, 
			Map<Long, Long> mExtendMap, RandomAccessFile mHistoryStream, 
			StructCalendarExtendedProperties object, int backupType) {
		// Extended-property records, with the same three operations, using the
		// BackupCalendarExtendedProperties helpers.
		if (DBG) Log.v(TAG, "restoreCalendarExtends()");
		
		int type = IDX_CALENDAR_EXTENDS;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructCalendarExtendedProperties newObj = BackupCalendarExtendedProperties.parse(mHistoryStream, object.id);
				
				Uri uri = BackupCalendarExtendedProperties.restoreCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mExtendMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupCalendarExtendedProperties.delete(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupCalendarExtendedProperties.insert(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mExtendMap, object.id, id, 0);
					}
				}
			}
		}
	}
						
	/*
	 * 恢复浏览器书签记录
	 */
	private void restoreBrowserBookmark(RandomAccessFile mBackupStream, 
			Map<Long, Long> mBrowserMap, RandomAccessFile mHistoryStream, 
			StructBrowserBookmark object, int backupType) {
		// Bookmark records. Below API 14, a change or an add goes through
		// BackupBrowser.restoreBookCursor. From 14, the record is written as a history entry, and
		// also as a bookmark when its bookmark field is not 0; the id is then found by querying
		// for its URL and title. A delete acts only below 14.
		if (DBG) Log.v(TAG, "restoreBrowserBookmark()");
		
		int type = IDX_BROWSER;
		
		if (object != null) {
			if (backupType == 1) { // 更改
				StructBrowserBookmark newObj = BackupBrowser.parseBookmark(mHistoryStream, object.id);

				Uri uri = null;
				if (apiLevel < 14) {
					uri = BackupBrowser.restoreBookCursor(mContext, mbHasBrowser, newObj);
				} else {
					// From API 14, when the second parse returns null, the change path restores
					// nothing and the uri stays null.
					if (newObj != null) {
						BackupBrowser14.restoreHistoryCursor(mContext, mbHasBrowser, newObj);
						
						if (newObj.bookmark != 0) {
							BackupBrowser14.restoreBookCursor(mContext, mbHasBrowser, newObj);
						}
						
						uri = BackupBrowser14.queryUri(mContext, newObj.url, newObj.title);
					}
				}
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mBrowserMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				if (apiLevel < 14) {
					long contactId = BackupBrowser.deleteBookmark(mContext, object);
					
					// 更新历史记录表
					TableHistory.delete(type, contactId);
				}
				
			} else if (backupType == 2) { // 添加
				Uri uri = null;
				if (apiLevel < 14) {
					uri = BackupBrowser.restoreBookCursor(mContext, mbHasBrowser, object);
				} else {
					if (object != null) {
						BackupBrowser14.restoreHistoryCursor(mContext, mbHasBrowser, object);
						
						if (object.bookmark != 0) {
							BackupBrowser14.restoreBookCursor(mContext, mbHasBrowser, object);
						}
						
						uri = BackupBrowser14.queryUri(mContext, object.url, object.title);
					}
				}
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mBrowserMap, object.id, id, 0);
					}
				}
			}
		}
	}
							
	/*
	 * 恢复浏览器搜索记录
	 */
	private void restoreBrowserSearch(RandomAccessFile mBackupStream, 
			Map<Long, Long> mSearchMap, RandomAccessFile mHistoryStream, 
			StructBrowserSearch object, int backupType) {
		// Browser search records: restoreSearchCursor handles a change, insertSearch an add and
		// deleteSearch a delete, each followed by the usual id update or history cleanup.
		if (DBG) Log.v(TAG, "restoreBrowserSearch()");
		
		int type = IDX_BROWSER_SEARCH;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructBrowserSearch newObj = BackupBrowser.parseSearch(mHistoryStream, object.id);
				
				Uri uri = BackupBrowser.restoreSearchCursor(mContext, true, newObj);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSearchMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupBrowser.deleteSearch(mContext, object);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupBrowser.insertSearch(mContext, object);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mSearchMap, object.id, id, 0);
					}
				}
			}
		}
	}
							
	/*
	 * 恢复闹铃记录
	 */
	private void restoreAlarm(RandomAccessFile mBackupStream, 
			Map<Long, Long> mAlarmMap, RandomAccessFile mHistoryStream, 
			StructAlarm object, int backupType, Uri alarmUri) {
		// Alarm records, using the provider URI resolved at the start of run. A change passes
		// alarmUri != null as its availability flag, and an add or a delete receives the URI as it
		// is.
		if (DBG) Log.v(TAG, "restoreAlarm()");
		
		int type = IDX_ALARM;

		if (object != null) {
			if (backupType == 1) { // 更改
				StructAlarm newObj = BackupAlarm.parse(mHistoryStream, object.id);
				
				Uri uri = BackupAlarm.restoreCursor(mContext, alarmUri != null, newObj, alarmUri);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mAlarmMap, object.id, id, 0);
					}
				}
			} else if (backupType == 0) { // 删除
				long contactId = BackupAlarm.delete(mContext, object, alarmUri);
				
				// 更新历史记录表
				TableHistory.delete(type, contactId);
				
			} else if (backupType == 2) { // 添加
				Uri uri = BackupAlarm.insert(mContext, object, alarmUri);
				if (uri != null) {
					// 更新新id与位置
					long id = ContentUris.parseId(uri);
					if (id != object.id) {
						updateHistoryStreamId(mHistoryStream, type, object.id, id);
						
						TableHistory.update(type, object.id, id, -1);
						
						updateBackupIdType(mBackupStream, mAlarmMap, object.id, id, 0);
					}
				}
			}
		}
	}
	
}
