/*
 * Moves alarm rows between the device's alarm content provider and a binary backup file. Rows are
 * read through parse(Cursor), which turns null text into empty strings. They are written by write
 * in a fixed field order, and parse(RandomAccessFile) reads that same order back, so the two must
 * change together. The backup methods differ in what they write: a plain copy marked type 0, a
 * copy whose empty message and alert are filled from an earlier backup and marked type 1, or, in
 * history mode, a pair of records plus a position entry when the alarm changed. Restore goes the
 * other way through getContentValues and the resolver, updating, inserting or deleting by id.
 */
package com.mellenia.backup.alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructAlarm;

import java.io.RandomAccessFile;

/**
 * 备份闹铃信息操作类
 *
 */
public class BackupAlarm extends BackupDataStream implements BackupUtils.Defs{
	private final static boolean DBG = false;
	private final static String TAG = "BackupAlarm";
	
	/**
	 * Projection for alarm queries; its positions match the ALARM_* indexes in AlarmColumns, from
	 * 0 for _id to 8 for alert, though parse(Cursor) looks columns up by name.
	 */
	public static final String[] mAlarmCols = {
        AlarmColumns._ID,
        AlarmColumns.HOUR,
        AlarmColumns.MINUTES,
        AlarmColumns.DAYS_OF_WEEK,
        AlarmColumns.ALARM_TIME,
        AlarmColumns.ENABLED,
        AlarmColumns.VIBRATE,
        AlarmColumns.MESSAGE,
        AlarmColumns.ALERT
    };
	
	public static class AlarmColumns implements BaseColumns {
        public static final String _ID = "_id";

        /**
         * The hour of the alarm.
         *
         * Type: INTEGER
         */
        public static final String HOUR = "hour";

        /**
         * The minutes of the alarm.
         *
         * Type: INTEGER
         */
        public static final String MINUTES = "minutes";

        /**
         * The days of the week for the alarm.
         *
         * Type: INTEGER
         */
        public static final String DAYS_OF_WEEK = "daysofweek";

        /**
         * The time of the alarm.
         *
         * Type: INTEGER
         */
        public static final String ALARM_TIME = "alarmtime";

        /**
         * Whether the alarm is enabled.
         *
         * Type: INTEGER
         */
        public static final String ENABLED = "enabled";

        /**
         * True if the alarm should vibrate if it is fired.
         *
         * Type: INTEGER
         */
        public static final String VIBRATE = "vibrate";

        /**
         * The optional message that should be displayed when the alarm
         * triggers.
         *
         * Type: STRING
         */
        public static final String MESSAGE = "message";

        /**
         * The alert to play when the alarm triggers.
         *
         * Type: STRING
         */
        public static final String ALERT = "alert";
        
        /**
         * Positions of each column within mAlarmCols; if that array is reordered these must follow
         * it.
         */
        public static final int ALARM_ID = 0;
        public static final int ALARM_HOUR = 1;
        public static final int ALARM_MINUTES = 2;
        public static final int ALARM_DAYS_OF_WEEK = 3;
        public static final int ALARM_ALARM_TIME = 4;
        public static final int ALARM_ENABLED = 5;
        public static final int ALARM_VIBRATE = 6;
        public static final int ALARM_MESSAGE = 7;
        public static final int ALARM_ALERT = 8;
    }
	
	/**
	 * 备份闹铃信息（备份所有的闹铃信息）
	 * @param output 存放备份的文件
	 * @param cursor 从DB读出的数据
	 * @return
	 */
	public static boolean backupCursor(RandomAccessFile output, Cursor cursor){
		boolean bRet = false;
		if(output != null && cursor != null){
			// The cursor must already sit on a row, since parse reads only the current row.
			StructAlarm struct = parse(cursor);
			// Type 0 marks a plain copy; the smart and history paths write 1 instead.
			struct.backupType = 0;
			// Passing true puts the id and type ahead of the fields, and the result here is
			// whatever write returns.
			bRet = write(true, output, struct);
		}
		return bRet;
	}
	
	/**
	 * 备份闹铃信息（备份智能闹铃信息，如果闹铃信息为空则使用存放在备份文件中的闹铃信息）
	 * 
	 * @param output 存放备份的文件
	 * @param cursor 从DB读出的数据
	 * @param struct 从备份文件读出的数据
	 * @return
	 */
	public static boolean backupSmartAlarm(RandomAccessFile output, Cursor cursor, StructAlarm struct){
		boolean bRet = false;
		if(output != null && cursor != null && struct != null){
			StructAlarm structOld = parse(cursor);
			// Only empty device fields are taken from the earlier backup; parse(Cursor) has
			// already turned null into an empty string, so equals is never called on null here.
			// Example: device message "" and backup message "Wake" gives "Wake" in the written
			// record.
			if(structOld.message.equals("") && struct.message != null)
			{
				structOld.message = struct.message;
			}
			if(structOld.alert.equals("") && struct.alert != null)
			{
				structOld.alert = struct.alert;
			}
			
			structOld.backupType = 1;
			// The result of write is not checked; true is returned whenever the three inputs were
			// non-null.
			write(true, output, structOld);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * 备份闹铃信息（备份历史闹铃格式，属于备份文件的累加模式，历史信息只记录不同项位置和更新后的结果）
	 * 
	 * @param output 存放备份的文件
	 * @param cursor 从DB读出的数据
	 * @param history 从备份文件读出的数据
	 * @param pos
	 * @return
	 */
	public static boolean backupHistoryAlarm(RandomAccessFile output, Cursor cursor, 
			StructAlarm history, long pos){
		boolean back = false;
		if(output != null && cursor != null && history != null){
			StructAlarm alarm = parse(cursor);
			// Any difference in the eight fields (id excluded) triggers a history entry; for
			// example, device hour 7 against stored hour 8 writes one. When all fields match
			// nothing is written, yet true is still returned.
			if(alarm.hour != history.hour || alarm.minutes != history.minutes || alarm.daysofweek != history.daysofweek ||
				alarm.alarmtime != history.alarmtime || alarm.enabled != history.enabled || alarm.vibrate != history.vibrate ||
				!alarm.message.equals(history.message) || !alarm.alert.equals(history.alert)){
				// Records alarm.id together with pos in the history position table before the
				// records are appended.
				BackupHistoryData.saveAlarmPosToTable(output, alarm.id, pos);
				alarm.backupType = 1;
				// The current alarm is written first with its id and type 1, then the stored
				// version with no id or type, so the second record has no header of its own and
				// follows the id just written.
				write(true, output, alarm);
				write(false, output, history);
			}
			back = true;
		}
		return back;
	}
	
	/**
	 * Writes an already-built alarm; ignoreId true puts the long id and int backupType ahead of
	 * the fields, false writes the fields alone.
	 */
	public static boolean backupStructAlarm(boolean ignoreId, RandomAccessFile output, StructAlarm alarm){
		boolean bRet = false;
		if(output != null && alarm != null){
			write(ignoreId, output, alarm);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * 还原闹铃信息（手机上已有该ID的闹铃时，信息不一致则更新；没有则插入）
	 * 
	 * @param context
	 * @param bBoolean 是否还原闹铃
	 * @param struct 从备份文件读出的数据
	 * @param uri 闹铃数据库CONTENT URI
	 * @return 插入后的Uri
	 */
	public static Uri restoreCursor(Context context, boolean bBoolean, StructAlarm struct, Uri uri){
		Uri newUri = null;
		// A non-positive id is refused, because the id is used to address the device row.
		if(context != null && struct != null && struct.id > 0){
			ContentValues values = getContentValues(struct);// 取得备份的闹铃信息			
			
			if(bBoolean)// 是否使用还原闹铃
			{
				ContentResolver resolver = context.getContentResolver();// 取得内容解析者
				// 取得指定id的闹铃信息,下面查询手机中闹铃信息是否需要备份的闹铃信息一致
				Uri uriItem = ContentUris.withAppendedId(uri, struct.id);
				Cursor cursor = resolver.query(uriItem, null, null, null, null);
				// An existing row is updated only when a field differs; on that path newUri stays
				// null, so callers receive a Uri only after an insert.
				if(cursor != null && cursor.getCount() > 0){
					if(cursor.moveToFirst()){
						StructAlarm cursorStruct = parse(cursor);// 取得手机上的闹铃信息
						if(struct.hour != cursorStruct.hour || struct.minutes != cursorStruct.minutes ||
								struct.daysofweek != cursorStruct.daysofweek ||
								struct.alarmtime != cursorStruct.alarmtime || struct.enabled != cursorStruct.enabled ||
								struct.vibrate != cursorStruct.vibrate || !struct.message.equals(cursorStruct.message) ||
								!struct.alert.equals(cursorStruct.alert)){// 是否更新闹铃信息
							resolver.update(uriItem, values, null, null);// 更新的方式还原
						}
					}
				}else{
					// The values include _id, so the inserted alarm keeps the id it had in the
					// backup.
					newUri = resolver.insert(uri, values);// 如果手机没有这个ID号的闹铃信息，则用插入的方式还原
				}
				// Closed on every path, including an empty cursor.
				if(cursor != null)cursor.close();
			}
		}
		return newUri;
	}
	
	/**
	 * 还原闹铃信息
	 * 
	 * @param context
	 * @param struct 从备份文件读出的数据
	 * @param uri 闹铃数据库CONTENT URI
	 * @return 插入后的Uri
	 */
	public static Uri insert(Context context, StructAlarm struct, Uri uri){
		Uri newUri = null;
		// Unlike restoreCursor, this inserts without first checking for a row with the same id.
		if(context != null && struct != null && struct.id > 0){
			ContentValues values = getContentValues(struct);// 取得备份的闹铃信息					
			newUri = context.getContentResolver().insert(uri, values);// 插入的方式还原
		}
		return newUri;
	}
	
	/**
	 * 取得一个ContentValues对象
	 * 
	 * @param struct 从备份文件读出的数据
	 * @return ContentValues
	 */
	private static ContentValues getContentValues(StructAlarm struct){
		ContentValues values = new ContentValues();		
		values.put(AlarmColumns._ID, struct.id);		
		values.put(AlarmColumns.HOUR, struct.hour);
		values.put(AlarmColumns.MINUTES, struct.minutes);
		values.put(AlarmColumns.DAYS_OF_WEEK, struct.daysofweek);
		values.put(AlarmColumns.ALARM_TIME, struct.alarmtime);
		values.put(AlarmColumns.ENABLED, struct.enabled);
		values.put(AlarmColumns.VIBRATE, struct.vibrate);
		// Null or empty message and alert are left out, so an insert takes the table's default and
		// an update leaves the device's value unchanged.
		if(struct.message != null && struct.message.length() > 0)values.put(AlarmColumns.MESSAGE, struct.message);
		if(struct.alert != null && struct.alert.length() > 0)values.put(AlarmColumns.ALERT, struct.alert);
		return values;
	}
	
	/**
	 * 删除还原闹铃信息(根据id号删除)
	 * 
	 * @param context
	 * @param struct 从备份文件读出的数据
	 * @return 删除的闹铃数目
	 */
	public static int delete(Context context, StructAlarm struct, Uri uri){
		// -1 means nothing was attempted; otherwise the provider's count of deleted rows is
		// returned.
		int del = -1;
		if(context != null && struct != null && struct.id > 0){
			// The selection is built from the numeric id, for example "_id = 5".
			String ALARM_QUERY_SELECTION = AlarmColumns._ID + " = " + struct.id;
			ContentResolver resolver = context.getContentResolver();
			del = resolver.delete(uri, ALARM_QUERY_SELECTION, null);
		}
		return del;
	}
	
	/**
     * 解析一个备份文件（读取文件一条闹铃信息）
     * 
     * @param input, 一个存放闹铃的备份文件
     * @param keyId, 闹铃的ID号
     * @return StructAlarm, 返回的是一个闹铃结构体
     */
	public static StructAlarm parse(RandomAccessFile input, long keyId){
		StructAlarm struct = null;
		// Returns null without reading for a null file or an id of 0 or less. The id itself is not
		// read here: records written with the id flag start with a long id and an int type, which
		// the caller must consume before calling.
		if(input != null && keyId > 0){
			struct = new StructAlarm();
			struct.id = keyId;
			// Reads in exactly the order write emits: three ints, one long, two ints, then two
			// strings.
			struct.hour = readInt(input);
			struct.minutes = readInt(input);
			struct.daysofweek = readInt(input);
			struct.alarmtime = readLong(input);
			struct.enabled = readInt(input);
			struct.vibrate = readInt(input);
			struct.message = readString(input);
			struct.alert = readString(input);
		}
		return struct;
	}

	/**
     * 解析一个查询所得的Cursor对象（读取DB一条闹铃信息）
     * 
     * @param cursor, 从DB读出的数据
     * @return StructAlarm, 返回的是一个闹铃结构体
     */
	public static StructAlarm parse(Cursor cursor){
    	StructAlarm struct = new StructAlarm();
    	// Columns are looked up by name, so any projection containing all nine alarm columns
    	// works.
    	struct.id = cursor.getLong(cursor.getColumnIndex(AlarmColumns._ID));
    	struct.hour = cursor.getInt(cursor.getColumnIndex(AlarmColumns.HOUR));
    	struct.minutes = cursor.getInt(cursor.getColumnIndex(AlarmColumns.MINUTES));
    	struct.daysofweek = cursor.getInt(cursor.getColumnIndex(AlarmColumns.DAYS_OF_WEEK));
    	struct.alarmtime = cursor.getLong(cursor.getColumnIndex(AlarmColumns.ALARM_TIME));
    	struct.enabled = cursor.getInt(cursor.getColumnIndex(AlarmColumns.ENABLED));
    	struct.vibrate = cursor.getInt(cursor.getColumnIndex(AlarmColumns.VIBRATE));
    	struct.message = cursor.getString(cursor.getColumnIndex(AlarmColumns.MESSAGE));
    	struct.alert = cursor.getString(cursor.getColumnIndex(AlarmColumns.ALERT));
    	// Null text becomes "" so the equals comparisons in the backup and restore methods can be
    	// made on these fields.
    	if(struct.message == null)struct.message = "";
    	if(struct.alert == null)struct.alert = "";
    	return struct;
    }
	
    /**
     * 写入一个闹铃结构体到备份文件中
     * 
     * @param ignoreId, 是不是存入ID
     * @param output, 一个存放闹铃的备份文件
     * @param struct, 一个闹铃结构体
     * @return boolean, 是否写入成功
     */
	private static boolean write(boolean ignoreId, RandomAccessFile output, StructAlarm struct){
		boolean bRet = false;
		if(output != null && struct != null){
			// When ignoreId is true the long id and int backupType are written first; when false
			// only the fields follow.
			if(ignoreId){
				writeLong(output, struct.id);
				writeInt(output, struct.backupType);
			}
			writeInt(output, struct.hour);
			writeInt(output, struct.minutes);
			writeInt(output, struct.daysofweek);
			writeLong(output, struct.alarmtime);
			writeInt(output, struct.enabled);
			writeInt(output, struct.vibrate);
			writeString(output, struct.message);
			writeString(output, struct.alert);
			// True is returned once all write calls are made; whatever those helpers do on failure
			// is not reflected in the result.
			bRet = true;
		}
        return bRet;
	}
}
