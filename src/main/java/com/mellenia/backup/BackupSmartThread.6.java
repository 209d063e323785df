package com.mellenia.backup;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarEvents14;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructCalendarAttendees;
import com.mellenia.backup.parse.StructCalendarEvent;
import com.mellenia.backup.parse.StructCalendarRemindars;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;

/**
 * Builds an incremental calendar backup. The previous backup file is read from mInputStream
 * section by section and merged with the live cursor rows into mOutputStream, and matching entries
 * go to mHistoryStream.
 */
public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {
    
    private Context mContext = null;
    /**
     * Starts true. Every copy and merge loop checks it before each record and leaves early once it
     * is set.
     */
    private boolean mStoped = true;
    
    private static final int apiLevel = Build.VERSION.SDK_INT;  //if(apiLevel >= 14) ICE_CREAM_SANDWICH
    private RandomAccessFile mInputStream = null;
    private RandomAccessFile mOutputStream = null;
    private RandomAccessFile mHistoryStream = null;
    private String   mReadKey = null;
    private int      mReadVersion = 1;
    private int      mBackupCurrent = 0;
    private int      mBackupTotal = 0;
    private int      mWriteTotal = 0;
    /**
     * Taken once per thread, so every history entry written during this run carries the same
     * timestamp.
     */
    private long     mWriteDate = System.currentTimeMillis();
    
    private boolean  mbCalendar = false;
    private boolean  mbFirstBackup = false;
    
    /**
     * One saved history position per backup section. The calendar sections use slots 8
     * (attendees), 9 (events) and 10 (reminders).
     */
    private long[] mHistoryPos = new long[17];
    
    /**
     * Merges the stored attendee section with the live attendee cursor. It only works when
     * mReadKey matches key, meaning the input stream is positioned at this section. Stored records
     * and cursor rows must both be in ascending id order, because the merge compares ids to decide
     * which side moves forward.
     */
    private void backupCalendarSmartAttendees(String key, Cursor cursorSrc) {
        if(mOutputStream == null || TextUtils.isEmpty(key))
            return;

        Log.v("BackupSmartThread", "backupCalendarSmartAttendees(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        if(key.equals(mReadKey)) {
            long lReadId = -1;
            long lReadCount = BackupDataStream.readLong(mInputStream);
            // The stored section is empty and there are no live rows. Nothing is written for this
            // section, not even the key, and mReadKey stays unchanged.
            if(lReadCount <= 0 && cursorSrc == null) {
                return;
            } else if(lReadCount <= 0 && cursorSrc.getCount() <= 0) {
                return;
            }
            
            int     backupType = -1;
            int     pos = 0;
            int     readIndex = 0;
            String  name = null;
            // Progress uses a 0..1000 scale. Each backup item gets 1000/mBackupTotal of it,
            // starting at (mBackupCurrent-1) times that share. For example, with 4 items and
            // current 2, the share is 250 and the item starts at 250.
            float   lProgressMax = 1000.0F / mBackupTotal;
            float   lProgress = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
            StructCalendarAttendees object = null;
            
            BackupDataStream.writeString(mOutputStream, key);
            mHistoryPos[8] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
            
            // With no live rows, every stored record is copied through unchanged, keeping its own
            // backupType. The stored count is rewritten as it was read.
            if(cursorSrc == null || cursorSrc.getCount() <= 0) {
                BackupDataStream.writeLong(mOutputStream, lReadCount);
                
                String msg = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_smart_calendar_attendees);
                sendSmartBroadcast(msg);
                
                // mbCalendar makes sure mWriteTotal is bumped at most once for all three calendar
                // sections, and only when the calendar setting is off.
                if(!mbCalendar) {
                    mbCalendar = true;
                    if(!BackupSettingConfig.getCalendar()) {
                        mWriteTotal++;
                    }
                }
                while(true) {
                    if(mStoped)
                        break;
                    
                    backupType = -1;
                    lReadId = BackupDataStream.readLong(mInputStream);
                    // From version 2 on, each stored record id is followed by an int backupType.
                    if(mReadVersion > 1 && lReadId > 0)
                        backupType = BackupDataStream.readInt(mInputStream);    //backupType
                    
                    object = BackupCalendarAttendees.parse(mInputStream, lReadId);
                    if(object == null)
                        break;
                    
                    object.backupType = backupType;
                    BackupCalendarAttendees.backupStructAttendees(true, mOutputStream, object);
                    sendSmartBroadcast(object.attendeeName);
                    SleepTime(8);
                }
                // A -1 ends the section in the output, just as a -1 id ends it in the input.
                BackupDataStream.writeLong(mOutputStream, -1);
                BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
                
                // Reads the next section key so the caller can tell which section comes next.
                mReadKey = getReadKey();
                return;
            }
            
            // A placeholder count is written here. Its position is kept so the count can be
            // patched once the real number of records is known.
            long lPositionWrite = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeLong(mOutputStream, cursorSrc.getCount());
            cursorSrc.moveToFirst();
            
            // bRead is false when the last stored record is still waiting, because a live row with
            // a smaller id was written first. That record is compared again on the next pass.
            boolean bRead = true;
            while(true) {
                if(mStoped)
                    break;
                
                long id = -1;
                if(bRead) {
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(lReadId != -1) {
                        backupType = -1;
                        if(mReadVersion > 1)
                            backupType = BackupDataStream.readInt(mInputStream);    //backupType
                        
                        Log.v("BackupSmartThread", "backupCalendarSmartAttendees(), " + lReadId + ", " + backupType + ", " + BackupDataStream.getCurrentPosition(mInputStream));
                        object = BackupCalendarAttendees.parse(mInputStream, lReadId);
                        Log.v("BackupSmartThread", "backupCalendarSmartAttendees(), " + lReadId + ", " + object.event_id + ", " + object.attendeeName + ", " + object.attendeeEmail);
                    } else {
                        object = null;
                    }
                }
                // Both sides are used up. pos counts one record per loop pass, so it is the number
                // actually written for the count patch.
                if(object == null && cursorSrc.isAfterLast()) {
                    BackupDataStream.updateLong(mOutputStream, lPositionWrite, cursorSrc.getCount(), pos);
                    break;
                }
                if(!cursorSrc.isAfterLast()) {
                    id = cursorSrc.getLong(0);
                    name = cursorSrc.getString(2);
                }
                
                // The stored side is used up, so the remaining live rows are written from the
                // cursor.
                if(object == null) {
                    BackupCalendarAttendees.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else if(id == -1) {
                    object.backupType = 2;
                    BackupCalendarAttendees.backupStructAttendees(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id < id) {
                    object.backupType = 2;
                    BackupCalendarAttendees.backupStructAttendees(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id > id) {
                    BackupCalendarAttendees.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else {
                    object.backupType = backupType;
                    BackupCalendarAttendees.backupSmartAttendees(mOutputStream, cursorSrc, object);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, mHistoryStream, cursorSrc, object, mWriteDate);
                    readIndex++;
                    
                    cursorSrc.moveToNext();
                    bRead = true;
                }
                // Progress is measured after moveToNext, so getPosition counts the rows already
                // handled. id > 0 only when a live row took part in this pass. With a single
                // backup item, attendees fill 166.67 to 333.33, which is the second sixth of 1000.
                if(mBackupTotal == 1) {
                    if(id > 0)
                        sendBroadcast(name, 166.66667F + cursorSrc.getPosition() * 166.66667F / cursorSrc.getCount());
                } else {
                    if(id > 0) {
                        // In a multi-item backup the calendar share is split into sixths, and
                        // attendees take the second one. With share 250 starting at 250, the range
                        // is 291.67 to 333.33.
                        int total = (int)(lProgressMax / 6.0F + lProgress + (float)cursorSrc.getPosition() / cursorSrc.getCount() * (lProgressMax / 6.0F));
                        sendBroadcast(name, total);
                    }
                }
                SleepTime(8);
                pos++;
            }
            
            BackupDataStream.writeLong(mOutputStream, -1);
            BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
            
            mReadKey = getReadKey();
        } else {
            // The input has no stored section for this key, so the work goes to
            // backupCalendarCalendars.
            backupCalendarCalendars(key, cursorSrc);
        }
    }
    
    /**
     * Event counterpart of backupCalendarSmartAttendees. It uses the same merge rules and history
     * slot 9. Live rows are written with a different writer depending on the API level.
     */
    private void backupCalendarSmartEvent(String key, Cursor cursorSrc) {
        if(mOutputStream == null || TextUtils.isEmpty(key))
            return;

        Log.v("BackupSmartThread", "backupCalendarSmartEvent(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        if(key.equals(mReadKey)) {
            long lReadId = -1;
            long lReadCount = BackupDataStream.readLong(mInputStream);
            if(lReadCount <= 0 && cursorSrc == null) {
                return;
            } else if(lReadCount <= 0 && cursorSrc.getCount() <= 0) {
                return;
            }
            
            int     backupType = -1;
            int     pos = 0;
            int     readIndex = 0;
            String  name = null;
            float   lProgressMax = 1000.0F / mBackupTotal;
            float   lProgress = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
            StructCalendarEvent object = null;
            
            BackupDataStream.writeString(mOutputStream, key);
            mHistoryPos[9] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);

            if(cursorSrc == null || cursorSrc.getCount() <= 0) {
                BackupDataStream.writeLong(mOutputStream, lReadCount);
                
                String msg = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_smart_calendar_event);
                sendSmartBroadcast(msg);
                
                // This is shared with the other calendar sections, so mWriteTotal grows at most
                // once.
                if(!mbCalendar) {
                    mbCalendar = true;
                    if(!BackupSettingConfig.getCalendar()) {
                        mWriteTotal++;
                    }
                }
                while(true) {
                    if(mStoped)
                        break;
                    
                    backupType = -1;
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(mReadVersion > 1 && lReadId > 0)
                        backupType = BackupDataStream.readInt(mInputStream);    //backupType
                    
                    object = BackupCalendarEvents.parse(mInputStream, lReadId);
                    if(object == null)
                        break;
                    
                    object.backupType = backupType;
                    BackupCalendarEvents.backupStructEvent(true, mOutputStream, object);
                    sendSmartBroadcast(object.title);
                    SleepTime(8);
                }
                BackupDataStream.writeLong(mOutputStream, -1);
                BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
                
                mReadKey = getReadKey();
                return;
            }
            
            // The placeholder count is patched with pos once the merge ends.
            long lPositionWrite = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeLong(mOutputStream, cursorSrc.getCount());
            cursorSrc.moveToFirst();
            
            boolean bRead = true;
            while(true) {
                if(mStoped)
                    break;
                
                long id = -1;
                if(bRead) {
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(lReadId != -1) {
                        backupType = -1;
                        if(mReadVersion > 1)
                            backupType = BackupDataStream.readInt(mInputStream);    //backupType
                        
                        object = BackupCalendarEvents.parse(mInputStream, lReadId);
                    } else {
                        object = null;
                    }
                }
                if(object == null && cursorSrc.isAfterLast()) {
                    BackupDataStream.updateLong(mOutputStream, lPositionWrite, cursorSrc.getCount(), pos);
                    break;
                }
                if(!cursorSrc.isAfterLast()) {
                    // Cursor columns differ by API level. Below 14 the title is column 9, from 14
                    // on it is column 2. The id is column 0 in both.
                    if(apiLevel < 14) {
                        id = cursorSrc.getLong(0);
                        name    = cursorSrc.getString(9);
                    } else {
                        id = cursorSrc.getLong(0);
                        name = cursorSrc.getString(2);
                    }
                }
                
                // Live rows need the writer that matches the cursor layout chosen above.
                if(object == null) {
                    if(apiLevel < 14) {
                        BackupCalendarEvents.backupCursor(mOutputStream, cursorSrc);
                    } else {
                        BackupCalendarEvents14.backupCursor(mOutputStream, cursorSrc);
                    }
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else if(id == -1) {
                    // A stored event with no live row left is kept and marked backupType 2.
                    object.backupType = 2;
                    BackupCalendarEvents.backupStructEvent(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id < id) {
                    object.backupType = 2;
                    BackupCalendarEvents.backupStructEvent(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id > id) {
                    if(apiLevel < 14) {
                        BackupCalendarEvents.backupCursor(mOutputStream, cursorSrc);
                    } else {
                        BackupCalendarEvents14.backupCursor(mOutputStream, cursorSrc);
                    }
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else {
                    object.backupType = backupType;
                    if(apiLevel < 14) {
                        BackupCalendarEvents.backupSmartEvent(mOutputStream, cursorSrc, object);
                    } else {
                        BackupCalendarEvents14.backupSmartEvent(mOutputStream, cursorSrc, object);
                    }
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, mHistoryStream, cursorSrc, object, mWriteDate);
                    readIndex++;
                    
                    cursorSrc.moveToNext();
                    bRead = true;
                }
                // With a single item, events fill 333.33 to 500, the third sixth. With several
                // items they take the third sixth of this item's share.
                if(mBackupTotal == 1) {
                    if(id > 0)
                        sendBroadcast(name, 333.33334F + cursorSrc.getPosition() * 166.66667F / cursorSrc.getCount());
                } else {
                    if(id > 0) {
                        int total = (int)(lProgressMax / 6.0F * 2.0F + lProgress + (float)cursorSrc.getPosition() / cursorSrc.getCount() * (lProgressMax / 6.0F));
                        sendBroadcast(name, total);
                    }
                }
                SleepTime(8);
                pos++;
            }
            
            BackupDataStream.writeLong(mOutputStream, -1);
            BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
            
            mReadKey = getReadKey();
        } else {
            backupCalendarCalendars(key, cursorSrc);
        }
    }
    
    /**
     * Reminder counterpart of backupCalendarSmartAttendees. It uses history slot 10 and sends
     * progress without a name, since no name column is read.
     */
    private void backupCalendarSmartReminder(String key, Cursor cursorSrc) {
        if(mOutputStream == null || TextUtils.isEmpty(key))
            return;

        Log.v("BackupSmartThread", "backupCalendarSmartReminder(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        if(key.equals(mReadKey)) {
            long lReadId = -1;
            long lReadCount = BackupDataStream.readLong(mInputStream);
            if(lReadCount <= 0 && cursorSrc == null) {
                return;
            } else if(lReadCount <= 0 && cursorSrc.getCount() <= 0) {
                return;
            }
            
            int     backupType = -1;
            int     pos = 0;
            int     readIndex = 0;
            float   lProgressMax = 1000.0F / mBackupTotal;
            float   lProgress = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
            StructCalendarRemindars object = null;
            
            BackupDataStream.writeString(mOutputStream, key);
            mHistoryPos[10] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
            
            // All stored reminders are copied through as they are. Unlike the other two sections,
            // no per-record broadcast is sent.
            if(cursorSrc == null || cursorSrc.getCount() <= 0) {
                BackupDataStream.writeLong(mOutputStream, lReadCount);
                
                String msg = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_smart_calendar_reminder);
                sendSmartBroadcast(msg);
                
                // This is shared with the other calendar sections, so mWriteTotal grows at most
                // once.
                if(!mbCalendar) {
                    mbCalendar = true;
                    if(!BackupSettingConfig.getCalendar()) {
                        mWriteTotal++;
                    }
                }
                while(true) {
                    if(mStoped)
                        break;
                    
                    backupType = -1;
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(mReadVersion > 1 && lReadId > 0)
                        backupType = BackupDataStream.readInt(mInputStream);    //backupType
                    
                    object = BackupCalendarReminders.parse(mInputStream, lReadId);
                    if(object == null)
                        break;
                    
                    object.backupType = backupType;
                    BackupCalendarReminders.backupStructReminder(true, mOutputStream, object);
                    SleepTime(8);
                }
                BackupDataStream.writeLong(mOutputStream, -1);
                BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
                
                mReadKey = getReadKey();
                return;
            }
            
            // The placeholder count is patched with pos once the merge ends.
            long lPositionWrite = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeLong(mOutputStream, cursorSrc.getCount());
            cursorSrc.moveToFirst();
            
            boolean bRead = true;
            while(true) {
                if(mStoped)
                    break;
                
                long id = -1;
                if(bRead) {
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(lReadId != -1) {
                        backupType = -1;
                        if(mReadVersion > 1)
                            backupType = BackupDataStream.readInt(mInputStream);    //backupType
                        
                        object = BackupCalendarReminders.parse(mInputStream, lReadId);
                    } else {
                        object = null;
                    }
                }
                if(object == null && cursorSrc.isAfterLast()) {
                    BackupDataStream.updateLong(mOutputStream, lPositionWrite, cursorSrc.getCount(), pos);
                    break;
                }
                if(!cursorSrc.isAfterLast()) {
                    id = cursorSrc.getLong(0);
                }
                
                if(object == null) {
                    BackupCalendarReminders.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else if(id == -1) {
                    object.backupType = 2;
                    BackupCalendarReminders.backupStructReminder(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id < id) {
                    object.backupType = 2;
                    BackupCalendarReminders.backupStructReminder(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id > id) {
                    BackupCalendarReminders.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else {
                    object.backupType = backupType;
                    BackupCalendarReminders.backupSmartReminder(mOutputStream, cursorSrc, object);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, mHistoryStream, cursorSrc, object, mWriteDate);
                    readIndex++;
                    
                    cursorSrc.moveToNext();
                    bRead = true;
                }
                // With a single item, reminders fill 500 to 666.67, the fourth sixth. With several
                // items they take the fourth sixth of this item's share.
                if(mBackupTotal == 1) {
                    if(id > 0)
                        sendBroadcast(null, 500.0F + cursorSrc.getPosition() * 166.66667F / cursorSrc.getCount());
                } else {
                    if(id > 0) {
                        int total = (int)(lProgressMax / 6.0F * 3.0F + lProgress + (float)cursorSrc.getPosition() / cursorSrc.getCount() * (lProgressMax / 6.0F));
                        sendBroadcast(null, total);
                    }
                }
                SleepTime(8);
                pos++;
            }
            
            BackupDataStream.writeLong(mOutputStream, -1);
            BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
            
            mReadKey = getReadKey();
        } else {
            backupCalendarCalendars(key, cursorSrc);
        }
    }
}
