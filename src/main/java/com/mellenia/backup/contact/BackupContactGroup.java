/*
 * Copies contact group rows from the Android Contacts provider into a RandomAccessFile backup
 * stream and restores them from it. Cursor rows become StructContactGroup objects through
 * parse(Cursor), which reads columns by the positions in GroupColumns and turns null strings into
 * "". write() then emits the fields in a fixed order, optionally preceded by the id and backup
 * type. parse(RandomAccessFile, long) reads that order back starting at the type, so the caller
 * must already have consumed the id. Restore and repair methods push a StructContactGroup back
 * into Groups.CONTENT_URI, keeping its original _ID.
 */
package com.mellenia.backup.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructContactGroup;

import java.io.RandomAccessFile;

public class BackupContactGroup extends BackupDataStream implements BackupUtils.Defs
{
	private static final String TAG = "BackupContactGroup";
	
	private static final boolean DBG = false;
	  	
	/**
	 * Projection whose order must match the GroupColumns index constants: parse(Cursor) reads by
	 * position, so any cursor passed to this class must carry these columns in this order.
	 */
	public static final String [] mGroupCols =
	{
		ContactsContract.Groups._ID,
		ContactsContract.Groups.TITLE,
		ContactsContract.Groups.NOTES,
		ContactsContract.Groups.SYSTEM_ID,
		ContactsContract.Groups.GROUP_VISIBLE,
		ContactsContract.Groups.DELETED,
		ContactsContract.Groups.SHOULD_SYNC,
	};
	
	/** [备份]从游标对象备份Contact组 */
	public static boolean backupCursor(RandomAccessFile stream, Cursor cursor)
	{
		boolean result = false;
		if(null != stream && null != cursor)
		{
			// Type 0 marks a plain copy of the row; the smart and history paths write 1 instead.
			StructContactGroup data = parse(cursor);
			data.backupType = 0;
			result = write(true, stream, data);
		}
		return result;
	}

	/** [备份]从游标对象备份Contact组 */
	public static boolean backupSmartGroup(RandomAccessFile stream, Cursor cursor, StructContactGroup data2)
	{
		boolean result;
		if(null != stream && null != cursor && null != data2)
		{
			StructContactGroup data = parse(cursor);
			
			// parse has already turned nulls into "", so an empty field here means the row had no
			// value; only the three strings fall back to data2, while the int flags always come
			// from the cursor.
			if(data.title.equals("") && data2.title != null) data.title = data2.title;
			if(data.note.equals("") && data2.note != null) data.note = data2.note;
			if(data.systemId.equals("") && data2.systemId != null) data.systemId = data2.systemId;
			
			data.backupType = 1;
			result = write(true, stream, data);
		}
		else
		{
			result = false;
		}
		return result;
	}

	/** [备份]从StructContactGroup对象备份Contact组 */
	public static boolean backupStructGroup(boolean bWriteIdType, RandomAccessFile stream, StructContactGroup data)
	{
		boolean result = false;
		if(null != stream && null != data)
		{
			result = write(bWriteIdType, stream, data);
		}
		return result;
	}

	/** [最新增量备份]从游标对象备份Contact组 */
	public static boolean backupHistoryGroup(RandomAccessFile stream, Cursor cursor, StructContactGroup data2, long datetime)
	{
		// Stays true when nothing changed, so callers cannot tell "no change" from "written"; only
		// a null argument yields false, and write results are ignored.
		boolean result = true;
		if(null != stream && null != cursor && null != data2)
		{
			StructContactGroup data = parse(cursor);
			
			// Any one differing field counts as a change; because parse normalises to "" while
			// data2 may hold null, a null string in data2 always compares as different.
			if(!data.title.equals(data2.title)
				|| !data.note.equals(data2.note)
				|| !data.systemId.equals(data2.systemId)
				|| data.visible != data2.visible
				|| data.deleted != data2.deleted
				|| data.shouldSync != data2.shouldSync)
			{
				// 如果行对象有新变化, 则更新位置表
				BackupHistoryData.saveContactGroupPosToTable(stream, data.id, datetime);
				
				// 将当前组对象的数据进行保存
				data.backupType = 1;
				// Order matters: the current row goes first with id and type header, then data2
				// follows with no header, so a reader must take the second record as headerless.
				write(true, stream, data);
				
				// 将新的组对象的数据进行保存
				write(false, stream, data2);
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/** [恢复]从StructContactGroup对象恢复Contact组 */
	public static Uri restoreCursor(Context context, StructContactGroup data2)
	{
		Uri result = null;
		// Ids of zero or less are refused and give null without touching the provider.
		if(null != context && null != data2 && data2.id > 0)
		{
			Cursor cursor = null;
			ContentValues values = getContentValues(data2);
			try
			{
				ContentResolver resolver = context.getContentResolver();
				Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, data2.id);
				cursor = resolver.query(groupUri, mGroupCols, null, null, null);
				// No row with this id: the values include _ID, so the inserted group keeps its
				// backed-up id and the new Uri is returned.
				if(null == cursor || cursor.getCount() == 0) 
				{
					result = resolver.insert(Groups.CONTENT_URI, values);
				}
				else
				{
					if(cursor.moveToFirst())
					{
						StructContactGroup data1 = parse(cursor);
						// An existing row is updated only if some field differs; in this branch
						// the result stays null whether or not an update ran, so non-null means an
						// insert happened.
						if(!data1.title.equals(data2.title)
							|| !data1.note.equals(data2.note)
							|| !data1.systemId.equals(data2.systemId)
							|| data1.visible != data2.visible
							|| data1.deleted != data2.deleted
							|| data1.shouldSync != data2.shouldSync)
						{
							result = null;
							resolver.update(groupUri, values, null, null);
						}
					}
				}
			}
			catch(IllegalArgumentException e)
			{
				// A provider rejection during query, insert or update is reported as null.
				result = null;
			}
			finally
			{
				// Closed here on every path, including after an exception.
				if(null != cursor) cursor.close();
			}
		}
		return result;
	}
	
	/** [修复]从StructContactGroup对象恢复丢失的Contact组 */
	public static Uri insert(Context context, StructContactGroup data)
	{
		Uri result = null;
		if(null != context && null != data && data.id > 0)
		{
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = getContentValues(data);
			// Unlike restoreCursor there is no existence check; the insert carries the backed-up
			// _ID.
			result = resolver.insert(Groups.CONTENT_URI, values);
		}
		return result;
	}
	
	/** [修复]从StructContactGroup对象删除失效的Contact组 */
	public static int delete(Context context, StructContactGroup data)
	{
		int result = -1;
		if(null != context && null != data && data.id > 0)
		{
			ContentResolver resolver = context.getContentResolver();
			// The id is a long, so concatenating it forms a numeric clause; the result is the
			// provider's count of deleted rows, or -1 when the input was refused.
			String where = BaseColumns._ID + " = " + data.id;
			result = resolver.delete(Groups.CONTENT_URI, where, null);
		}
		return result;
	}
	
	/** 从文件流读取Contact组 */
	public static StructContactGroup parse(RandomAccessFile stream, long id)
	{
		StructContactGroup result = null;
		if(null != stream)
		{
			// A non-positive id returns null without reading, leaving the stream position
			// unchanged.
			if(id > 0)
			{
				result = new StructContactGroup();
				result.id = id;
				result.backupType = readInt(stream);
				result.title = readString(stream);
				result.note = readString(stream);
				result.systemId = readString(stream);
				result.visible = readInt(stream);
				result.deleted = readInt(stream);
				result.shouldSync = readInt(stream);
			}
		}
		return result;
	}
	
	/** 从Cursor读取Contact组信息 */
    private static StructContactGroup parse(Cursor cursor)
    {
    	// Reads the cursor's current row, so the caller must have moved it onto a valid row first.
    	StructContactGroup result = new StructContactGroup();
    	result.id = cursor.getLong(GroupColumns.GROUP_ID);
    	result.title = cursor.getString(GroupColumns.GROUP_TITLE);
    	result.note = cursor.getString(GroupColumns.GROUP_NOTES);
    	result.systemId = cursor.getString(GroupColumns.GROUP_SYSTEM_ID);
    	result.visible = cursor.getInt(GroupColumns.GROUP_VISIBLE);
    	result.deleted = cursor.getInt(GroupColumns.GROUP_DELETED);
    	result.shouldSync = cursor.getInt(GroupColumns.GROUP_SHOULD_SYNC);
	    	
    	if(result.title == null) result.title = "";
    	if(result.note == null) result.note = "";
    	if(result.systemId == null) result.systemId = "";
    	
    	return result;
    }
    
    /** 备份Contact组 */
    private static boolean write(boolean bWriteIdType, RandomAccessFile stream, StructContactGroup data)
    {
    	boolean result;
    	if(null != stream && null != data)
    	{
    		// Nulls are replaced on the caller's object itself, so writeString always gets a
    		// non-null value.
    		if(TextUtils.isEmpty(data.title)) data.title = "";
    		if(TextUtils.isEmpty(data.note)) data.note = "";
    		if(TextUtils.isEmpty(data.systemId)) data.systemId = "";
    		// The id (long) and type (int) header is optional; a record written without it, as the
    		// second one in backupHistoryGroup, cannot be read by parse(RandomAccessFile, long),
    		// which expects the type first.
    		if(bWriteIdType)
    		{
	    		writeLong(stream, data.id); //写入组记录ID
	    		writeInt(stream, data.backupType); //写入备份类型
    		}
    		writeString(stream, data.title); //写入组名
    		writeString(stream, data.note); //写入组备注
    		writeString(stream, data.systemId); //写入系统编号
    		writeInt(stream, data.visible); //写入组可见度
    		writeInt(stream, data.deleted); //写入组删除标志
    		writeInt(stream, data.shouldSync); //写入是否同步标志
    		result = true;
    	}
    	else
    	{
    		result = false;
    	}
    	return result;
    }
    
    /** 获取Groups的ContentValues对象 */
    private static ContentValues getContentValues(StructContactGroup data2)
    {
    	ContentValues values = new ContentValues();
    	// Putting _ID makes inserts reuse the backed-up id instead of letting the provider choose
    	// one.
    	values.put(Groups._ID, data2.id);
    	values.put(Groups.TITLE, data2.title);
    	values.put(Groups.NOTES, data2.note);
    	values.put(Groups.SYSTEM_ID, data2.systemId);
    	values.put(Groups.GROUP_VISIBLE, data2.visible);
    	values.put(Groups.DELETED, data2.deleted);
    	values.put(Groups.SHOULD_SYNC, data2.shouldSync);
		return values;
    }
    
	/** 组表的列名及其在mGroupCols中的下标 */
	public static class GroupColumns implements BaseColumns
	{
		public static final String _ID = BaseColumns._ID;
		
		public static final int GROUP_ID = 0;

		public static final String TITLE = "title";
		
		public static final int GROUP_TITLE = 1;

		public static final String NOTES = "notes";
		
		public static final int GROUP_NOTES = 2;

		public static final String SYSTEM_ID = "system_id";
		
		public static final int GROUP_SYSTEM_ID = 3;

		public static final String VISIBLE = "group_visible";
		
		public static final int GROUP_VISIBLE = 4;

		public static final String DELETED = "deleted";
		
		public static final int GROUP_DELETED = 5;

		public static final String SHOULD_SYNC = "should_sync";
		
		public static final int GROUP_SHOULD_SYNC = 6;

		public static final String SUMMARY_COUNT = "summ_count";
		
		public static final String SUMMARY_WITH_PHONES = "summ_phones";
	}
}
