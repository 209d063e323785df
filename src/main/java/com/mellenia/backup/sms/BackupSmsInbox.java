/*
 * Backs up rows of the SMS inbox provider into a file and restores them. Each record comes from a
 * Cursor row read by position into a StructSmsInbox, and write lays its fields out with the
 * inherited stream helpers. parse(RandomAccessFile, long) expects the same field order when
 * reading a record back. The three backup variants store a straight copy, a copy whose blank text
 * is filled from a given struct, or a changed row paired with a second struct. Restore compares a
 * backed-up struct with the live row of the same id to decide between insert and update.
 */
package com.mellenia.backup.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructSmsInbox;

import java.io.RandomAccessFile;

public class BackupSmsInbox extends BackupDataStream implements BackupUtils.Defs
{
	private static final boolean DBG = false;
	private static final String TAG = "BackupSmsIndex";
	
	public static final String DEF_SORT_ORDER = SmsColumns._ID + " ASC";
	public static final String DATA_SORT_ORDER = SmsColumns.DATE + " ASC";
	
	/**
	 * The position of each name here is the index parse(Cursor) uses, so entries 0 to 12 must keep
	 * the order of SMS_ID through SMS_LOCKED.
	 */
	public static final String[] mSmsCols = new String[]
	{
		SmsColumns._ID,	
		SmsColumns.THREAD_ID,
		SmsColumns.ADDRESS,
		SmsColumns.DATE,
		SmsColumns.PROTOCOL,
		SmsColumns.READ,
		SmsColumns.STATUS,
		SmsColumns.TYPE,
		SmsColumns.REPLAY_PATH_PRESENT,
		SmsColumns.SUBJECT,
		SmsColumns.BODY,
		SmsColumns.SERVICE_CENTER,
		SmsColumns.LOCKED,
	};

	public static class SmsColumns implements BaseColumns
	{
		public static final String THREAD_ID = "thread_id";
		
		public static final int SMS_ID = 0;
		public static final int SMS_THREAD_ID = 1;
		public static final int SMS_ADDRESS = 2;
		public static final int SMS_DATE = 3;
		public static final int SMS_PROTOCOL = 4;
		public static final int SMS_READ = 5;
		public static final int SMS_STATUS = 6;
		public static final int SMS_TYPE = 7;
		public static final int SMS_REPLAY_PATH_PRESENT = 8;
		public static final int SMS_SUBJECT = 9;
		public static final int SMS_BODY = 10;
		public static final int SMS_SERVICE_CENTER = 11;
		public static final int SMS_LOCKED = 12;
		public static final int SMS_ERROR_CODE = 13;
		public static final int SMS_SEEN = 14;
		public static final int SMS_PERSION = 15;

		public static final String _ID = BaseColumns._ID;
		public static final String ADDRESS = "address";
		public static final String PERSION = "person";
		public static final String DATE = "date";
		public static final String READ = "read";
		public static final String STATUS = "status";
		public static final String TYPE = "type";
		public static final String REPLAY_PATH_PRESENT = "reply_path_present";
		public static final String SUBJECT = "subject";
		public static final String BODY = "body";
		public static final String SERVICE_CENTER = "service_center";
		public static final String LOCKED = "locked";
		public static final String ERROR_CODE = "error_code";
		public static final String PROTOCOL = "protocol";
		public static final String SEEN = "seen";
	}
		

	
	/**
	 * Produces a header record with backupType 0 from the row the cursor currently points at. It
	 * gives false only for a null file or cursor, since the result of write is ignored.
	 */
	public static boolean backupCursor(RandomAccessFile mOutput, Cursor cursor)
	{
		boolean ret = false;
		
		if(mOutput != null && cursor != null)
		{
			StructSmsInbox obj = parse(cursor);
			obj.backupType = 0;
			write(true, mOutput, obj);
			
			ret = true;
		}
		
		return ret;
	}
	

	/**
	 * Writes the row with backupType 1, borrowing address, subject or body from intent only where
	 * the row has an empty string and intent has a non-empty one. For example, a row address of ""
	 * and an intent address of "555" give "555", while a row subject of "hi" stays "hi" whatever
	 * intent holds.
	 */
	public static boolean backupSmartInbox(RandomAccessFile mOutput, Cursor cursor, StructSmsInbox intent)
	{
		boolean ret = false;
		
		if(mOutput != null && cursor != null && intent != null)
		{
			StructSmsInbox obj = parse(cursor);
			
			if(obj.address.equals(""))
			{
				if(intent.address != null && !intent.address.equals(""))
				{
					obj.address = intent.address;
				}
			}

			if(obj.subject.equals(""))
			{
				if(intent.subject != null && !intent.subject.equals(""))
				{
					obj.subject = intent.subject;
				}
			}
			if(obj.body.equals(""))
			{
				if(intent.body != null && !intent.body.equals(""))
				{
					obj.body = intent.body;
				}
			}

			obj.backupType = 1;
			write(true, mOutput, obj);
			
			ret = true;
		}
		
		return ret;
	}

	
	/**
	 * Passes intent straight to write. Leaving out the header lets the record follow another
	 * record as the second half of a pair.
	 */
	public static boolean backupStructInbox(boolean bWriteIdType, RandomAccessFile mOutput, StructSmsInbox intent)
	{
		boolean ret = false;
		
		if(mOutput != null && intent != null)
		{
			write(bWriteIdType, mOutput, intent);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * The chain of checks ends at the first field that differs: address, then date, protocol,
	 * read, status, type, reply_path_present, subject, body and locked. A difference produces two
	 * records, the row with header and backupType 1 followed by intent without header. Identical
	 * data produces no output but still returns true.
	 */
	public static boolean backupHistoryInbox(RandomAccessFile mOutput, Cursor cursor, StructSmsInbox intent)
	{
		boolean ret = false;
		
		if(mOutput != null && cursor != null && intent != null)
		{
			StructSmsInbox obj = parse(cursor);

			boolean bSame = true;
			if(!obj.address.equals(intent.address))//check the phone number.
			{
				bSame = false;
			}
			else if(obj.date != intent.date)//check the date.
			{
				bSame = false;
			}
			else if(obj.protocol !=  intent.protocol)//check the protocol.
			{
				bSame = false;
			}
			else if(obj.read != intent.read)//check whether it read.
			{
				bSame = false;
			}
			else if(obj.status != intent.status)//check the status.
			{
				bSame = false;
			}
			else if(obj.type != intent.type)//check the type.
			{
				bSame = false;
			}
			else if(obj.reply_path_present !=  intent.reply_path_present)//check the replay_path.
			{
				bSame = false;
			}
			else if(!obj.subject.equals(intent.subject))//check the subject.
			{
				bSame = false;
			}
			else if(!obj.body.equals(intent.body))//check the body.
			{
				bSame = false;
			}
			else if(obj.locked != intent.locked)//check the locked.
			{
				bSame = false;
			}
			
			if(!bSame)
			{
				obj.backupType = 1;
				write(true, mOutput, obj);
				write(false, mOutput, intent);
			}
			
			ret = true;
		}
		
		return ret;
	}
	
	
	/**
	 * A false bRemoveRepeatData or an id of zero or less writes nothing and gives null. Otherwise
	 * the row with the same id is inserted if missing or updated if any compared field differs.
	 * The return is the insert Uri, or null when the row was updated or left alone.
	 */
	public static Uri restoreCursor(Context context, boolean bRemoveRepeatData, StructSmsInbox object)
	{
		Uri ret = null;
		
		if(context != null && object != null && object.id > 0)
		{
			ContentValues cv = getContentValues(object);					
			
			if(bRemoveRepeatData)
			{
				ContentResolver resolver = context.getContentResolver();
				
				//check the sms data.
				Uri checkUri = ContentUris.withAppendedId(URI_SMSINBOX, object.id);
				// The projection is mSmsCols so that parse(query) reads the columns at the
				// positions it expects.
				Cursor query = resolver.query(checkUri, BackupSmsInbox.mSmsCols, null, null, null);
				if(query == null || query.getCount() == 0)//not exist.
				{
					ret = resolver.insert(URI_SMSINBOX, cv);
				}
				else if(query.moveToFirst())//exist, checking the data whether is same, update it.
				{
					StructSmsInbox structSms = BackupSmsInbox.parse(query);
					// The text fields of object are called on directly, so they must not be null.
					// Structs from parse(Cursor) or from write already satisfy this.
					if(!object.address.equals(structSms.address)//check the phone number.
							|| object.date != structSms.date//check the date.
							|| object.protocol !=  structSms.protocol//check the protocol.
							|| object.read != structSms.read//check whether it read.
							|| object.status != structSms.status//check the status.
							|| object.type != structSms.type//check the type.
							|| object.reply_path_present !=  structSms.reply_path_present//check the replay_path.
							|| !object.subject.equals(structSms.subject)//check the subject.
							|| !object.body.equals(structSms.body)//check the body.
							|| object.service_center != structSms.service_center//check the service center.
							|| object.locked != structSms.locked)//check the locked.
					{
						resolver.update(checkUri, cv, null, null);
					}
				}
				
				// The cursor is closed before notifyChange on every branch, and observers of the
				// id's Uri are told even when nothing changed.
				if(query != null) query.close();
			
				resolver.notifyChange(checkUri, null);
			}		
		}
		
		return ret;
	}
	

	public static Uri insert(Context context, StructSmsInbox object)
	{
		Uri ret = null;
		
		if(context != null && object != null && object.id > 0)
		{
			ContentValues cv = getContentValues(object);					
			
			ContentResolver resolver = context.getContentResolver();
			ret = resolver.insert(URI_SMSINBOX, cv);
		}
		
		return ret;
	}
	

	/**
	 * Passes the id as a literal where clause; id 7, for example, becomes "_id = 7" against
	 * URI_SMS. Returns -1 if the guard fails, otherwise the resolver's count.
	 */
	public static int delete(Context context, StructSmsInbox object)
	{
		int ret = -1;
		
		if(context != null && object != null && object.id > 0)
		{
			String _id = "_id = " + object.id;
			
			ContentResolver resolver = context.getContentResolver();
			ret = resolver.delete(URI_SMS, _id, null);
		}
		
		return ret;
	}
	

	/**
	 * Mirrors write from thread_id onward and takes the id from the caller. Because it reads
	 * neither id nor backupType, the stream position must already be past any header. A null
	 * stream or an id of zero or less returns null without reading.
	 */
	public static StructSmsInbox parse(RandomAccessFile mInput, long id)
	{
		StructSmsInbox obj = null;
		
		if(mInput != null && id > 0)
		{
			obj = new StructSmsInbox();
			obj.id = id;
			obj.thread_id = readInt(mInput);
			obj.address = readString(mInput);
			obj.date = readLong(mInput);
			obj.protocol = readInt(mInput);
			obj.read = readInt(mInput);
			obj.status = readInt(mInput);
			obj.type = readInt(mInput);
			obj.reply_path_present = readInt(mInput);
			obj.subject = readString(mInput);
			obj.body = readString(mInput);
			obj.service_center = readInt(mInput);
			obj.locked = readInt(mInput);
		}

		return obj;
	}
	
	/**
	 * Reads each column by its index in mSmsCols. Null text is then turned into "" so later equals
	 * calls on address, subject and body cannot throw.
	 */
	public static StructSmsInbox parse(Cursor cursor)
	{
		StructSmsInbox obj = null;
		
		if(cursor != null)
		{
			obj = new StructSmsInbox();
			
			obj.id = cursor.getLong(SmsColumns.SMS_ID);
			obj.thread_id = cursor.getInt(SmsColumns.SMS_THREAD_ID);
			obj.address = cursor.getString(SmsColumns.SMS_ADDRESS);			
			obj.date = cursor.getLong(SmsColumns.SMS_DATE);
			obj.protocol = cursor.getInt(SmsColumns.SMS_PROTOCOL);
			obj.read = cursor.getInt(SmsColumns.SMS_READ);		
			obj.status = cursor.getInt(SmsColumns.SMS_STATUS);
			obj.type = cursor.getInt(SmsColumns.SMS_TYPE);
			obj.reply_path_present = cursor.getInt(SmsColumns.SMS_REPLAY_PATH_PRESENT);
			obj.subject = cursor.getString(SmsColumns.SMS_SUBJECT);			
			obj.body = cursor.getString(SmsColumns.SMS_BODY);
			obj.service_center = cursor.getInt(SmsColumns.SMS_SERVICE_CENTER);
			obj.locked = cursor.getInt(SmsColumns.SMS_LOCKED);
			
			if(obj.address == null) obj.address = "";
			if(obj.subject == null) obj.subject = "";
			if(obj.body == null) obj.body = "";
		}
		
		return obj;
	}
	
	/**
	 * Writes the header of id (long) and backupType (int) only when bWriteIdType is set, then the
	 * twelve remaining fields in a fixed order. Any null text is first set to "" in the passed
	 * struct.
	 */
	private static boolean write(boolean bWriteIdType, RandomAccessFile mOutput, StructSmsInbox intent)
	{
		boolean ret = false;
		
		if(mOutput != null && intent != null)
		{
			if(intent.address == null) intent.address = "";
			if(intent.subject == null) intent.subject = "";
			if(intent.body == null) intent.body = "";
			
			if(bWriteIdType)
			{
				writeLong(mOutput, intent.id);
				writeInt(mOutput, intent.backupType);
			}
			
			writeInt(mOutput, intent.thread_id);
			writeString(mOutput, intent.address);
			writeLong(mOutput, intent.date);
			writeInt(mOutput, intent.protocol);
			writeInt(mOutput, intent.read);
			writeInt(mOutput, intent.status);
			writeInt(mOutput, intent.type);			
			writeInt(mOutput, intent.reply_path_present);			
			writeString(mOutput, intent.subject);
			writeString(mOutput, intent.body);
			writeInt(mOutput, intent.service_center);
			writeInt(mOutput, intent.locked);
			
			ret = true;
		}
		
		return ret;
	}

	
	/**
	 * Only text that is not blank after trim goes in, so an address of two spaces is left out. _id
	 * and every numeric column are put unconditionally.
	 */
	private static ContentValues getContentValues(StructSmsInbox object)
	{
		ContentValues cv = new ContentValues();
		
		cv.put(SmsColumns._ID, object.id);
		if(object.address != null && !object.address.trim().equals("")) cv.put(SmsColumns.ADDRESS, object.address);
		cv.put(SmsColumns.DATE, object.date);
		cv.put(SmsColumns.PROTOCOL, object.protocol);
		cv.put(SmsColumns.READ, object.read);
		cv.put(SmsColumns.STATUS, object.status);//status.
		cv.put(SmsColumns.TYPE, object.type);//type.
		cv.put(SmsColumns.REPLAY_PATH_PRESENT, object.reply_path_present);//replay_path.
		if(object.subject != null && !object.subject.trim().equals(""))cv.put(SmsColumns.SUBJECT, object.subject);
		if(object.body != null && !object.body.trim().equals(""))cv.put(SmsColumns.BODY, object.body);
		cv.put(SmsColumns.SERVICE_CENTER, object.service_center);
		cv.put(SmsColumns.LOCKED, object.locked);
		
		return cv;
	}

}
