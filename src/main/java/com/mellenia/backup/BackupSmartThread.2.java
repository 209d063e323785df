package com.mellenia.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarEvents14;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructBase;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsSent;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Smart backup thread: runs one backup category by type and writes contacts,
 * merging them with a previously read backup where one exists.
 */
public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {

	private static final int apiLevel = Build.VERSION.SDK_INT;

	// 连接上下文参数
	private Context mContext = null;
	
	// 阻塞参数
	private boolean mStoped = true;
	private ContentResolver mResolver = null;
	
	// 备份输入文件及输出输出文件
	private RandomAccessFile mInputStream = null;
	private RandomAccessFile mOutputStream = null;
	private RandomAccessFile mHistoryStream = null;

	// 备份操作状态参数
	private String mReadKey = null;
	/**
	 * The format version of the old backup gates which fields are read: above 1 a type int, from 3
	 * merged groups.
	 */
	private int mReadVersion = 1;
	private int mBackupCurrent = 0;
	private int mBackupTotal = 0;
	private int mWriteTotal = 0;
	
	private boolean mbFirstBackup = false;
	private long[] mHistoryPos = new long[17];
	
	/**
	 * Backs up one category chosen by index, broadcasting start and finish progress around it.
	 */
	private void backup(int index) {
		
		String promptMessage = "";
		
		Cursor cursor = null;

		// Index 1 and any value above 7 do nothing.
		switch (index) {
			case 0:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_contacts);
				// The start of a category is reported at (current-1)/total of 1000 and its finish
				// at current/total. For example, current 2 of 4 gives 250, then 500.
				// mBackupCurrent counts from 1 and mBackupTotal must be positive.
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				cursor = mResolver.query(
						ContactsContract.Contacts.CONTENT_URI, 
						BackupContact.mContactCols, null, null, null);
				backupSmartContact("contacts", cursor);
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_contacts);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case 2:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_calllog);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				try {
					String order = "date ASC";
					cursor = mResolver.query(CallLog.Calls.CONTENT_URI, BackupCallLog.mCallCols, null, null, order);
					backupSmartCallLog(".calllogcalls", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_calllog);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case 3:
				{
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_inbox);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					String order = "date ASC";
					cursor = mResolver.query(URI_SMSINBOX, BackupSmsInbox.mSmsCols, null, null, order);
					backupSmartSmsInbox(".smsinbox", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_failed);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					
					order = "date ASC";
					cursor = mResolver.query(URI_SMSFAILED, BackupSmsFailed.mSmsCols, null, null, order);
					backupSmartSmsFailed(".smsfailed", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_sent);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					
					order = "date ASC";
					cursor = mResolver.query(URI_SMSSENT, BackupSmsSent.mSmsCols, null, null, order);
					backupSmartSmsSent(".smssend", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_outbox);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					
					order = "date ASC";
					cursor = mResolver.query(URI_SMSOUTBOX, BackupSmsOutbox.mSmsCols, null, null, order);
					backupSmartSmsOutbox(".smsoutbox", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					
					promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_sms);
					sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);					
				}
				break;
			case 4:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_calendar);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				try {
					Uri uri = URI_CALENDARS;
					String[] columns = null;
					String[] cols = null;
					String where = null;
					String[] selectArgs = null;
					String order = null;
					// Up to API 7 the calendar tables use the _07 URIs.
					if (apiLevel <= 7) {
						uri = URI_CALENDARS_07;
					}
					if (apiLevel < 11) {
						columns = cols;
					}					
					cursor = mResolver.query(uri, columns, where, selectArgs, order);
					backupCalendarSmartCalendar(".cal_calendars", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_ATTENDEES;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_ATTENDEES_07;
					}
					String[] projection = BackupCalendarAttendees.mCalendarsCols;
					String[] selectArgs = null;
					String selection = null;
					String sortOrder = null;
					cursor = mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartAttendees(".cal_attendees", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_EVENT;
					String[] columns = BackupCalendarEvents.mCalendarsCols;
					String[] cols = BackupCalendarEvents14.mCalendarsCols;
					String where = null;
					String[] selectArgs = null;
					String order = null;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_EVENT_07;
					}
					// From API 14 the events query uses the Events14 column set.
					if (apiLevel >= 14) {
						columns = cols;
					}
					cursor = mResolver.query(uri, columns, where, selectArgs, order);
					backupCalendarSmartEvent(".cal_event", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_REMINDARS;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_REMINDARS_07;
					}
					String[] projection = BackupCalendarReminders.mCalendarsCols;
					String selection = null;
					String[] selectArgs = null;
					String sortOrder = null;
					cursor = mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartReminder(".cal_remindars", cursor);					
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_ALERTS;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_ALERTS_07;
					}
					String[] projection = BackupCalendarAlerts.mCalendarsCols;
					String selection = null;
					String[] selectArgs = null;
					String sortOrder = null;
					cursor =  mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartAlerts(".cal_alerts", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}					
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_EXTENDEDPROPERTIES;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_EXTENDEDPROPERTIES_07;
					}
					String[] projection = BackupCalendarExtendedProperties.mCalendarsCols;
					String selection = null;
					String[] selectArgs = null;
					String sortOrder = null;
					cursor = mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartExtends(".cal_extendedproperties", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_calendar);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case 5:
				{
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_browser);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);					
					Uri uri = URI_BROWSER_COMBINED14;
					String[] projection = null;
					// Below API 14, bookmarks come from Browser.BOOKMARKS_URI with explicit
					// columns. From 14, the combined URI is read with all columns.
					if (apiLevel < 14) {
						uri = Browser.BOOKMARKS_URI;
						projection = BackupBrowser.mBrowserCols;					
					}
					String sortOrder = "url ASC";
					cursor = mResolver.query(uri, projection, null, null, sortOrder);
					backupSmartBrowserBookmark(".browser_bookmark", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					cursor = mResolver.query(Browser.SEARCHES_URI, null, null, null, null);
					backupSmartBrowserSearch(".browser_search", cursor);					
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_browser);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case 6:
				{
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_alarm);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);					
					boolean bRet;
					// nAlarmType ends as the position of the first installed package in this list.
					// If none is installed, nothing is queried and no finish message is sent.
					int nAlarmType = 0;
					// Try the known alarm clock packages in turn until one is installed
					bRet = BackupUtils.checkApkExist(mContext, "com.android.deskclock");
					if (!bRet) {
						nAlarmType = 1;
						bRet = BackupUtils.checkApkExist(mContext, "com.android.alarmclock");
					}
					if (!bRet) {
						nAlarmType = 2;
						bRet = BackupUtils.checkApkExist(mContext, "com.google.android.deskclock");
					}	
					if (!bRet) {
						nAlarmType = 3;
						bRet = BackupUtils.checkApkExist(mContext, "com.htc.android.alarmclock");
					}
					if (!bRet) {
						nAlarmType = 4;
						bRet = BackupUtils.checkApkExist(mContext, "com.motorola.blur.alarmclock");
					}
					if (bRet) {
						if (nAlarmType == 0) {
							cursor = mResolver.query(URI_ALARMCLOCK, BackupAlarm.mAlarmCols, null, null, null);	
						} else if (nAlarmType == 1) {
							cursor = mResolver.query(URI_ALARMCLOCK2, BackupAlarm.mAlarmCols, null, null, null);	
						} else if (nAlarmType == 2){
							cursor = mResolver.query(URI_ALARMGOOGLE, BackupAlarm.mAlarmCols, null, null, null);
						} else if (nAlarmType == 3) {
							cursor = mResolver.query(URI_ALARMHTC, BackupAlarm.mAlarmCols, null, null, null);
						} else if (nAlarmType == 4) {
							cursor = mResolver.query(URI_ALARMMOTO, BackupAlarm.mAlarmCols, null, null, null);
						}
						backupSmartAlarm(".alarm", cursor);
						
						promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_alarm);
						sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);	
					}
				}
				break;
			case 7:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_setting);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				backupSmartSetting(".setting", true);
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_setting);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);		
				break;
		}
		
		// This closes a cursor its branch left open, such as contacts, alarm, or one left behind
		// by an exception.
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/********************************************************************************
	 * 
	 * 备份数据
	 * 
	********************************************************************************/
	
	private void backupContact(String key, Cursor cursor) {
		
		// Nothing is written for an empty key or an empty or null cursor.
		if (mOutputStream != null && 
			!TextUtils.isEmpty(key) && cursor != null && cursor.getCount() > 0) {
			Log.v("BackupSmartThread", "backupContact(), count() = " + cursor.getCount() + ", key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));

			float value = 1000.0f/mBackupTotal;
			float currentpos = (mBackupCurrent-1)*1000.0f/mBackupTotal;
			
			BackupDataStream.writeString(mOutputStream, key);
			Log.v("BackupSmartThread", "backupContact(), position: " + BackupDataStream.getCurrentPosition(mOutputStream));
			// The group section sits between the key and the contact count.
			backupContactGroup();
			// Slot 0 keeps the history position returned for the contacts key.
			mHistoryPos[0] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			
			// The count goes before the records, and the list always ends with a -1, whether
			// stopped or complete.
			BackupDataStream.writeLong(mOutputStream, cursor.getCount());
			cursor.moveToFirst();
			do {
				if (mStoped) {
					// On stop, the section is still closed with -1 and the history index is ended,
					// so the file stays readable.
					BackupDataStream.writeLong(mOutputStream, -1);
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
					return ;
				}
				BackupContact.backupCursor(mContext, mOutputStream, cursor);
				String display_name = cursor.getString(1);
				// With a single category the contact position alone fills the 0..1000 range.
				if (mBackupTotal == 1) {
					sendBroadcast(display_name, cursor.getPosition()*1000.0f/cursor.getCount());
				} else {
					// Progress runs 0..1000 over the whole job, and each category gets
					// 1000/mBackupTotal of it. With 4 categories, the 2nd category and contact 50
					// of 200: 0.25*250 + 250 = 312.
					int progress = (int)(((float) cursor.getPosition()/cursor.getCount())*value + currentpos);
					sendBroadcast(display_name, progress);
				}
				SleepTime(8);
			} while (cursor.moveToNext());
			// When stopped, the terminator was already written inside the loop.
			if (!mStoped) {
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
		}
	}
	
	/**
	 * Writes the contacts section, merging with the old backup when its current key matches;
	 * otherwise it falls back to backupContact().
	 */
	private void backupSmartContact(String key, Cursor cursor) {
		
		if (mOutputStream != null && 
			key != null && !key.equals("")) {
			Log.v("BackupSmartThread", "backupSmartContact(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			// The key matches the section just read from the old backup, so the old and device
			// contacts are merged; otherwise this is a plain backup.
			if (key.equals(mReadKey)) {		
				BackupDataStream.writeString(mOutputStream, key);
				// Files of version 3 or later hold group data that is merged; older files get the
				// device groups written fresh.
				if (mReadVersion >= 3) {
					backupSmartContactGroup();
				} else {
					backupContactGroup();
				}
				// The input must sit just after the matched key; this reads the record count of
				// the old backup.
				long lReadCount = BackupDataStream.readLong(mInputStream);
				// Continue when either the old backup or the device has contacts. A null cursor
				// with a positive old count is caught by the second clause before getCount() is
				// called.
				if ((lReadCount > 0 || cursor != null) && (lReadCount > 0 || cursor.getCount() > 0)) {
					Log.v("BackupSmartThread", "backupSmartContact(), lReadCount: " + lReadCount);
					float value = 1000.0f/mBackupTotal;
					float currentpos = (mBackupCurrent-1)*1000.0f/mBackupTotal;
					mHistoryPos[0] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
					if (cursor != null && cursor.getCount() > 0) {
						int total = cursor.getCount();
						// The offset of the count field is handed to the merge together with the
						// count itself.
						long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
						BackupDataStream.writeLong(mOutputStream, total);
						List<StructBase> mList = parseContact();
						// The input position after parseContact() is restored once the merge
						// returns, so later reads continue after the old contacts section whatever
						// the merge consumed.
						long position = BackupDataStream.getCurrentPosition(mInputStream);
						backupSmartContact(cursor, mList, srcPos, total, value, currentpos);						
						BackupDataStream.seekPosition(mInputStream, position);
					} else {
						// No contacts on the device: copy the previously backed up contacts as they are
						BackupDataStream.writeLong(mOutputStream, lReadCount);
						// The extra write is counted only when the contacts setting is off.
						if (!BackupSettingConfig.getContacts()) {
							mWriteTotal++;
						}
						String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_contacts);
						sendSmartBroadcast(buffer);
						while (!mStoped) {
							int backupType = -1;
							long lReadContactId = BackupDataStream.readLong(mInputStream);
							// From version 2 on, a record with a positive id carries a backup-type
							// int after the id; otherwise backupType stays -1.
							if (mReadVersion > 1 && lReadContactId > 0) {
								backupType = BackupDataStream.readInt(mInputStream);
							}
							StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, lReadContactId);
							// A null parse marks the end of the old contacts section and ends the
							// copy.
							if (object == null) {
								break;
							}
							object.backupType = backupType;
							BackupContact.backupStructContact(true, mOutputStream, object);
							sendSmartBroadcast(object.display_name);
							SleepTime(8);
						}
						// The -1 terminator and the history end are written even when the copy was
						// stopped, so the section stays closed.
						BackupDataStream.writeLong(mOutputStream, -1);
						BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
						// Advance to the next key of the old backup so the following category can
						// match it.
						mReadKey = getReadKey();
						return;
					}
				}
			} else {
				backupContact(key, cursor);
			}
		}
	}
}
