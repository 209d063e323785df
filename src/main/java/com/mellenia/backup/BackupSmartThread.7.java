package com.mellenia.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.browser.BackupBrowser14;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructAlarm;
import com.mellenia.backup.parse.StructCalendarAlerts;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;

/**
 * Thread that writes a new backup by merging each data type's current cursor with the matching
 * section of the previous backup in mInputStream, while recording per-key history in
 * mHistoryStream. Sections are visited in order, and mReadKey holds the next key found in the old
 * backup.
 */
public class BackupSmartThread extends Thread
		implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {
	
	// 系统版本号
	private static final int apiLevel = Build.VERSION.SDK_INT;
	
	private Context mContext = null;
	
	// 备份是否停止
	private boolean mStoped = true;
	
	// 读取备份信息文件流
	private RandomAccessFile mInputStream = null;
	
	// 输出备份流
	private RandomAccessFile mOutputStream = null;
	
	// 读取备份历史信息关键字流
	private RandomAccessFile mHistoryStream = null;
	
	// 读取备份信息中的关键字, 用于定位
	private String mReadKey = null;
	
	// 读取备份信息的版本号
	private int mReadVersion = 1;
	
	// 当前类型备份数
	private int mBackupCurrent = 0;
	
	// 备份类型总数
	private int mBackupTotal = 0;
	
	// 智能恢复备份数
	private int mWriteTotal = 0;
	
	// 当前备份时间
	private long mWriteDate = System.currentTimeMillis();
	
	// 判断日历信息是否已经计数过一次
	private boolean mbCalendar = false;
	
	// 是否第一次备份
	private boolean mbFirstBackup = false;
	
	// 记录各关键字在历史信息中的位置
	private long[] mHistoryPos = new long[17];
	
	/**
	 * 备份日历提醒信息数据
	 */
	private void backupCalendarSmartAlerts(String key, 
			Cursor calendarAlertCursor) {
		if(mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarSmartAlerts(), key: " + key 
				+ ", mReadKey: " + mReadKey 
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		// The smart merge runs only when the old backup's next section has this key. mReadKey is
		// advanced only after such a section has been consumed.
		if(key.equals(mReadKey)) {
			boolean bRead = true;
			
			// 读取信息计数
			int mReadIndex = 0;
			
			// 当前备份的总数
			int mTotalSize = 0;
			int backupType = -1;
			StructCalendarAlerts mCalendarAlerts = null;
			
			long lReadCount = BackupDataStream.readLong(mInputStream);
			// When the old count and the current cursor are both empty, nothing is written for
			// this key, not even the key itself.
			if(lReadCount <= 0 && calendarAlertCursor == null) {
			} else if(lReadCount <= 0 && calendarAlertCursor.getCount() <= 0) {
			} else {
				long lReadId = -1;
				// Progress runs on a 0 to 1000 scale. Each backup type gets 1000 / mBackupTotal,
				// and mBackupCurrent is 1-based, so mBackupTotal must be at least 1.
				float fTotal = (float)(1000F / mBackupTotal);
				float fRate = (float)((mBackupCurrent - 1) * 1000F / mBackupTotal);
				
				BackupDataStream.writeString(mOutputStream, key);
				// History positions are 11 alerts, 12 extended properties, 13 bookmarks, 14
				// searches and 15 alarms. backupAlarm and backupSmartAlarm share slot 15.
				mHistoryPos[11] = BackupHistoryData
						.backupKey(mbFirstBackup, mHistoryStream, key);
				
				if(calendarAlertCursor != null && calendarAlertCursor.getCount() > 0) {
					// srcPos marks the record count, first written as the cursor count. It is
					// patched with mTotalSize only when both sides run out, because old records
					// kept with type 2 make the real count differ. Example: 3 cursor rows plus 1
					// old record absent from the cursor gives mTotalSize 4.
					long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);				
					BackupDataStream.writeLong(mOutputStream, calendarAlertCursor.getCount());
					
					calendarAlertCursor.moveToFirst();
					
					// Merge of two id-ordered sequences: the previous backup records read from
					// mInputStream and the current cursor rows. Both must be in ascending id
					// order, or rows are wrongly classed as added or gone. While bRead is false,
					// the pending old record is compared again with the next cursor row.
					while(!mStoped) {
						if(bRead) {
							lReadId = BackupDataStream.readLong(mInputStream);
							
							if(lReadId != -1) {
								backupType = -1;
								
								// Version 1 streams have no backup type after the id. From version
								// 2 on, an int follows every id except the -1 terminator.
								if(mReadVersion > 1) {
									// 获取备份方式
									backupType = (int)BackupDataStream.readInt(mInputStream);
								} 
								
								mCalendarAlerts = BackupCalendarAlerts.parse(mInputStream, lReadId);
							} else {
								mCalendarAlerts = null;
							}
						}
						
						if(mCalendarAlerts == null && calendarAlertCursor.isAfterLast()) {
							BackupDataStream.updateLong(mOutputStream, 
									srcPos, calendarAlertCursor.getCount(), mTotalSize);
							
							break;
						}
						
						// 获取当前的ID
						long lCalendarId = -1;
						if(!calendarAlertCursor.isAfterLast()) {
							lCalendarId = calendarAlertCursor.getLong(0);
						}
						
						if(mCalendarAlerts == null) {
							// 需要备份当前游标最新数据
							BackupCalendarAlerts.backupCursor(mOutputStream, calendarAlertCursor);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									mHistoryStream, calendarAlertCursor, mWriteDate);
							
							// 当前ID更新完成
							calendarAlertCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else if(lCalendarId == -1) {
							// 当游标数据已经到最后时
							mCalendarAlerts.backupType = 2;
							
							BackupCalendarAlerts.backupStructAlerts(true, 
									mOutputStream, mCalendarAlerts);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarAlerts, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarAlerts.id < lCalendarId) {
							mCalendarAlerts.backupType = 2;
							
							BackupCalendarAlerts.backupStructAlerts(true, 
									mOutputStream, mCalendarAlerts);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarAlerts, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarAlerts.id > lCalendarId) {
							BackupCalendarAlerts.backupCursor(mOutputStream, calendarAlertCursor);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									mHistoryStream, calendarAlertCursor, mWriteDate);
							
							// 当前ID更新完成						
							calendarAlertCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else {
							// The same id on both sides merges the row with the old record, keeps
							// the backup type read from the stream, and advances both sides.
							mCalendarAlerts.backupType = backupType;
							
							BackupCalendarAlerts.backupSmartAlerts(mOutputStream, 
									calendarAlertCursor, mCalendarAlerts);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									mHistoryStream, calendarAlertCursor, mCalendarAlerts, mWriteDate);
							
							mReadIndex++;
							
							calendarAlertCursor.moveToNext();
							
							// 需要读取新的备份数据
							bRead = true;
						}
						
						// 只有一种备份类型时, 直接按总进度计算
						if (mBackupTotal == 1) {
							// No progress is sent once the cursor is exhausted, because
							// lCalendarId stays -1.
							if(lCalendarId > 0) {
								// Calendar alerts fill the fifth sixth of the calendar share.
								// Example with one type: row 50 of 100 gives 1000/6*4 +
								// 50*(1000/6)/100 = 750.
								sendBroadcast(null, (float)(1000.0F / 6 * 4 
										+ (float)calendarAlertCursor.getPosition() * (1000.0F / 6) / 
										calendarAlertCursor.getCount()));
							}
						} else {
							// 发送当前的进度
							if(lCalendarId > 0) {
								// Example with mBackupTotal 4 and mBackupCurrent 2: fTotal and
								// fRate are both 250, so alerts report from about 416 to 458.
								sendBroadcast(null, (int)(fTotal / 6 * 4 + fRate 
										+ (float)calendarAlertCursor.getPosition() / 
										calendarAlertCursor.getCount() * (fTotal / 6)));
							}
						}
						
						// 线程睡眠
						SleepTime(8);
						
						// 当前备份的总数
						mTotalSize++;
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				} else {
					// 备份数据的备份总数
					BackupDataStream.writeLong(mOutputStream, lReadCount);
					
					// The current data is empty but the old backup has records for this key, so
					// they are copied over unchanged and reported as a smart restore.
					String buffer = mContext.getString(R.string.backup_smart_start) 
							+ mContext.getString(R.string.backup_smart_calendar_alert);
					sendSmartBroadcast(buffer);
					
					// mbCalendar makes the calendar count toward mWriteTotal only once, even when
					// both the alert and extended-property sections are copied from the old
					// backup. It counts only when the calendar setting is off.
					if(!mbCalendar) {
						mbCalendar = true;
						
						if(!BackupSettingConfig.getCalendar()) {
							mWriteTotal++;
						}
					}
					
					while(!mStoped) {
						backupType = -1;
						
						lReadId = BackupDataStream.readLong(mInputStream);
						// The -1 terminator carries no backup type, so the int is read only for a
						// positive id. The copy loop ends when parse yields null.
						if(mReadVersion > 1 && lReadId > 0) {
							// 获取备份方式
							backupType = (int)BackupDataStream.readInt(mInputStream);
						}
						
						mCalendarAlerts = BackupCalendarAlerts.parse(mInputStream, lReadId);
						if(mCalendarAlerts == null) {
							break;
						}
						
						mCalendarAlerts.backupType = backupType;
						
						BackupCalendarAlerts.backupStructAlerts(true, mOutputStream, mCalendarAlerts);
						SleepTime(8);
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				}
				
				// 读取下一个关键字
				mReadKey = getReadKey();
			}
		} else {
			// With no matching section in the old backup at this position, the data is handed to
			// backupCalendarCalendars.
			backupCalendarCalendars(key, calendarAlertCursor);
		}
	}
	
	/**
	 * 备份日历备注信息数据
	 */
	private void backupCalendarSmartExtends(String key, 
			Cursor calendarExtendedPropertiesCursor) {
		if(mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarSmartExtends(), key: " + key 
				+ ", mReadKey: " + mReadKey
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if(key.equals(mReadKey)) {
			boolean bRead = true;
			
			// 读取信息计数
			int mReadIndex = 0;
			
			// 当前备份的总数
			int mTotalSize = 0;
			int backupType = -1;
			StructCalendarExtendedProperties mCalendarExtended = null;
			
			long lReadCount = BackupDataStream.readLong(mInputStream);
			if(lReadCount <= 0 && calendarExtendedPropertiesCursor == null) {
			} else if(lReadCount <= 0 && calendarExtendedPropertiesCursor.getCount() <= 0) {
			} else {
				long lReadId = -1;
				float total = 1000.0F / mBackupTotal;
				float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
				
				BackupDataStream.writeString(mOutputStream, key);
				mHistoryPos[12] = BackupHistoryData
						.backupKey(mbFirstBackup, mHistoryStream, key);
				
				if(calendarExtendedPropertiesCursor != null 
						&& calendarExtendedPropertiesCursor.getCount() > 0) {
					long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);				
					BackupDataStream.writeLong(mOutputStream, calendarExtendedPropertiesCursor.getCount());
					calendarExtendedPropertiesCursor.moveToFirst();
					
					while(!mStoped) {
						if(bRead) {
							lReadId = BackupDataStream.readLong(mInputStream);
							
							if(lReadId != -1) {
								backupType = -1;
								
								if(mReadVersion > 1) {
									// 获取备份方式
									backupType = (int)BackupDataStream.readInt(mInputStream);
								}
								
								mCalendarExtended = BackupCalendarExtendedProperties
										.parse(mInputStream, lReadId);
							} else {
								mCalendarExtended = null;
							}
						}
						
						if(mCalendarExtended == null 
								&& calendarExtendedPropertiesCursor.isAfterLast()) {
							BackupDataStream.updateLong(mOutputStream, 
									srcPos, calendarExtendedPropertiesCursor.getCount(), mTotalSize);
							break;
						}
						
						// 获取当前的ID
						long lCalendarId = -1;
						String detilString = null;
						if(!calendarExtendedPropertiesCursor.isAfterLast()) {
							lCalendarId = calendarExtendedPropertiesCursor.getLong(0);
							detilString = calendarExtendedPropertiesCursor.getString(2);
						}
						
						if(mCalendarExtended == null) {
							// 需要备份当前游标最新数据
							BackupCalendarExtendedProperties.backupCursor(
									mOutputStream, calendarExtendedPropertiesCursor);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									mHistoryStream, calendarExtendedPropertiesCursor, mWriteDate);
							
							// 当前ID更新完成
							calendarExtendedPropertiesCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else if(lCalendarId == -1) {
							// 当游标数据已经到最后时
							mCalendarExtended.backupType = 2;
							
							BackupCalendarExtendedProperties.backupStructExtendedProperties(
									true, mOutputStream, mCalendarExtended);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarExtended, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarExtended.id < lCalendarId) {
							mCalendarExtended.backupType = 2;
							
							BackupCalendarExtendedProperties.backupStructExtendedProperties(
									true, mOutputStream, mCalendarExtended);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarExtended, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarExtended.id > lCalendarId) {
							BackupCalendarExtendedProperties.backupCursor(
									mOutputStream, calendarExtendedPropertiesCursor);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									mHistoryStream, calendarExtendedPropertiesCursor, mWriteDate);
							
							// 当前ID更新完成						
							calendarExtendedPropertiesCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else {
							mCalendarExtended.backupType = backupType;
							
							BackupCalendarExtendedProperties.backupSmartExtendedProperties(
									mOutputStream, calendarExtendedPropertiesCursor, mCalendarExtended);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									mHistoryStream, calendarExtendedPropertiesCursor, mCalendarExtended, mWriteDate);
							
							mReadIndex++;
							
							calendarExtendedPropertiesCursor.moveToNext();
							
							// 需要读取新的备份数据
							bRead = true;
						}
						
						// 只有一种备份类型时, 直接按总进度计算
						if (mBackupTotal == 1) {
							if(lCalendarId > 0) {								
								// Extended properties fill the last sixth of the share, from
								// 1000/6*5 up to 1000.
								sendBroadcast(detilString, (float)(1000.0F / 6 * 5 
										+ (float)calendarExtendedPropertiesCursor.getPosition() * (1000.0F / 6) / 
										calendarExtendedPropertiesCursor.getCount()));
							}
						} else {
							// 发送当前的进度
							if(lCalendarId > 0) {								
								sendBroadcast(detilString, (int)(total / 6 * 5 + currentpos 
										+ (float)calendarExtendedPropertiesCursor.getPosition() / 
										calendarExtendedPropertiesCursor.getCount() * (total / 6)));
							}
						}
						SleepTime(8);
						
						// 当前备份的总数
						mTotalSize++;
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				} else {
					// 备份数据的备份总数
					BackupDataStream.writeLong(mOutputStream, lReadCount);
					
					String buffer = mContext.getString(R.string.backup_smart_start) 
							+ mContext.getString(R.string.backup_smart_calendar_extend);
					sendSmartBroadcast(buffer);
					
					if(!mbCalendar) {
						mbCalendar = true;
						
						if(!BackupSettingConfig.getCalendar()) {
							mWriteTotal++;
						}
					}
					
					while(!mStoped) {
						backupType = -1;
						
						lReadId = BackupDataStream.readLong(mInputStream);
						if(mReadVersion > 1 && lReadId > 0) {
							// 获取备份方式
							backupType = (int)BackupDataStream.readInt(mInputStream);
						}
						
						mCalendarExtended = BackupCalendarExtendedProperties
								.parse(mInputStream, lReadId);
						if(mCalendarExtended == null) {
							break;
						}
						
						mCalendarExtended.backupType = backupType;
						
						BackupCalendarExtendedProperties.backupStructExtendedProperties(
								true, mOutputStream, mCalendarExtended);
						sendSmartBroadcast(mCalendarExtended.name);
						SleepTime(8);
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				}
				
				// 读取下一个关键字
				mReadKey = getReadKey();
			}
		} else {
			backupCalendarCalendars(key, calendarExtendedPropertiesCursor);
		}
	}
	
	/**
	 * 备份闹钟信息
	 * @param key
	 * @param alarmCursor
	 */
	private void backupAlarm(String key, Cursor alarmCursor) {
		// Unlike the smart version, a null or empty cursor writes nothing here, not even the key.
		if(mOutputStream == null || TextUtils.isEmpty(key) || alarmCursor == null
				|| alarmCursor.getCount() <= 0) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupAlarm(), count() = " + alarmCursor.getCount() 
				+ ", key: " + key
				+ ", mReadKey: " + mReadKey
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		float totalLine = (float)alarmCursor.getCount();
		float total = 1000.0F / mBackupTotal;
		float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
		
		// 备份闹钟关键字
		BackupDataStream.writeString(mOutputStream, key);
		Log.v("BackupSmartThread", "backupAlarm(), position: " + BackupDataStream
				.getCurrentPosition(mOutputStream));
		mHistoryPos[15] = BackupHistoryData
				.backupKey(mbFirstBackup, mHistoryStream, key);
		
		// 备份闹钟总数
		BackupDataStream.writeLong(mOutputStream, alarmCursor.getCount());
		alarmCursor.moveToFirst();
		
		do {
			// A stop still closes the section with the -1 terminator and the history end index.
			// The count written above is not corrected.
			if(mStoped) {
				// 备份结束符
				BackupDataStream.writeLong(mOutputStream, -1);
				
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			// 备份闹钟数据
			BackupAlarm.backupCursor(mOutputStream, alarmCursor);
			
			String alarmString = alarmCursor.getString(8);
			if (mBackupTotal == 1) {
				// Position is 0-based, so progress peaks at (count-1)*1000/count, for example 990
				// for 100 alarms, and never reaches 1000 here.
				sendBroadcast(alarmString, alarmCursor.getPosition() * 1000.0F / totalLine);
			} else {
				sendBroadcast(alarmString, (int)(alarmCursor.getPosition() / totalLine * total 
						+ currentpos));
			}
			
			// 线程睡眠
			SleepTime(8);
		} while(alarmCursor.moveToNext());
		
		if(!mStoped) {
			// 备份结束符
			BackupDataStream.writeLong(mOutputStream, -1);
			
			BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		}
	}
	
	/**
	 * 对闹钟数据进行智能备份 
	 * @param key
	 * @param alarmCursor
	 */
	private void backupSmartAlarm(String key, Cursor alarmCursor) {
		if(mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupSmartAlarm(), key: " + key 
				+ ", mReadKey: " + mReadKey 
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if(key.equals(mReadKey)) {
			boolean bRead = true;
			
			// 读取信息计数
			int mReadIndex = 0;
			
			// 当前备份的总数
			int mTotalSize = 0;
			int backupType = -1;
			StructAlarm mAlarm = null;
			
			long lReadCount = BackupDataStream.readLong(mInputStream);
			if(lReadCount <= 0 && alarmCursor == null) {
			} else if(lReadCount <= 0 && alarmCursor.getCount() <= 0) {
			} else {
				long lAlarmId = -1;
				float total = 1000.0F / mBackupTotal;
				float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
				
				BackupDataStream.writeString(mOutputStream, key);
				mHistoryPos[15] = BackupHistoryData
						.backupKey(mbFirstBackup, mHistoryStream, key);
				
				if(alarmCursor != null && alarmCursor.getCount() > 0) {
					long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);				
					BackupDataStream.writeLong(mOutputStream, alarmCursor.getCount());
					
					alarmCursor.moveToFirst();
					
					while(!mStoped) {
						if(bRead) {
							lAlarmId = BackupDataStream.readLong(mInputStream);
							
							if(lAlarmId != -1) {
								backupType = -1;
								
								if(mReadVersion > 1) {
									// 获取备份方式
									backupType = (int)BackupDataStream.readInt(mInputStream);
								}
								
								mAlarm = BackupAlarm.parse(mInputStream, lAlarmId);
							} else {
								mAlarm = null;
							}
						}
						
						if(mAlarm == null && alarmCursor.isAfterLast()) {
							BackupDataStream.updateLong(mOutputStream, 
									srcPos, alarmCursor.getCount(), mTotalSize);
							break;
						}
						
						// 获取当前的ID
						long lCalendarId = -1;
						String alarmAlert = null;
						if(!alarmCursor.isAfterLast()) {
							lCalendarId = alarmCursor.getLong(0);
							alarmAlert = alarmCursor.getString(8);
						}
						
						if(mAlarm == null) {
							// 需要备份当前游标最新数据
							BackupAlarm.backupCursor(mOutputStream, 
									alarmCursor);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, 
									mHistoryStream, alarmCursor, mWriteDate);
							
							// 当前ID更新完成
							alarmCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else if(lCalendarId == -1) {
							// 当游标数据已经到最后时
							mAlarm.backupType = 2;
							
							BackupAlarm.backupStructAlarm(true, 
									mOutputStream, mAlarm);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, backupType, 
									mHistoryStream, mAlarm, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mAlarm.id < lCalendarId) {
							mAlarm.backupType = 2;
							
							BackupAlarm.backupStructAlarm(true, 
									mOutputStream, mAlarm);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, backupType, 
									mHistoryStream, mAlarm, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mAlarm.id > lCalendarId) {
							BackupAlarm.backupCursor(mOutputStream, 
									alarmCursor);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, 
									mHistoryStream, alarmCursor, mWriteDate);
							
							// 当前ID更新完成						
							alarmCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else {
							mAlarm.backupType = backupType;
							
							BackupAlarm.backupSmartAlarm(mOutputStream, 
									alarmCursor, mAlarm);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, 
									mHistoryStream, alarmCursor, mAlarm, mWriteDate);
							
							mReadIndex++;
							
							alarmCursor.moveToNext();
							
							// 需要读取新的备份数据
							bRead = true;
						}
						
						// 只有一种备份类型时, 直接按总进度计算
						if (mBackupTotal == 1) {
							if(lCalendarId > 0) {
								sendBroadcast(alarmAlert, 
										(float)alarmCursor.getPosition() * 1000.0F / alarmCursor.getCount());
							}
						} else {
							// 发送当前的进度
							if(lCalendarId > 0) {
								sendBroadcast(alarmAlert, (int)((float)alarmCursor.getPosition() 
										/ alarmCursor.getCount() * total + currentpos));
							}
						}
						SleepTime(8);
						
						// 当前备份的总数
						mTotalSize++;
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				} else {
					// 备份数据的备份总数
					BackupDataStream.writeLong(mOutputStream, lReadCount);
					
					String buffer = mContext.getString(R.string.backup_smart_start) 
							+ mContext.getString(R.string.backup_alarm);
					sendSmartBroadcast(buffer);
					
					if(!BackupSettingConfig.getAlarm()) {
						mWriteTotal++;
					}
					
					while(!mStoped) {
						backupType = -1;
						
						// lReadCount is reused here to hold each record id.
						lReadCount = BackupDataStream.readLong(mInputStream);
						if(mReadVersion > 1 && lReadCount > 0) {
							// 获取备份方式
							backupType = (int)BackupDataStream.readInt(mInputStream);
						}
						
						mAlarm = BackupAlarm.parse(mInputStream, lReadCount);
						if(mAlarm == null) {
							break;
						}
						
						mAlarm.backupType = backupType;
						
						BackupAlarm.backupStructAlarm(true, mOutputStream, mAlarm);
						sendSmartBroadcast(mAlarm.alert);
						SleepTime(8);
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				}
				
				// 读取下一个关键字
				mReadKey = getReadKey();
			}
		} else {
			// With no matching section in the old backup here, the alarms are written in full.
			backupAlarm(key, alarmCursor);
		}
	}
	
	/**
	 * 备份浏览器数据
	 * @param key
	 * @param browserCursor
	 */
	private void backupBrowser(String key, Cursor browserCursor) {
		if(mOutputStream == null || TextUtils.isEmpty(key) || browserCursor == null 
				|| browserCursor.getCount() <= 0) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupBrowser(), count() = " + browserCursor.getCount() 
				+ ", key: " + key
				+ ", mReadKey: " + mReadKey
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		float total = (float)browserCursor.getCount();
		float total_2 = 1000.0F / mBackupTotal;
		float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
		
		// 备份浏览器关键字
		BackupDataStream.writeString(mOutputStream, key);
		// Only the two known browser keys get a history key, and only they get a history end
		// index.
		if(".browser_bookmark".equals(key)) {
			mHistoryPos[13] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if(".browser_search".equals(key)) {
			mHistoryPos[14] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, key);
		}

		// 备份浏览器总数
		BackupDataStream.writeLong(mOutputStream, browserCursor.getCount());
		browserCursor.moveToFirst();
		
		do {
			if(mStoped) {
				// 备份结束符
				BackupDataStream.writeLong(mOutputStream, -1);
				
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			if(".browser_bookmark".equals(key)) {
				// Bookmark rows are written with BackupBrowser below API 14 and with
				// BackupBrowser14 from 14 on.
				if(apiLevel < 14) {
					BackupBrowser.backupBookCursor(mOutputStream, browserCursor);					
				} else {
					BackupBrowser14.backupBookCursor(mOutputStream, browserCursor);
				}
				
				int titleIdx = browserCursor.getColumnIndex("title");
				String title = browserCursor.getString(titleIdx);
				
				if (mBackupTotal == 1) {
					// Bookmarks fill the first half of this type's share and searches the second.
					// Example: mBackupTotal 4 and mBackupCurrent 3 give 500 to 625 for bookmarks
					// and 625 to 750 for searches.
					sendBroadcast(title, (float)(total_2 / 2 
							* (float)browserCursor.getPosition() / total));
				} else {
					sendBroadcast(title, (int)(currentpos 
							+ (total_2 / 2 * ((float)browserCursor.getPosition() / total))));
				}
			} else if(".browser_search".equals(key)) {
				BackupBrowser.backupSearchCursor(mOutputStream, browserCursor);
				
				String searchs = browserCursor.getString(1);
				if (mBackupTotal == 1) {
					sendBroadcast(searchs, 1000.0F / 2 
							+ (float)(total_2 / 2 * (float)browserCursor.getPosition() / total));
				} else {
					sendBroadcast(searchs, (int)(currentpos + total_2 / 2 
							+ (total_2 / 2 * ((float)browserCursor.getPosition() / total))));
				}
			} else {
				// Any other key closes the section with the terminator right after the count and
				// writes no history end index.
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			
			// 线程睡眠
			SleepTime(8);
		} while(browserCursor.moveToNext());
		
		if(!mStoped) {
			// 备份结束符
			BackupDataStream.writeLong(mOutputStream, -1);
			
			if(".browser_bookmark".equals(key) 
					|| ".browser_search".equals(key)) {
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);					
			}
		}
	}
}
