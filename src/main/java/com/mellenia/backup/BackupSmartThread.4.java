package com.mellenia.backup;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructSmsFailed;
import com.mellenia.backup.parse.StructSmsInbox;
import com.mellenia.backup.parse.StructSmsSent;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.sms.BackupSms;
import com.mellenia.backup.sms.BackupSmsConversations;
import com.mellenia.backup.sms.BackupSmsDraft;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsQueued;
import com.mellenia.backup.sms.BackupSmsSent;
import com.mellenia.backup.sms.BackupSmsUndelivered;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;

/**
 * Backup thread that writes a new backup to mOutputStream. For an SMS section whose key is the
 * next key in the previous backup (mInputStream), it merges the old records with the current
 * database rows instead of copying the rows alone.
 */
public class BackupSmartThread extends Thread
		implements  BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {

	private Context mContext = null;

	/**
	 * Starts stopped. Every record loop checks this flag and ends its section early once it is
	 * set.
	 */
	private boolean mStoped = true;

	private RandomAccessFile mInputStream = null;
	private RandomAccessFile mOutputStream = null;
	private RandomAccessFile mHistoryStream = null;

	private String mReadKey = null;
	/**
	 * Above 1, each record in the previous backup carries an int version right after its id.
	 */
	private int mReadVersion = 1;
	private int mBackupCurrent = 0;
	private int mBackupTotal = 0;
	private int mWriteTotal = 0;
	/**
	 * Captured once, so every history entry written in this run gets the same timestamp.
	 */
	private long mWriteDate = System.currentTimeMillis();

	private boolean mbSms = false;
	private boolean mbFirstBackup = false;

	/**
	 * Holds the history positions returned by backupKey, one slot per section.
	 */
	private long[] mHistoryPos = new long[17];
	
	/**
	 * Plain copy of one cursor into a section: key, row count, the rows, then -1. A null or empty
	 * cursor writes nothing at all.
	 */
	private void backupSms(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)
			&& cursor != null && cursor.getCount() > 0){
			Log.v("BackupSmartThread", "backupSms(), count() = " + cursor.getCount() +
						", key: " + key + ", mReadKey: " + mReadKey +
						", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			float fTotal = cursor.getCount();
			// Progress runs from 0 to 1000. Each of mBackupTotal parts gets fStep, and the four
			// SMS categories take a quarter of that each. Example: mBackupTotal 4 and
			// mBackupCurrent 2 give fStep 250 and fCur 250, so inbox row 5 of 10 reports (int)(250
			// + 0.5 * 62.5) = 281.
			float fStep = 1000f / mBackupTotal;
			float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
			BackupDataStream.writeString(mOutputStream, key);
	        if(".smsinbox".equals(key)){
	        	mHistoryPos[3] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
	        } else if(".smsfailed".equals(key)) {
	        	mHistoryPos[4] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			} else if(".smssend".equals(key)) {
				mHistoryPos[5] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			} else if(".smsoutbox".equals(key)) {
				mHistoryPos[6] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			}
	        // This is the cursor total. A stop ends the section early, so the count can exceed the
	        // records actually written.
	        BackupDataStream.writeLong(mOutputStream, (long)fTotal);
	        cursor.moveToFirst();
	        do{
				// On stop the terminator and the history end are written here, which is why the
				// tail after the loop skips them when stopped.
				if(mStoped){
					BackupDataStream.writeLong(mOutputStream, -1);
	        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
					return;
				}
	        	if(".sms".equals(key)){
		        	BackupSms.backupCursor(mOutputStream, cursor);
				} else if(".smsinbox".equals(key)){
					BackupSmsInbox.backupCursor(mOutputStream, cursor);
					// Column 9 is the text sent with the progress broadcast.
					String strMsg = cursor.getString(9);
					// With a single part the categories split 0 to 1000 directly: inbox 0-250,
					// failed 250-500, sent 500-750, outbox 750-1000.
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, cursor.getPosition() * 250f / fTotal);
					else
			        	sendBroadcast(strMsg, (int)(fCur + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsfailed".equals(key)){
					BackupSmsFailed.backupCursor(mOutputStream, cursor);
					String strMsg = cursor.getString(9);
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, 250f + cursor.getPosition() * 250f / fTotal);
					else
						sendBroadcast(strMsg, (int)(fCur + (fStep/4) + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsqueued".equals(key)){
					BackupSmsQueued.backupCursor(mOutputStream, cursor);
				} else if(".smssend".equals(key)){
					BackupSmsSent.backupCursor(mOutputStream, cursor);
					String strMsg = cursor.getString(9);
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, 500f + cursor.getPosition() * 250f / fTotal);
					else
						sendBroadcast(strMsg, (int)(fCur + (fStep/4)*2 + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsdraft".equals(key)){
					BackupSmsDraft.backupCursor(mOutputStream, cursor);
				} else if(".smsoutbox".equals(key)){
					BackupSmsOutbox.backupCursor(mOutputStream, cursor);
					String strMsg = cursor.getString(9);
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, 750f + cursor.getPosition() * 250f / fTotal);
					else
						sendBroadcast(strMsg, (int)(fCur + (fStep/4)*3 + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsundelivered".equals(key)){
					BackupSmsUndelivered.backupCursor(mOutputStream, cursor);
				} else if(".smsconersations".equals(key)){
					BackupSmsConversations.backupCursor(mOutputStream, cursor);
				} else {
					// For an unknown key the section is closed with -1 right after its count, and
					// no history end index is written.
					BackupDataStream.writeLong(mOutputStream, -1);
					return;
				}
				SleepTime(8);
			}while(cursor.moveToNext());
			if(!mStoped){
	        	BackupDataStream.writeLong(mOutputStream, -1);
        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
	        }
		}
	}
	/**
	 * Merges the inbox section of the previous backup with the current inbox rows when this key is
	 * the next one in the input file. Otherwise it falls back to backupSms.
	 */
	private void backupSmartSmsInbox(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)){
			Log.v("BackupSmartThread", "backupSmartSmsInbox(), key: " + key + ", mReadKey: " + mReadKey +
					", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if(key.equals(mReadKey)){
				StructSmsInbox object = null;
				long lLastPos = -1;
				// The count is consumed before any decision, so the input stays aligned even when
				// nothing is written.
				long lReadCount = BackupDataStream.readLong(mInputStream);
				int iReadVersion = -1;
				int iTotal = 0;
				int iChanged = 0;
				Log.v("BackupSmartThread", "backupSmartSmsInbox(), lReadCount: " + lReadCount);
				// When there are neither old records nor rows, no section is written, but the read
				// key still advances below.
				if(lReadCount > 0 || cursor != null && cursor.getCount() > 0){
					float fStep = 1000f / mBackupTotal;
					float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
					boolean bRead = true;
				    BackupDataStream.writeString(mOutputStream, key);
				    mHistoryPos[3] = BackupHistoryData
				            .backupKey(mbFirstBackup, mHistoryStream, key);
				    if(cursor != null && cursor.getCount() > 0){
				        //有备份记录数据
						lLastPos = BackupDataStream.getCurrentPosition(mOutputStream);
						BackupDataStream.writeLong(mOutputStream, cursor.getCount());

				        cursor.moveToFirst();
				        // Two-way merge by date. The record with the earlier date is written
				        // first, so the output stays ordered only when both the file and the
				        // cursor are in ascending date order. bRead false keeps the pending file
				        // record for the next comparison.
				        while(!mStoped){
							long lId = -1;
							long lDate = -1;
							String strMsg = null;
							if(bRead){
								long lReadId = BackupDataStream.readLong(mInputStream);
								if(lReadId != -1){
									iReadVersion = -1;
									// The version is read only for files written in format version
									// 2 or later.
									if(mReadVersion > 1)
										iReadVersion = BackupDataStream.readInt(mInputStream);
									object = BackupSmsInbox.parse(mInputStream, lReadId);
								} else
									object = null;
							}
							// updateLong gets the slot position, the count first written there and
							// iTotal. If the loop is stopped first, the slot keeps
							// cursor.getCount().
							if(object == null && cursor.isAfterLast()){
								//文件记录跟数据库记录都到结尾了
								BackupDataStream.updateLong(mOutputStream, lLastPos, cursor.getCount(), iTotal);
								break;
							} else if(cursor.isAfterLast() == false){
								lId = cursor.getLong(0);
								// Column 3 is the date compared against object.date.
								lDate = cursor.getLong(3);
								strMsg = cursor.getString(9);
							}
							if(object == null){
								//文件记录到结尾
								BackupSmsInbox.backupCursor(mOutputStream, cursor);
								BackupHistoryData.backupSmsInbox(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else if(lId == -1){
								//数据库记录到结尾
								object.backupType = 2;
								BackupSmsInbox.backupStructInbox(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date < lDate){
								//先有新记录后有老记录
								object.backupType = 2;
								BackupSmsInbox.backupStructInbox(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date > lDate){
								//先有老记录后有新记录
								BackupSmsInbox.backupCursor(mOutputStream, cursor);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else {
								//新老记录完全相同(以日期为筛选条件, 如果不相同无法同步)
								object.backupType = iReadVersion;
								BackupSmsInbox.backupSmartInbox(mOutputStream, cursor, object);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
								iChanged ++;
								cursor.moveToNext();
								bRead = true;
							}
				        	// lId stays -1 for records written from the file alone, so only
				        	// database rows move the progress. The position is read after
				        	// moveToNext, so it counts rows already written.
				        	if(mBackupTotal == 1){
				        		if(lId > 0)
					        		sendBroadcast(null, cursor.getPosition() * 1000f / cursor.getCount());
				        	} else{
				        		if(lId > 0)
					        		sendBroadcast(strMsg, (int)(fCur + cursor.getPosition() / (float)cursor.getCount() * fStep));
				        	}
				        	SleepTime(8);
				        	// Counts every record written from either side. This becomes the
				        	// patched count.
				        	iTotal ++;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    } else {
				        //没有备份记录数据
						BackupDataStream.writeLong(mOutputStream, lReadCount);
				        String strSmsInbox = mContext.getString(R.string.backup_smart_start) +
				        					 mContext.getString(R.string.backup_smart_sms_inbox);
				        sendSmartBroadcast(strSmsInbox);
				        // mbSms is shared by all three smart SMS sections. mWriteTotal rises at
				        // most once per run, and only when SMS backup is off in settings.
				        if(mbSms == false){
				            mbSms = true;
				            if(BackupSettingConfig.getSms() == false){
				            	mWriteTotal ++;
				            }
				        }
				        while(!mStoped){
							iReadVersion = -1;
							long lId = BackupDataStream.readLong(mInputStream);
					        // Unlike the merge loop, the version is read only for positive ids.
					        if(mReadVersion > 1 && lId > 0)
					        	iReadVersion = BackupDataStream.readInt(mInputStream);
							// A null from parse ends the copy, and the terminator is written after
							// the loop.
							object = BackupSmsInbox.parse(mInputStream, lId);
				            if(object != null){
				                object.backupType = iReadVersion;
								BackupSmsInbox.backupStructInbox(true, mOutputStream, object);
			            		sendSmartBroadcast(object.subject);
			            		SleepTime(8);
				            } else
				                break;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    }
					// Advance to the next section key of the input file for the following
					// category.
					mReadKey = getReadKey();
				}
		    } else
		        //非上次同步结束数据
		        backupSms(key, cursor);
		}
	}
	/**
	 * Same merge as backupSmartSmsInbox, applied to failed messages.
	 */
	private void backupSmartSmsFailed(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)){
			Log.v("BackupSmartThread", "backupSmartSmsFailed(), key: " + key + ", mReadKey: " + mReadKey +
					", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if(key.equals(mReadKey)){
				StructSmsFailed object = null;
				long lLastPos = -1;
				long lReadCount = BackupDataStream.readLong(mInputStream);
				int iReadVersion = -1;
				int iTotal = 0;
				int iChanged = 0;
				if(lReadCount > 0 || cursor != null && cursor.getCount() > 0){
					float fStep = 1000f / mBackupTotal;
					float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
					boolean bRead = true;
				    BackupDataStream.writeString(mOutputStream, key);
				    mHistoryPos[4] = BackupHistoryData
				            .backupKey(mbFirstBackup, mHistoryStream, key);
				    if(cursor != null && cursor.getCount() > 0){
				        //有备份记录数据
						lLastPos = BackupDataStream.getCurrentPosition(mOutputStream);
						BackupDataStream.writeLong(mOutputStream, cursor.getCount());
				        cursor.moveToFirst();
				        while(!mStoped){
							long lId = -1;
							long lDate = -1;
							String strMsg = null;
							if(bRead){
								long lReadId = BackupDataStream.readLong(mInputStream);
								if(lReadId != -1){
									iReadVersion = -1;
									if(mReadVersion > 1)
										iReadVersion = BackupDataStream.readInt(mInputStream);
									object = BackupSmsFailed.parse(mInputStream, lReadId);
								} else
									object = null;
							}
							if(object == null && cursor.isAfterLast()){
								//文件记录跟数据库记录都到结尾了
								BackupDataStream.updateLong(mOutputStream, lLastPos, cursor.getCount(), iTotal);
								break;
							} else if(cursor.isAfterLast() == false){
								lId = cursor.getLong(0);
								lDate = cursor.getLong(3);
								strMsg = cursor.getString(9);
							}
							if(object == null){
								//文件记录到结尾
								BackupSmsFailed.backupCursor(mOutputStream, cursor);
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else if(lId == -1){
								//数据库记录到结尾
								object.backupType = 2;
								BackupSmsFailed.backupStructFailed(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date < lDate){
								//先有新记录, 后有老记录
								object.backupType = 2;
								BackupSmsFailed.backupStructFailed(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date > lDate){
								//先有老记录, 后有新记录
								BackupSmsFailed.backupCursor(mOutputStream, cursor);
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else {
								//新老记录完全相同(以日期为筛选条件, 如果不相同无法同步)
								object.backupType = iReadVersion;
								BackupSmsFailed.backupSmartFailed(mOutputStream, cursor, object);
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
								iChanged ++;
								cursor.moveToNext();
								bRead = true;
							}
				        	if(mBackupTotal == 1){
				        		// The failed section takes the second quarter: 250-500 with a
				        		// single part, or fCur + fStep/4 onward otherwise.
				        		if(lId > 0)
					        		sendBroadcast(strMsg, 250f + cursor.getPosition() * 250f / cursor.getCount());
				        	} else{
				        		if(lId > 0)
					        		sendBroadcast(
					        				strMsg, (int)(fCur + (fStep/4) +
					        						cursor.getPosition() / (float)cursor.getCount() * (fStep/4)));
				        	}
				        	SleepTime(8);
				        	iTotal ++;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    } else {
				        //没有备份记录数据
						BackupDataStream.writeLong(mOutputStream, lReadCount);
				        String strSmsFailed = mContext.getString(R.string.backup_smart_start) +
				        					  mContext.getString(R.string.backup_smart_sms_failed);
				        sendSmartBroadcast(strSmsFailed);
				        if(mbSms == false){
				            mbSms = true;
				            if(BackupSettingConfig.getSms() == false){
				            	mWriteTotal ++;
				            }
				        }
				        while(!mStoped){
							iReadVersion = -1;
							long lId = BackupDataStream.readLong(mInputStream);
					        if(mReadVersion > 1 && lId > 0)
					        	iReadVersion = BackupDataStream.readInt(mInputStream);
							object = BackupSmsFailed.parse(mInputStream, lId);
				            if(object != null){
				                object.backupType = iReadVersion;
								BackupSmsFailed.backupStructFailed(true, mOutputStream, object);
			            		sendSmartBroadcast(object.subject);
			            		SleepTime(8);
				            } else
				                break;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    }
					mReadKey = getReadKey();
				}
		    } else
		        //非上次同步结束数据
		        backupSms(key, cursor);
		}
	}
	/**
	 * Same merge as backupSmartSmsInbox, applied to sent messages.
	 */
	private void backupSmartSmsSent(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)){
			Log.v("BackupSmartThread", "backupSmartSmsSent(), key: " + key + ", mReadKey: " + mReadKey +
					", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if(key.equals(mReadKey)){
				StructSmsSent object = null;
				long lLastPos = -1;
				long lReadCount = BackupDataStream.readLong(mInputStream);
				int iReadVersion = -1;
				int iTotal = 0;
				int iChanged = 0;
				if(lReadCount > 0 || cursor != null && cursor.getCount() > 0){
					float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
					float fStep = 1000f / mBackupTotal;
					boolean bRead = true;
					BackupDataStream.writeString(mOutputStream, key);
				    mHistoryPos[6] = BackupHistoryData
				            .backupKey(mbFirstBackup, mHistoryStream, key);
				    if(cursor != null && cursor.getCount() > 0){
				        //有备份记录数据
						lLastPos = BackupDataStream.getCurrentPosition(mOutputStream);
						BackupDataStream.writeLong(mOutputStream, cursor.getCount());
				        cursor.moveToFirst();
				        while(!mStoped){
							long lId = -1;
							long lDate = -1;
							String strMsg = null;
							if(bRead){
								long lReadId = BackupDataStream.readLong(mInputStream);
								if(lReadId != -1){
									iReadVersion = -1;
									if(mReadVersion > 1)
										iReadVersion = BackupDataStream.readInt(mInputStream);
									object = BackupSmsSent.parse(mInputStream, lReadId);
								} else
									object = null;
							}
							if(object == null && cursor.isAfterLast()){
								//文件记录跟数据库记录都到结尾了
								BackupDataStream.updateLong(mOutputStream, lLastPos, cursor.getCount(), iTotal);
								break;
							} else if(cursor.isAfterLast() == false){
								lId = cursor.getLong(0);
								lDate = cursor.getLong(3);
								strMsg = cursor.getString(9);
							}
							if(object == null){
								//文件记录到结尾
								BackupSmsSent.backupCursor(mOutputStream, cursor);
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else if(lId == -1){
								//数据库记录到结尾
								object.backupType = 2;
								BackupSmsSent.backupStructSent(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date < lDate){
								//先有新记录, 后有老记录
								object.backupType = 2;
								BackupSmsSent.backupStructSent(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date > lDate){
								//先有老记录, 后有新记录
								BackupSmsSent.backupCursor(mOutputStream, cursor);
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else {
								//新老记录完全相同(以日期为筛选条件, 如果不相同无法同步)
								object.backupType = iReadVersion;
								BackupSmsSent.backupSmartSent(mOutputStream, cursor, object);
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
								iChanged ++;
								cursor.moveToNext();
								bRead = true;
							}
				        	if(mBackupTotal == 1){
				        		// The sent section takes the third quarter: 500-750 with a single
				        		// part, or fCur + fStep/2 onward otherwise.
				        		if(lId > 0)
					        		sendBroadcast(strMsg, 500f + cursor.getPosition() * 250f / cursor.getCount());
				        	} else{
				        		if(lId > 0)
					        		sendBroadcast(
					        				strMsg, (int)(fCur + (fStep/4)*2 +
					        						cursor.getPosition() / (float)cursor.getCount() * (fStep/4)));
				        	}
				        	SleepTime(8);
				        	iTotal ++;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    } else {
				        //没有备份记录数据
						BackupDataStream.writeLong(mOutputStream, lReadCount);
				        String strSmsSent = mContext.getString(R.string.backup_smart_start) +
				        					mContext.getString(R.string.backup_smart_sms_sent);
				        sendSmartBroadcast(strSmsSent);
				        if(mbSms == false){
				            mbSms = true;
				            if(BackupSettingConfig.getSms() == false){
				            	mWriteTotal ++;
				            }
				        }
				        while(!mStoped){
							iReadVersion = -1;
							long lId = BackupDataStream.readLong(mInputStream);
					        if(mReadVersion > 1 && lId > 0)
					        	iReadVersion = BackupDataStream.readInt(mInputStream);
							object = BackupSmsSent.parse(mInputStream, lId);
				            if(object != null){
				                object.backupType = iReadVersion;
								BackupSmsSent.backupStructSent(true, mOutputStream, object);
			            		sendSmartBroadcast(object.subject);
			            		SleepTime(8);
				            } else
				                break;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    }
					mReadKey = getReadKey();
				}
		    } else
		        //非上次同步结束数据
		        backupSms(key, cursor);
		}
	}
}
