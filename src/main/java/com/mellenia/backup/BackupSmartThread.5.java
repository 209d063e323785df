package com.mellenia.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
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
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructCalendarCalendars;
import com.mellenia.backup.parse.StructSmsOutbox;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;

/**
 * Thread that writes a backup file, and for a smart backup merges the records of an earlier backup
 * read from mInputStream with the current database, writing a parallel index to mHistoryStream.
 * Progress is reported on a 0 to 1000 scale.
 */
public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {
	private static final int apiLevel = Build.VERSION.SDK_INT;
	
	private Context mContext = null;
	/**
	 * Starts true. Every write loop checks it, so nothing is written until it is cleared.
	 */
	private boolean mStoped = true;
	private RandomAccessFile mInputStream = null;
	private RandomAccessFile mOutputStream = null;
	private RandomAccessFile mHistoryStream = null;
	private String mReadKey = null;
	private int mReadVersion = 1;
	
	// 当前备份数的索引
	private int mBackupCurrent = 0;
	
	private int mBackupTotal = 0;
	
	private int mWriteTotal = 0;
	/**
	 * Taken once, so every history entry written in one run shares the same timestamp.
	 */
	private long mWriteDate = System.currentTimeMillis();
	
	// 是否写入过SMS
	private boolean mbSms = false;
	// 是否写入过日历
	private boolean mbCalendar = false;
	// 是否是第一次备份
	private boolean mbFirstBackup = false;
	
	// 用于记录历史数据每个key所对应的位置
	private long[] mHistoryPos = new long[17];
	
	//---------------------------------------------------------------------------
	// 备份日历
	//---------------------------------------------------------------------------
	private void backupCalendarCalendars(String key, Cursor curCalendar) {
		// An empty or missing cursor writes nothing for this key, not even the key string.
		if (mOutputStream == null || TextUtils.isEmpty(key) || curCalendar == null || curCalendar.getCount() <= 0) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarCalendars(), count() = " + curCalendar.getCount() + ", key: " + key + ", "
				+ "mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));

		String name = null;
		// Each part gets 1000 / mBackupTotal, and the six calendar sub-parts get a sixth of that
		// each. For example, with mBackupTotal = 3 and mBackupCurrent = 2, value = 333.3 and
		// currentpos = 333.3, so attendees run from 388.9 to 444.4.
		float fCurrentTotal = (float)curCalendar.getCount();
		// 其他每部分所占百分比
		float value = 1000.0F / (float) mBackupTotal;
		// 之前备份的百分比
		float currentpos = 1000.0F * (float) (mBackupCurrent - 1) / (float) mBackupTotal;
		
		BackupDataStream.writeString(mOutputStream, key);
		
		// 记录每个Key的开始位置
		if (".cal_calendars".equals(key)) {
			mHistoryPos[7] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_attendees".equals(key)) {
			mHistoryPos[8] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_event".equals(key)) {
			mHistoryPos[9] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_remindars".equals(key)) {
			mHistoryPos[10] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (URI_CALENDAR_ALERTS.equals(key)) {
			mHistoryPos[11] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_extendedproperties".equals(key)) {
			mHistoryPos[12] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		}

		// Layout of a section: key string, record count, the records, then a -1 terminator.
		BackupDataStream.writeLong(mOutputStream, curCalendar.getCount());

		curCalendar.moveToFirst();
		do {
			// When stopped, the section is still closed with -1 and an end index, so the file
			// stays parseable up to this point.
			if (mStoped) {
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			// 备份日历
			if (".cal_calendars".equals(key)) {
				if (apiLevel < 11) {
					BackupCalendar.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(curCalendar.getColumnIndex("name"));
				} else if (apiLevel >= 11 && apiLevel < 14) {
					BackupCalendar11.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(curCalendar.getColumnIndex("name"));
				} else {
					BackupCalendar14.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(curCalendar.getColumnIndex("calendar_displayName"));
				}
				if (mBackupTotal == 1) {
					// 166.66667 is 1000 / 6. With a single part, each calendar sub-part fills a
					// fixed sixth of the scale.
					sendBroadcast(name, curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					// 每部分占总共百分比，之前备份的百分比加上当前备份进度百分比
					int p = (int) ((float) curCalendar.getPosition() / fCurrentTotal * (value / 6) + currentpos);
					sendBroadcast(name, p);
				}
			} else if (".cal_attendees".equals(key)) {
				BackupCalendarAttendees.backupCursor(mOutputStream, curCalendar);
				name = curCalendar.getString(2);
				if (mBackupTotal == 1) {
					sendBroadcast(name, 166.66667F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(name, p);
				}
			} else if (".cal_event_entities".equals(key)) {
				BackupCalendarEventEntities.backupCursor(mOutputStream, curCalendar);
			} else if (".cal_event".equals(key)) {
				if (apiLevel < 14) {
					BackupCalendarEvents.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(9);
				} else {
					BackupCalendarEvents14.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(2);
				}
				if (mBackupTotal == 1) {
					sendBroadcast(name, 333.33334F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 2 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(name, p);
				}
			} else if (".cal_remindars".equals(key)) {
				BackupCalendarReminders.backupCursor(mOutputStream, curCalendar);
				if (mBackupTotal == 1) {
					sendBroadcast(null, 500.0F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 3 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(null, p);
				}
			} else if (".cal_alerts".equals(key)) {
				BackupCalendarAlerts.backupCursor(mOutputStream, curCalendar);
				if (mBackupTotal == 1) {
					sendBroadcast(null, 666.6667F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 4 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(null, p);
				}
			} else if (".cal_by_instance".equals(key)) {
				BackupCalendarByInstances.backupCursor(mOutputStream, curCalendar);
			} else if (".cal_extendedproperties".equals(key)) {
				BackupCalendarExtendedProperties.backupCursor(mOutputStream, curCalendar);
				name = curCalendar.getString(2);
				if (mBackupTotal == 1) {
					sendBroadcast(name, 833.3334F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 5 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(name, p);
				}
			} else {
				// An unrecognised key gets only the terminator, so a reader sees the section end
				// at once.
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			
			SleepTime(8);
		} while (curCalendar.moveToNext());

		// 未被停止时写入结束标记
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
			
			// 记录这部分的结尾
			BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		}
	}

	/**
	 * Smart backup of calendars. If the input is positioned at this key, the stored records are
	 * merged with the cursor; otherwise this falls back to a plain backup.
	 */
	private void backupCalendarSmartCalendar(String key, Cursor curCalendar) {
		if (mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarSmartCalendar(), key: " + key + ", mReadKey: " + mReadKey + ", "
				+ "position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if (key.equals(mReadKey)) {
			long newId = -1;
			long lRecordLength = -1;
			long srcPos = -1;
			int nReadCount = 0;
			int nWriteCount = 0;
			boolean bReadRecord = true;
			int nBackupType = -1;
			StructCalendarCalendars calendarSrc = null;
			
			lRecordLength = BackupDataStream.readLong(mInputStream);
			// The null check comes first so that getCount() is never called on a null cursor.
			if (lRecordLength <= 0 && curCalendar == null) {
				return;
			} else if (lRecordLength <= 0 && curCalendar.getCount() <= 0) {
				return;
			}
			
			// 其他每部分所占百分比
			float value = 1000.0F / (float) mBackupTotal;
			// 之前备份的百分比
			float currentpos = 1000.0F * (float) (mBackupCurrent - 1) / (float) mBackupTotal;
			
			BackupDataStream.writeString(mOutputStream, key);
			
			// 记录每个Key的开始位置
			mHistoryPos[7] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);

			if (curCalendar != null && curCalendar.getCount() > 0) {
				// 记录写入记录数的位置
				srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, curCalendar.getCount());
				curCalendar.moveToFirst();
			} else {
				BackupDataStream.writeLong(mOutputStream, lRecordLength);
			}
			
			if (curCalendar == null || curCalendar.getCount() <= 0) {
				// 智能备份备份部分数据
				String bef = mContext.getString(R.string.backup_smart_start);
				String after = mContext.getString(R.string.backup_smart_calendar);
				sendSmartBroadcast(bef + after);

				// The section is written even when calendars were not selected, so it is counted
				// once per run in mWriteTotal.
				if (mbCalendar == false) {
					mbCalendar = true;
					// 等于false表示未要求备份日历
					if (BackupSettingConfig.getCalendar() == false) {
						mWriteTotal++;
					}
				}

				while (!mStoped) {
					nBackupType = -1;
					
					long id = BackupDataStream.readLong(mInputStream);
					// Inputs newer than version 1 store a backup-type int after every positive id.
					// Version 1 files have no such field.
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					calendarSrc = BackupCalendar.parse(mInputStream, id);
					// 文件末尾置为空
					if (calendarSrc == null) {
						break;
					}
					
					calendarSrc.backupType = nBackupType;
					if (apiLevel < 11) {
						BackupCalendar.backupStructCalendar(true, mOutputStream, calendarSrc);
					} else {
						BackupCalendar11.backupStructCalendar(true, mOutputStream, calendarSrc);
					}
					
					sendSmartBroadcast(calendarSrc.name);
					
					SleepTime(8);
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			} else {
				// 按顺序合并备份文件中的记录与当前数据库记录
				while (!mStoped) {
					long id = -1;
					String name = null;
					
					// When the previous pass took the cursor row, the stored record is still
					// pending and is not read again.
					if (bReadRecord) {
						newId = BackupDataStream.readLong(mInputStream);
						if (newId != -1) {
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream.readInt(mInputStream);
							}
							calendarSrc = BackupCalendar.parse(mInputStream, newId);
						} else {
							calendarSrc = null;
						}
					}
	
					if (calendarSrc == null && curCalendar.isAfterLast()) {
						// Both sources are used up. The count at srcPos is rewritten because the
						// merge can emit more records than the cursor holds.
						BackupDataStream.updateLong(mOutputStream, srcPos, curCalendar.getCount(), nWriteCount);
						break;
					}

					if (curCalendar.isAfterLast() == false) {
						if (apiLevel < 11) {
							id = curCalendar.getLong(curCalendar.getColumnIndex("_id"));
							name = curCalendar.getString(curCalendar.getColumnIndex("name"));
						} else if (apiLevel >= 11 && apiLevel < 14) {
							id = curCalendar.getLong(curCalendar.getColumnIndex("_id"));
							name = curCalendar.getString(curCalendar.getColumnIndex("name"));
						} else {
							id = curCalendar.getLong(curCalendar.getColumnIndex("_id"));
							name = curCalendar.getString(curCalendar.getColumnIndex("calendar_displayName"));
						}
					}
					
					// The stored records are used up, so the remaining cursor rows are copied as
					// they are.
					if (calendarSrc == null) {
						if (apiLevel < 11) {
							BackupCalendar.backupCursor(mOutputStream, curCalendar);
						} else if (apiLevel >= 11 && apiLevel < 14) {
							BackupCalendar11.backupCursor(mOutputStream, curCalendar);
						} else {
							BackupCalendar14.backupCursor(mOutputStream, curCalendar);
						}
						bReadRecord = false;

						BackupHistoryData.backupCalendars(mbFirstBackup, mHistoryStream, curCalendar, mWriteDate);
						
						curCalendar.moveToNext();
					} else if (id == -1) {
						calendarSrc.backupType = 2;
						if (apiLevel < 11) {
							BackupCalendar.backupStructCalendar(true, mOutputStream, calendarSrc);
						} else {
							BackupCalendar11.backupStructCalendar(true, mOutputStream, calendarSrc);
						}
						bReadRecord = true;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, nBackupType, mHistoryStream, calendarSrc, mWriteDate);
					} else if (calendarSrc.id < id) {
						calendarSrc.backupType = 2;
						if (apiLevel < 11) {
							BackupCalendar.backupStructCalendar(true, mOutputStream, calendarSrc);
						} else {
							BackupCalendar11.backupStructCalendar(true, mOutputStream, calendarSrc);
						}
						bReadRecord = true;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, nBackupType, mHistoryStream, calendarSrc, mWriteDate);
					} else if (calendarSrc.id > id) {
						if (apiLevel < 11) {
							BackupCalendar.backupCursor(mOutputStream, curCalendar);
						} else if (apiLevel >= 11 && apiLevel < 14) {
							BackupCalendar11.backupCursor(mOutputStream, curCalendar);
						} else {
							BackupCalendar14.backupCursor(mOutputStream, curCalendar);
						}
						bReadRecord = false;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, mHistoryStream, curCalendar, mWriteDate);
						
						curCalendar.moveToNext();
					} else {
						calendarSrc.backupType = nBackupType;
						if (apiLevel < 11) {
							BackupCalendar.backupSmartCalendar(mOutputStream, curCalendar, calendarSrc);
						} else if (apiLevel >= 11 && apiLevel < 14) {
							BackupCalendar11.backupSmartCalendar(mOutputStream, curCalendar, calendarSrc);
						} else {
							BackupCalendar14.backupSmartCalendar(mOutputStream, curCalendar, calendarSrc);
						}
						bReadRecord = true;
						nReadCount++;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, mHistoryStream, curCalendar, calendarSrc, mWriteDate);
						
						curCalendar.moveToNext();
					}

					if (mBackupTotal == 1) {
						// id > 0 only when a cursor row was present in this pass, so progress
						// moves only with cursor position.
						if (id > 0) {
							sendBroadcast(name, curCalendar.getPosition() * 166.66667F / curCalendar.getCount());
						}
					} else {
						if (id > 0) {
							// 每部分占总共百分比，之前备份的百分比加上当前备份进度百分比
							int p = (int) ((float) curCalendar.getPosition() / (float) curCalendar.getCount() * (value / 6) + currentpos);
							sendBroadcast(name, p);
						}
					}

					SleepTime(8);
					
					nWriteCount++;
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
			
			// The input section for this key has been consumed, so move on to the next key in the
			// input.
			mReadKey = getReadKey();
		} else {
			backupCalendarCalendars(key, curCalendar);
		}
	}

	private void backupSmartSmsOutbox(String key, Cursor curOutbox) {
		if (mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupSmartSmsOutbox(), key: " + key + ", mReadKey: " + mReadKey + ", "
				+ "position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if (key.equals(mReadKey)) {
			long newId = -1;
			long lRecordLength = -1;
			long srcPos = -1;
			int nBackupType = -1;
			int nReadCount = 0;
			int nWriteCount = 0;
			boolean bReadRecord = true;
			StructSmsOutbox outboxSrc = null;
			
			lRecordLength = BackupDataStream.readLong(mInputStream);
			if (lRecordLength <= 0 && curOutbox == null) {
				return;
			} else if (lRecordLength <= 0 && curOutbox.getCount() <= 0) {
				return;
			}
			
			// 其他每部分所占百分比
			float value = 1000.0F / (float) mBackupTotal;
			// 之前备份的百分比
			float currentpos = 1000.0F * (float) (mBackupCurrent - 1) / (float) mBackupTotal;

			BackupDataStream.writeString(mOutputStream, key);

			// 记录每个Key的开始位置
			mHistoryPos[6] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);

			// 记录写入记录数的位置
			if (curOutbox != null && curOutbox.getCount() > 0) {
				srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, curOutbox.getCount());
				curOutbox.moveToFirst();
			} else {
				BackupDataStream.writeLong(mOutputStream, lRecordLength);
			}
			
			if (curOutbox == null || curOutbox.getCount() <= 0) {
				// 智能备份备份部分数据
				String bef = mContext.getString(R.string.backup_smart_start);
				String after = mContext.getString(R.string.backup_smart_sms_outbox);
				sendSmartBroadcast(bef + after);

				// The same once-per-run counting as for calendars, used when SMS was not selected.
				if (mbSms == false) {
					mbSms = true;
					// 等于false表示未要求备份SMS
					if (BackupSettingConfig.getSms() == false) {
						mWriteTotal++;
					}
				}
				while (!mStoped) {
					nBackupType = -1;
					
					long id = BackupDataStream.readLong(mInputStream);
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					
					outboxSrc = BackupSmsOutbox.parse(mInputStream, id);
					// 文件末尾置为空
					if (outboxSrc == null) {
						break;
					}
					
					outboxSrc.backupType = nBackupType;
					BackupSmsOutbox.backupStructOutbox(true, mOutputStream, outboxSrc);
					
					sendSmartBroadcast(outboxSrc.subject);
					
					SleepTime(8);
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			} else {
				// 按顺序合并备份文件中的记录与当前数据库记录
				while (!mStoped) {
					long id = -1;
					long outboxDate = -1;
					String name = null;
					
					// 上一条记录已处理完才从备份文件中读取下一条
					if (bReadRecord) {
						newId = BackupDataStream.readLong(mInputStream);
						if (newId != -1) {
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream.readInt(mInputStream);
							}
							outboxSrc = BackupSmsOutbox.parse(mInputStream, newId);
						} else {
							outboxSrc = null;
						}
					}
	
					if (outboxSrc == null && curOutbox.isAfterLast()) {
						BackupDataStream.updateLong(mOutputStream, srcPos, curOutbox.getCount(), nWriteCount);
						break;
					}
					
					if (curOutbox.isAfterLast() == false) {
						// Columns used: 0 is the id, 3 the date and 9 the text shown in progress.
						id = curOutbox.getLong(0);
						outboxDate = curOutbox.getLong(3);
						name = curOutbox.getString(9);
					}

					if (outboxSrc == null) {
						BackupSmsOutbox.backupCursor(mOutputStream, curOutbox);
						bReadRecord = false;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, mHistoryStream, curOutbox, mWriteDate);
						
						curOutbox.moveToNext();
					} else if (id == -1) {
						outboxSrc.backupType = 2;
						BackupSmsOutbox.backupStructOutbox(true, mOutputStream, outboxSrc);
						bReadRecord = true;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, nBackupType, mHistoryStream, outboxSrc, mWriteDate);
					} else if (outboxSrc.date < outboxDate) {
						outboxSrc.backupType = 2;
						BackupSmsOutbox.backupStructOutbox(true, mOutputStream, outboxSrc);
						bReadRecord = true;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, nBackupType, mHistoryStream, outboxSrc, mWriteDate);
					} else if (outboxSrc.date > outboxDate) {
						BackupSmsOutbox.backupCursor(mOutputStream, curOutbox);
						bReadRecord = false;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, mHistoryStream, curOutbox, mWriteDate);
						
						curOutbox.moveToNext();
					} else {
						outboxSrc.backupType = nBackupType;
						BackupSmsOutbox.backupSmartOutbox(mOutputStream, curOutbox, outboxSrc);
						bReadRecord = true;
						nReadCount++;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, mHistoryStream, curOutbox, outboxSrc, mWriteDate);
						
						curOutbox.moveToNext();
					}
					
					if (mBackupTotal == 1) {
						if (id > 0) {
							// The outbox is the last quarter of the SMS part, from 750 to 1000
							// when it is the only part.
							sendBroadcast(name, 750.0F + curOutbox.getPosition() * 250.0F / curOutbox.getCount());
						}
					} else {
						if (id > 0) {
							// 每部分占总共百分比，之前备份的百分比加上当前备份进度百分比
							int p = (int) (value / 4 * 3 + currentpos + ((float) curOutbox.getPosition() / (float) curOutbox.getCount() * (value / 4)));
							sendBroadcast(name, p);
						}
					}
						
					SleepTime(8);
					
					nWriteCount++;
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
			
			mReadKey = getReadKey();
		} else {
			backupSms(key, curOutbox);
		}
	}
}
