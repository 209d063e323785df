/*
 * Moves call log entries between the system call log provider, StructCallLog objects and a binary
 * backup file. Cursor rows are read by fixed column indices that match the mCallCols projection,
 * and null text columns become empty strings. write stores the eight data fields in a fixed order,
 * optionally preceded by the id and backupType, and parse(RandomAccessFile) reads those fields
 * back in the same order with the id supplied by the caller. Restore uses the ContentResolver to
 * insert a row by id, to update it when any field differs, or to delete it by id.
 */
package com.mellenia.backup.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructCallLog;

import java.io.RandomAccessFile;

public class BackupCallLog extends BackupDataStream implements BackupUtils.Defs {

	// 调试用
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	private static final String TAG = "BackupCallLog";
	
	/***********************************************************************
	 * 通话记录的列名及其在查询结果中的位置
	 ***********************************************************************/
	public static class CallColumns implements BaseColumns {
		public static final String TYPE = "type";
		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String NEW = "new";
		public static final String CACHED_NAME = "name";
		public static final String CACHED_NUMBER_TYPE = "numbertype";
		public static final String CACHED_NUMBER_LABEL = "numberlabel";
		
		/**
		 * Each index is the column's position in mCallCols, so reordering that array without
		 * changing these numbers makes parse(Cursor) read the wrong columns.
		 */
		public static final int CALL_ID 				= 0;
		public static final int CALL_TYPE 				= 1;
		public static final int CALL_NUMBER 			= 2;
		public static final int CALL_DATE 				= 3;
		public static final int CALL_DURATION 			= 4;
		public static final int CALL_NEW 				= 5;
		public static final int CALL_CACHED_NAME 		= 6;
		public static final int CALL_CACHED_NUMBER_TYPE 	= 7;
		public static final int CALL_CACHED_NUMBER_LABEL 	= 8;
	}

	/***********************************************************************
	 * 查询通话记录的列
	 ***********************************************************************/
	public static final String[] mCallCols = new String[] {
			CallColumns._ID,
			CallColumns.TYPE,
			CallColumns.NUMBER,
			CallColumns.DATE,
			CallColumns.DURATION,
			CallColumns.NEW,
			CallColumns.CACHED_NAME,
			CallColumns.CACHED_NUMBER_TYPE,
			CallColumns.CACHED_NUMBER_LABEL
	};
	
	
	/**********************************************************************
	 * 执行备份全部
	 * 
	 * @param output
	 * @param c
	 **********************************************************************/
	public static boolean backupCursor(RandomAccessFile output, Cursor c) {
		boolean ret = false;
		StructCallLog obj;
		
		// Returns true whenever output and cursor are non-null, whatever the write does; only the
		// cursor's current row is written, so the caller moves the cursor.
		if (output != null && c != null) {
			ret = true;
			obj = parse(c);

			// This path tags the record with backupType 0, while backupSmartCalllog and
			// backupHistoryCalllog tag theirs with 1.
			obj.backupType = 0;
			
			write(true, output, obj);
		}
		return ret;
	}
	
	/**********************************************************************
	 * 
	 * @param output 		RandomAccessFile
	 * @param c 			Cursor
	 * @param obj 			StructCallLog
	 **********************************************************************/
	public static boolean backupSmartCalllog(RandomAccessFile output, Cursor c, StructCallLog obj) {
		boolean ret = false;
		
		// obj must be non-null, but the record written is parsed from the cursor's current row and
		// tagged with backupType 1.
		if (output != null && c != null && obj != null) {
			ret = true;
			StructCallLog objCurrent;
			
			objCurrent = parse(c);
			objCurrent.backupType = 1;
			
			write(true, output, objCurrent);
		}
		return ret;
	}
	
	
	/**********************************************************************
	 * 
	 * @param output 		RandomAccessFile
	 * @param obj 			StructCallLog
	 **********************************************************************/
	public static boolean backupStructCalllog(boolean bWriteIdType, RandomAccessFile output, StructCallLog obj) {
		boolean ret = false;
		
		// obj is written with its own id and existing backupType as the header.
		if (output != null && obj != null) {
			ret = true;
			write(true, output, obj);
		}
		return ret;
	}
	
	
	/**********************************************************************
	 * 执行备份有变化的数据、或者新增数据
	 * 
	 * @param output
	 * @param c 			当前通话记录Cursor
	 * @param objDataInTable
	 * @param datetime
	 **********************************************************************/
	public static boolean backupHistoryCalllog(RandomAccessFile output, Cursor c, StructCallLog objDataInTable, long datetime) {
		boolean ret = false;
		StructCallLog current;
		
		if (output != null && c != null && objDataInTable != null) {
			ret = true;
			current = parse(c);
			
			// Compares the eight data fields but not the id; parse makes current's strings
			// non-null, and a null string in objDataInTable makes equals return false, which
			// counts as a change.
			if((current.type 				!= objDataInTable.type)
					|| (!current.number.equals(objDataInTable.number))
					|| (current.date 			!= objDataInTable.date)
					|| (current.duration 		!= objDataInTable.duration)
					|| (current.news 			!= objDataInTable.news)
					|| (!current.cachedname.equals(objDataInTable.cachedname))
					|| (current.cachednumbertype 	!= objDataInTable.cachednumbertype)
					|| (!current.cachednumberlabel.equals(objDataInTable.cachednumberlabel))
					){
				// Called with output before either write, so it runs while the file sits at the
				// start of this changed record.
				BackupHistoryData.saveCalllogPosToTable(output, current.id, datetime);
				
				current.backupType = 1;
				
				// The current row is written with its id/backupType header, and the stored copy
				// follows without one, so a reader must expect this header-less second record
				// after each backupType 1 record.
				write(true, output, current);
				
				write(false, output, objDataInTable);
			}
			
		}
		return ret;
	}
	
	/**********************************************************************
	 * 通过Cursor执行恢复
	 *
	 * @param context
	 * @param bHasCallLog
	 * @param obj
	 **********************************************************************/
	public static Uri restoreCursor(Context context, boolean bHasCallLog, StructCallLog obj) {
		Uri value = null;
		
		// An id of zero or less, or a null context or object, returns null without touching the
		// provider.
		if (context != null && obj != null && obj.id > 0) {
			ContentValues args = getContentValues(obj);
			
			// When bHasCallLog is false nothing is restored and null is returned.
			if (bHasCallLog) {
				ContentResolver resolver = context.getContentResolver();
				Uri uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, obj.id);
				Cursor c = resolver.query(uri, BackupCallLog.mCallCols, null, null, null);
				
				// No row with this id, so insert; args carry _ID, so the restored row keeps the
				// backed-up id.
				if (c == null || c.getCount() == 0) {
					value = resolver.insert(CallLog.Calls.CONTENT_URI, args);
				} else {
					c.moveToFirst();
					StructCallLog current = parse(c);
					
					// Normalised so the equals calls below cannot throw; current was already
					// normalised by parse.
					if (obj.number 		== 	null) obj.number 		= "";
					if (obj.cachedname 	== 	null) obj.cachedname 	= "";
					if (obj.cachednumberlabel 	== 	null) obj.cachednumberlabel 	= "";
					
					
					// An existing row is updated only when some field differs, and both update and
					// no-change return null, so a non-null result means an insert was made.
					if (!(obj.type 			== current.type) ||
						!(obj.number.equals(current.number)) ||
						!(obj.date 			== current.date) ||
						!(obj.duration 		== current.duration) ||
						!(obj.news 			== current.news) ||
						!(obj.cachedname.equals(current.cachedname)) ||
						!(obj.cachednumbertype 	== current.cachednumbertype) ||
						!(obj.cachednumberlabel.equals(current.cachednumberlabel))
							) {
						resolver.update(uri, args, null, null);
					} else {
						value = null;
					}
				}
				
				if (c != null) c.close();
			}
		}
		return value;
	}
	
	/**********************************************************************
	 * 恢复通话记录
	 * 
	 * @param context
	 * @param obj
	 **********************************************************************/
	public static Uri insert(Context context, StructCallLog obj) {
		Uri value = null;
		
		// Inserts without checking for an existing row with the same id, unlike restoreCursor.
		if (context != null && obj != null && obj.id > 0) {
			ContentValues args = getContentValues(obj);
			value = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, args);
		}
		return value;
	}
	
	/**********************************************************************
	 * 从数据库中删除Item
	 * 
	 * @param context
	 * @param obj
	 **********************************************************************/
	public static int delete(Context context, StructCallLog obj) {
		int ret = -1;
	
		if (context != null && obj != null && obj.id > 0) {
			// The where clause is built from the numeric id; failed preconditions return -1,
			// otherwise the provider's count of deleted rows is returned.
			String where = CallLog.Calls._ID + " = " + obj.id;
			ret = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, null);
		}
		return ret;
	}
	
	/**********************************************************************
	 *
	 * @param in 			RandomAccessFile
	 * @param nContactID 	long
	 **********************************************************************/
	public static StructCallLog parse(RandomAccessFile in, long nContactID) {
		StructCallLog obj = null;
		
		// The id is not read from the file, so the caller must already have consumed any
		// id/backupType header; fields are read in the exact order write emits them.
		if (in != null && nContactID > 0) {
			obj = new StructCallLog();
			
			obj.id = nContactID;
			
			obj.type 				= readInt(in);
			obj.number 				= readString(in);
				
			obj.date 				= readLong(in);
			obj.duration 			= readLong(in);
			obj.news 				= readInt(in);
			obj.cachedname 			= readString(in);
			obj.cachednumbertype 	= readInt(in);
			obj.cachednumberlabel 	= readString(in);
			
		}
		return obj;
	}
	
	/**********************************************************************
	 * 
	 * @param c 	Cursor
	 **********************************************************************/
	public static StructCallLog parse(Cursor c) {
		StructCallLog obj = null;
		
		if (c != null) {
			obj = new StructCallLog();
	
			// Assumes the cursor was queried with the mCallCols projection; any other column order
			// misreads every field.
			obj.id 				= c.getLong(CallColumns.CALL_ID);
			
			obj.type 			= c.getInt(CallColumns.CALL_TYPE);
			obj.number 			= c.getString(CallColumns.CALL_NUMBER);
			
			obj.date 			= c.getLong(CallColumns.CALL_DATE);
			obj.duration 		= c.getLong(CallColumns.CALL_DURATION);
			obj.news 			= c.getInt(CallColumns.CALL_NEW);
			obj.cachedname 		= c.getString(CallColumns.CALL_CACHED_NAME);
			obj.cachednumbertype 		= c.getInt(CallColumns.CALL_CACHED_NUMBER_TYPE);
			obj.cachednumberlabel 		= c.getString(CallColumns.CALL_CACHED_NUMBER_LABEL);
			
			// Null text columns become "" so later equals comparisons and writeString calls always
			// get a non-null string.
			if (obj.number 		== 	null) obj.number 		= "";
			if (obj.cachedname 	== 	null) obj.cachedname 	= "";
			if (obj.cachednumberlabel 	== 	null) obj.cachednumberlabel 	= "";
			
		}
		return obj;
	}
	
	/**********************************************************************
	 * write data to output
	 * 
	 * @param 	output 	RandomAccessFile
	 * @param 	obj 		StructCallLog
	 **********************************************************************/
	private static boolean write(boolean bWriteIdType, RandomAccessFile output, StructCallLog obj) {
		boolean ret = false;
		
		if (output != null && obj != null) {

			// Normalises obj in place, so the caller's object loses its nulls as a side effect.
			if (obj.number 		== 	null) obj.number 		= "";
			if (obj.cachedname 	== 	null) obj.cachedname 	= "";
			if (obj.cachednumberlabel 	== 	null) obj.cachednumberlabel 	= "";
	
			// With bWriteIdType true the record is id, backupType, then the data fields; with
			// false only the data fields are written, as for the stored copy in
			// backupHistoryCalllog.
			if (bWriteIdType) {
				writeLong(output, obj.id);
				
				writeInt(output, obj.backupType);
			}
			
			writeInt(output, obj.type);
			writeString(output, obj.number);
			
			writeLong(output, obj.date);
			writeLong(output, obj.duration);
			writeInt(output, obj.news);
			writeString(output, obj.cachedname);
			writeInt(output, obj.cachednumbertype);
			writeString(output, obj.cachednumberlabel);
			
			ret = true;
		}
		return ret;
	}

	/**********************************************************************
	 * 
	 * @param obj
	 **********************************************************************/
	private static ContentValues getContentValues(StructCallLog obj) {
		ContentValues args = new ContentValues();
		// _ID is included so an insert recreates the row under its original id.
		args.put(CallColumns._ID, 		obj.id);
		args.put(CallColumns.TYPE, 		obj.type);
		
		
		// Blank or whitespace-only strings are left out of the values, so an insert falls back to
		// the provider's default for that column and an update leaves the existing value
		// unchanged.
		if (obj.number != null && !obj.number.trim().equals(""))
			args.put(CallColumns.NUMBER, obj.number);
			
		args.put(CallColumns.DATE, 		obj.date);
		args.put(CallColumns.DURATION, 	obj.duration);
		args.put(CallColumns.NEW, 		obj.news);
		if (obj.cachedname != null && !obj.cachedname.trim().equals(""))
			args.put(CallColumns.CACHED_NAME, obj.cachedname);
		
		
		args.put(CallColumns.CACHED_NUMBER_TYPE, obj.cachednumbertype);
		
		if (obj.cachednumberlabel != null && !obj.cachednumberlabel.trim().equals(""))
			args.put(CallColumns.CACHED_NUMBER_LABEL, obj.cachednumberlabel);
		
		return args;
	}
	
}
