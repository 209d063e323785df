package com.mellenia.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.contact.BackupContactGroup;
import com.mellenia.backup.contact.BackupSmartContact;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructBase;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactGroup;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs
{
	private Context mContext = null;
	private boolean mStoped = true;
	private ContentResolver mResolver = null;
	private RandomAccessFile mInputStream = null;
	private RandomAccessFile mOutputStream = null;
	private RandomAccessFile mHistoryStream = null;
	private String mReadKey = null;
	private int mReadVersion = 1;
	private int mBackupCurrent = 0;
	private int mBackupTotal = 0;
	private int mWriteTotal = 0;
	private long mWriteDate = System.currentTimeMillis();
	private boolean mbFirstBackup = false;
	
	private long []mHistoryPos = new long[17];
	
	/**
	 * Merges the contacts listed in items (stored id and file offset, from parseContact) with the
	 * device cursor into one output section. Each round writes at most one record and advances the
	 * side with the smaller id, so items and cursor must both be in ascending id order. A contact
	 * present on both sides becomes one merged record.
	 */
	private void backupSmartContact(Cursor cursor, List<StructBase> items, long srcPos, int totalSize, float Precent, float currentpos)
	{
		Log.v("BackupSmartThread", "backupSmartContact(), , position: " + BackupDataStream.getCurrentPosition(mInputStream));
		boolean bRead = true;
		StructBase itemBase = null;
		int mTotalSize = 0;
		int mReadIndex = 0;
		int mReadSize = items.size();
		cursor.moveToFirst();
		while (!mStoped)
		{

			long contactId = -1;
			// Both sides are drained, so the count at srcPos is patched with the number of rounds
			// run. A stop leaves the loop before this, and srcPos is not patched.
			if (mReadIndex >= mReadSize && cursor.isAfterLast()) // 已经读完了
			{
				BackupDataStream.updateLong(mOutputStream, srcPos, cursor.getCount(), mTotalSize);
				break;
			}
			
			// 可以继续读文件
			if(mReadIndex >= mReadSize)
			{
				itemBase = null;
			}else if(bRead)
			{
				itemBase = items.get(mReadIndex);
			}
			
			String display_name = null;
			if(!cursor.isAfterLast())
			{
				contactId = cursor.getLong(0);
				display_name = cursor.getString(1);
			}
			
			if(itemBase == null)
			{
				BackupContact.backupCursor(mContext, mOutputStream, cursor);
				BackupHistoryData.backupContact(mContext, mbFirstBackup, mHistoryStream, cursor, mWriteDate);
				cursor.moveToNext();
				
			}else if(contactId == -1)
			{
				// Stored contact with no cursor row left. A position of 0 or a failed seek skips
				// the item without output.
				if (itemBase.position > 0
						&& BackupDataStream.seekPosition(mInputStream, itemBase.position))
				{
					// skip the stored id
					BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					if (mReadVersion > 1)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, itemBase.id);
					if(object != null)
					{
						// Contacts found only in the old backup are written with type 2. The
						// stored type goes only to the history record.
						object.backupType = 2;
						BackupContact.backupStructContact(true, mOutputStream, object);
						BackupHistoryData.backupContact(mContext, mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
					}
				}
				
				mReadIndex ++;
				bRead = true;
				
			}else if(itemBase.id < contactId)
			{
				if (itemBase.position > 0
						&& BackupDataStream.seekPosition(mInputStream, itemBase.position))
				{
					// skip the stored id
					BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					if (mReadVersion > 1)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, itemBase.id);
					if(object != null)
					{
						object.backupType = 2;
						BackupContact.backupStructContact(true, mOutputStream, object);
						BackupHistoryData.backupContact(mContext, mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
					}
				}
				
				mReadIndex ++;
				bRead = true;
			}else if(itemBase.id > contactId)
			{
				BackupContact.backupCursor(mContext, mOutputStream, cursor);
				BackupHistoryData.backupContact(mContext, mbFirstBackup, mHistoryStream, cursor, mWriteDate);
				cursor.moveToNext();
				bRead = false;
			}else
			{
				if (itemBase.position > 0
						&& BackupDataStream.seekPosition(mInputStream, itemBase.position))
				{
					// skip the stored id
					BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					if (mReadVersion > 1)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, itemBase.id);
					if(object != null)
					{
						// Same id on both sides: the stored type is kept and merged with the
						// cursor row. Before version 2 the file holds no type field, and the type
						// stays -1.
						object.backupType = backuptype;
						BackupSmartContact.backupContact(mContext, mReadVersion, mOutputStream, cursor, object);
						BackupHistoryData.backupContact(mContext, mReadVersion, mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
					}
				}

				mReadIndex ++;
				cursor.moveToNext();
				bRead = true;
			}
			
			// Progress uses a 0–1000 scale. With one part the cursor position fills it. Otherwise
			// each part gets a slice: with mBackupTotal 4 and mBackupCurrent 2, Precent is 250 and
			// currentpos is 250, so row 30 of 60 reports 375. It is sent only when this round had
			// a cursor row.
			if(mBackupTotal == 1)
			{
				if(contactId > 0)
				{
					sendBroadcast(display_name, (float) (cursor.getPosition() * 1000.0F / totalSize));
				}
				
			}else
			{
				if(contactId > 0)
				{
					int progress = (int)((float)cursor.getPosition() / totalSize * Precent + currentpos);
					sendBroadcast(display_name, progress);
				}
			}
			
			SleepTime(8);

			++ mTotalSize;
		}
		// The -1 id ends the section, also after a stop.
		BackupDataStream.writeLong(mOutputStream, -1);
		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		Log.v("BackupSmartThread", "backupSmartContact(), position: " + BackupDataStream.getCurrentPosition(mInputStream));
	}
	
	private List<StructBase>  parseContact()
	{
		Log.v("BackupSmartThread", "parseContact()");
		List<StructBase> mList = new ArrayList<StructBase>();
		while (!mStoped)
		{
			// The offset is taken before the id, so a later seek to it lands on the id, and the
			// reader must read the id again before the type and body.
			long lSrcPos = BackupDataStream.getCurrentPosition(mInputStream);
			long lReadId = BackupDataStream.readLong(mInputStream);
			if (lReadId == -1)
				break;
			
			if (mReadVersion > 1)
			{
				BackupDataStream.readInt(mInputStream);
			}
			
			// Parsed only to move the stream past the record body; the result is discarded.
			BackupContact.parseContact(mReadVersion, mInputStream, lReadId);
			StructBase item = new StructBase();
			item.position = lSrcPos;
			item.id = lReadId;
			if(!mList.contains(item))
			{
				mList.add(item);
			}
			SleepTime(8);
		}
		// After the -1 end marker the stream sits at the next section's key, which
		// backupSmartCallLog compares with its own key.
		mReadKey = getReadKey();
		sortCollect(mList);
		return mList;
	}

	private void backupContactGroup()
	{
		if (null == mOutputStream)
			return;

		Log.v("BackupSmartThread", "backupContactGroup()");

		long count = 0;
		Cursor cursor = mResolver.query(ContactsContract.Groups.CONTENT_URI,
				BackupContactGroup.mGroupCols, null, null, null);
		if (null != cursor)
		{
			count = cursor.getCount();
		}
		// The count is written even when the query returns null, as 0. A zero count is followed by
		// no -1 marker.
		BackupDataStream.writeLong(mOutputStream, count);
		try
		{
			if (count > 0 && cursor.moveToFirst())
			{
				boolean bRet = true;
				do
				{
					// On stop the marker is written here, so the check after the loop does not
					// write it twice.
					if (mStoped)
					{
						BackupDataStream.writeLong(mOutputStream, -1);
						break;
					}

					bRet = BackupContactGroup.backupCursor(mOutputStream, cursor);
					if (!bRet)
						break;
					
					SleepTime(8);

				} while (cursor.moveToNext());

				if(!mStoped)
				{
					BackupDataStream.writeLong(mOutputStream, -1);
				}
			}
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void backupSmartContactGroup()
	{

		if (null == mOutputStream)
			return;
		
		Log.v("BackupSmartThread", "backupSmartContactGroup()");

		int mTotalSize = 0;
		int mReadIndex = 0;

		Cursor cursor = mResolver.query(ContactsContract.Groups.CONTENT_URI,
				BackupContactGroup.mGroupCols, null, null, null);

		// The stored group count and the cursor count choose one of three paths: copy stored
		// groups, merge both, or write the cursor only. With neither, only a 0 count is written
		// and no -1 marker, as in backupContactGroup.
		long lGroupCnt = BackupDataStream.readLong(mInputStream);
		long lCursorCount = 0;
		if(cursor != null)
			lCursorCount = cursor.getCount();
		if(lGroupCnt > 0 || lCursorCount > 0)
		{

			if(lCursorCount <= 0)
			{
				BackupDataStream.writeLong(mOutputStream, lGroupCnt);
				String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_contacts_group);
				sendSmartBroadcast(buffer);
				while (!mStoped)
				{
					long lReadId = BackupDataStream.readLong(mInputStream);
					// Copying stops when parse returns null. Group records carry no backup-type
					// int in any version.
					StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
					if (object == null)
						break;
					
					BackupContactGroup.backupStructGroup(true, mOutputStream, object);

					SleepTime(8);
				}
				BackupDataStream.writeLong(mOutputStream, -1);
				
			}else if(lGroupCnt > 0)
			{
				// Offset of the count, patched with the number of rounds once both sides are
				// drained.
				long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, lCursorCount);
				cursor.moveToFirst();
				
				boolean bRead = true;
				long lReadId = -1;
				while (!mStoped)
				{

					long lCursId = -1;
					if (bRead)
					{
						lReadId = BackupDataStream.readLong(mInputStream);
					}
					if(lReadId == -1 && cursor.isAfterLast()) // 已经读完了
					{
						BackupDataStream.updateLong(mOutputStream, srcPos, lCursorCount, mTotalSize);
						break;
					}else if(lReadId == -1)
					{
						// The -1 end marker has been read. No more reads follow, and the remaining
						// cursor rows are written.
						bRead = false;
					}
					
					if(!cursor.isAfterLast())
					{
						lCursId = cursor.getLong(0);
					}
					
					if(lReadId == -1)
					{
						BackupContactGroup.backupCursor(mOutputStream, cursor);
						cursor.moveToNext();
					}
					else if(lCursId == -1)
					{
						StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
						if(object != null)
						{
							object.backupType = 2;
							BackupContactGroup.backupStructGroup(true, mOutputStream, object);
						}
						bRead = true;
						
					}else if(lReadId < lCursId)
					{
						// The stored group id is smaller, so it is written alone with type 2 and
						// the next id is read.
						StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
						if(object != null)
						{
							object.backupType = 2;
							BackupContactGroup.backupStructGroup(true, mOutputStream, object);
						}
						bRead = true;
					}else if(lReadId > lCursId)
					{
						BackupContactGroup.backupCursor(mOutputStream, cursor);
						cursor.moveToNext();
						bRead = false;
						
					}else
					{
						StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
						if(object != null)
						{
							BackupContactGroup.backupSmartGroup(mOutputStream, cursor, object);
						}

						mReadIndex ++;
						cursor.moveToNext();
						bRead = true;
					}

					SleepTime(8);

					++ mTotalSize;
				}
				
				BackupDataStream.writeLong(mOutputStream, -1);
				
			}else 
			{
				BackupDataStream.writeLong(mOutputStream, lCursorCount);
				String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_contacts_group);
				sendSmartBroadcast(buffer);
				if(cursor.moveToFirst())
				{
					do
					{
						if(mStoped)
						{
							break;
						}
						
						BackupContactGroup.backupCursor(mOutputStream, cursor);
						SleepTime(8);
						
					}while(cursor.moveToNext());
				}
				
				BackupDataStream.writeLong(mOutputStream, -1);
			}
			
			if(cursor != null)
				cursor.close();
		}else
		{
			BackupDataStream.writeLong(mOutputStream, 0);
			if(cursor != null)
				cursor.close();
		}

	}

	private void backupCallLog(String key, Cursor cursor)
	{
		if (null == mOutputStream)
			return;
		
		// An empty key or a missing or empty cursor writes nothing, not even the key.
		if (TextUtils.isEmpty(key) || cursor == null || cursor.getCount() <= 0)
			return;
		
		Log.v("BackupSmartThread", "backupCallLog(), count() = " + cursor.getCount() + ", key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));

		float Precent = 1000.0F / mBackupTotal;
		float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
		
		BackupDataStream.writeString(mOutputStream, key);
		
		Log.v("BackupSmartThread", "backupCallLog(), position: " + BackupDataStream.getCurrentPosition(mOutputStream));
		
		// Offset of the key in the history file, kept in slot 2.
		mHistoryPos[2] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do
		{
			// On stop the end markers are written and the method returns, so the markers after the
			// loop are not written again.
			if (mStoped)
			{
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			BackupCallLog.backupCursor(mOutputStream, cursor);
			// Columns 0, 3 and 6 are read as id, date and name, so the caller's projection must
			// keep them at these places.
			String name = cursor.getString(6);
			
			if(mBackupTotal == 1)
			{
				sendBroadcast(name, cursor.getPosition() * 1000.0F / cursor.getCount());
			}else
			{
				int progress = (int)((float)cursor.getPosition() / cursor.getCount() * Precent + currentpos);
				sendBroadcast(name, progress);
			}
			
			SleepTime(8);

		} while (cursor.moveToNext());
		
		if(!mStoped)
		{
			BackupDataStream.writeLong(mOutputStream, -1); // 写到文件的最后的标记
			BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		}
	}

	private void backupSmartCallLog(String key, Cursor cursor)
	{

		if (null == mOutputStream)
			return;
		
		if (null == key || key.equals(""))
			return;

		Log.v("BackupSmartThread", "backupSmartCallLog(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		// Merge only when the next section of the old file has this key; otherwise a plain backup
		// is written and the old file is not read.
		if(key.equals(mReadKey))
		{
			int mTotalSize = 0;
			int mReadIndex = 0;
			long lCallCnt = BackupDataStream.readLong(mInputStream);
			
			// && binds tighter than ||, so this returns, writing nothing, only when nothing is
			// stored and the cursor is null or empty.
			if(lCallCnt <= 0 && cursor == null || lCallCnt <= 0 && cursor.getCount() <= 0)
			{
				return;
			}
			
			float Precent = 1000.0F / mBackupTotal;
			float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
			
			BackupDataStream.writeString(mOutputStream, key);
			
			mHistoryPos[2] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			// A null or empty cursor with stored calls goes to the copy path below.
			if(cursor != null && cursor.getCount() > 0)
			{
				long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, cursor.getCount());
				cursor.moveToFirst();
				
				boolean bRead = true;
				long lReadId = -1;
				int backuptype = -1;
				StructCallLog object = null;
				long date = 0;
				
				Log.v("BackupSmartThread", "lReadCount: " + lCallCnt);
				// Call logs are merged by date, not by id. The smaller date is written first, so
				// both sides must be in ascending date order, and equal dates count as the same
				// call. When bRead is false, object still holds the stored record that lost the
				// last comparison, so it is compared again with the next cursor row.
				while(!mStoped)
				{

					long calllogId = -1;
					if (bRead)
					{
						lReadId = BackupDataStream.readLong(mInputStream);
						if (lReadId != -1)
						{
							backuptype = -1;
							if (mReadVersion > 1)
							{
								backuptype = BackupDataStream.readInt(mInputStream);
							}
							object = BackupCallLog.parse(mInputStream, lReadId);
						}else
						{
							// After the -1 marker nothing more is read. object stays null, so the
							// remaining cursor rows are written.
							bRead = false;
							object = null;
						}
					}
					
					if(object == null && cursor.isAfterLast()) // 已经读完了
					{
						BackupDataStream.updateLong(mOutputStream, srcPos, cursor.getCount(), mTotalSize);
						break;
					}

					String name = null;
					if(!cursor.isAfterLast())
					{
						calllogId = cursor.getLong(0);
						date = cursor.getLong(3);
						name = cursor.getString(6);
					}

					if(object == null)
					{
						BackupCallLog.backupCursor(mOutputStream, cursor);
						BackupHistoryData.backupCallLog(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
						cursor.moveToNext();
						
					}else if(calllogId == -1)
					{
						object.backupType = 2;
						BackupCallLog.backupStructCalllog(true, mOutputStream, object);
						BackupHistoryData.backupCalllog(mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
						++ mReadIndex;
						bRead = true;
						
					}else if(object.date < date)
					{
						object.backupType = 2;
						BackupCallLog.backupStructCalllog(true, mOutputStream, object);
						BackupHistoryData.backupCalllog(mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
						++ mReadIndex;
						bRead = true;
					}else if(object.date > date)
					{
						BackupCallLog.backupCursor(mOutputStream, cursor);
						BackupHistoryData.backupCallLog(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
						cursor.moveToNext();
						bRead = false;
					}else
					{
						object.backupType = backuptype;
						BackupCallLog.backupSmartCalllog(mOutputStream, cursor, object);
						BackupHistoryData.backupCalllog(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
						
						++ mReadIndex;
						cursor.moveToNext();
						bRead = true;
					}
					

					if(mBackupTotal == 1)
					{
						if(calllogId > 0)
						{
							sendBroadcast(name, cursor.getPosition() * 1000.0F / cursor.getCount());
						}
					}else
					{
						if(calllogId > 0)
						{
							int progress = (int)((float)cursor.getPosition() / cursor.getCount() * Precent + currentpos);
							sendBroadcast(name, progress);
						}
					}
					
					SleepTime(8);

					++ mTotalSize;
				}
				
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);

			}else
			{
				BackupDataStream.writeLong(mOutputStream, lCallCnt);
				if(!BackupSettingConfig.getCallLog())
					++ mWriteTotal;
				
				String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_calllog);
				sendSmartBroadcast(buffer);
				while (!mStoped)
				{

					long lReadId = BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					// The type int is read only for a positive id, because the -1 end marker has
					// no type after it.
					if (mReadVersion > 1 && lReadId > 0)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructCallLog object = BackupCallLog.parse(mInputStream, lReadId);
					if (object == null)
						break;
					
					object.backupType = backuptype;
					BackupCallLog.backupStructCalllog(true, mOutputStream, object);
					sendSmartBroadcast(object.cachedname);

					SleepTime(8);
				}
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				mReadKey = getReadKey();
			}
			mReadKey = getReadKey();
		}else
		{
			backupCallLog(key, cursor);
		}
	}
}
