/*
 * Converts outbox SMS rows between the content provider, an in-memory StructSmsOutbox and a
 * sequential binary record in a RandomAccessFile. Backup methods read the cursor's current row
 * through parse(Cursor), may patch it, and pass it to write. write emits an optional id and
 * backupType header followed by twelve fields in a fixed order. parse(RandomAccessFile, long)
 * reads those twelve fields back in the same order. Restore methods turn a struct into
 * ContentValues and either insert it or update the row with the same id when a compared field
 * differs.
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
import com.mellenia.backup.parse.StructSmsOutbox;

import java.io.RandomAccessFile;

public class BackupSmsOutbox extends BackupDataStream implements BackupUtils.Defs
{
	private static final String	TAG	= "BackupSmsOutbox";
	private static final boolean DBG = false;
	
	/**
	 * Column names plus the positional indexes that parse(Cursor) reads by, so each index is only
	 * valid if the cursor's projection lists that column at the same position.
	 */
	public static class SmsColumns implements BaseColumns
	{
		public static final String _ID = "_id";
		public static final String THREAD_ID = "thread_id";
		public static final String ADDRESS = "address";
		public static final String PERSION = "person";
		public static final String DATE = "date";
		public static final String PROTOCOL = "protocol";
		public static final String READ = "read";
		public static final String STATUS = "status";
		public static final String TYPE = "type";
		public static final String REPLAY_PATH_PRESENT = "reply_path_present";
		public static final String SUBJECT = "subject";
		public static final String BODY = "body";
		public static final String SERVICE_CENTER = "service_center";
		public static final String LOCKED = "locked";
		public static final String ERROR_CODE = "error_code";
		public static final String SEEN = "seen";

		/**
		 * Indexes 0 to 12 follow the order of mSmsCols, while 13 to 15 have no entry in this
		 * class's projection and parse reads none of them.
		 */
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

	}

	/**
	 * Thirteen columns whose order must match SMS_ID through SMS_LOCKED, because parse reads by
	 * position and reordering one list without the other shifts every field read.
	 */
	public static final String[] mSmsCols = new String[] { SmsColumns._ID, SmsColumns.THREAD_ID,
			SmsColumns.ADDRESS, SmsColumns.DATE, SmsColumns.PROTOCOL, SmsColumns.READ, SmsColumns.STATUS,
			SmsColumns.TYPE, SmsColumns.REPLAY_PATH_PRESENT, SmsColumns.SUBJECT, SmsColumns.BODY,
			SmsColumns.SERVICE_CENTER, SmsColumns.LOCKED };

	public static final String		DEF_SORT_ORDER		= SmsColumns._ID + " ASC";
	public static final String		DATA_SORT_ORDER		= SmsColumns.DATE + " ASC";

	/**
	 * Writes the current row as a headed record with backupType 0. The cursor must already sit on
	 * a row. The result is false only for null arguments, since the result of write is not
	 * checked.
	 */
	public static boolean backupCursor(RandomAccessFile mOutput, Cursor mCursor)
	{
		boolean bRet = true;
		if (mOutput == null || mCursor == null)
		{
			bRet = false;
		}
		else
		{
			StructSmsOutbox object = parse(mCursor);
			object.backupType = 0;
			write(true, mOutput, object);
		}
		return bRet;
	}

	/**
	 * Writes the current row with backupType 1, first filling an empty address, subject or body
	 * from the supplied object. parse(Cursor) turns null strings into empty ones, so equals on
	 * temp never meets null. Example: a row body of "" with object.body "hi" is written as "hi". A
	 * non-empty row value is never replaced.
	 */
	public static boolean backupSmartOutbox(RandomAccessFile mOutput, Cursor mCursor, StructSmsOutbox object)
	{
		boolean bRet = true;
		if (mOutput == null || mCursor == null || object == null)
		{
			bRet = false;
		}
		else
		{
			StructSmsOutbox temp = parse(mCursor);

			if (temp.address.equals("") && (object.address != null) && !object.address.equals(""))
			{
				temp.address = object.address;
			}
			if (temp.subject.equals("") && (object.subject != null) && !object.subject.equals(""))
			{
				temp.subject = object.subject;
			}
			if (temp.body.equals("") && (object.body != null) && !object.body.equals(""))
			{
				temp.body = object.body;
			}
			temp.backupType = 1;
			write(true, mOutput, temp);
		}
		return bRet;
	}

	/**
	 * Writes a caller-built struct unchanged apart from null strings. With bWriteIdType false,
	 * only the twelve data fields are written, with no id or backupType header.
	 */
	public static boolean backupStructOutbox(boolean bWriteIdType, RandomAccessFile mOutput,
			StructSmsOutbox object)
	{
		boolean bRet = true;
		if (mOutput == null || object == null)
		{
			bRet = false;
		}
		else
		{
			write(bWriteIdType, mOutput, object);
		}
		return bRet;
	}

	/**
	 * Compares the current row with a stored struct on ten fields, leaving out thread_id and
	 * service_center. When any of them differs, it writes the row as a headed record with
	 * backupType 1 and then the stored struct with no header, so a reader must take the second
	 * twelve-field block straight after the first. When nothing differs, nothing is written and
	 * the result is still true.
	 */
	public static boolean backupHistoryOutbox(RandomAccessFile mOutput, Cursor mCursor,
			StructSmsOutbox object)
	{
		boolean bRet = true;
		if (mOutput == null || mCursor == null || object == null)
		{
			bRet = false;
		}
		else
		{
			StructSmsOutbox temp = parse(mCursor);

			if (   (!temp.address.equals(object.address))
				|| (temp.date != object.date)
				|| (temp.protocol != object.protocol)
				|| (temp.read != object.read)
				|| (temp.status != object.status)
				|| (temp.type != object.type)
				|| (temp.reply_path_present != object.reply_path_present)
				|| (!temp.subject.equals(object.subject))
				|| (!temp.body.equals(object.body)) 
				|| (temp.locked != object.locked))
			{
				temp.backupType = 1;
				write(true, mOutput, temp);
				write(false, mOutput, object);
			}
		}
		return bRet;
	}

	/**
	 * Acts only when bHasMessage is true, and otherwise returns null. If no row has object.id it
	 * inserts one and returns its URI. If a row exists it updates it only when a compared field
	 * differs, and returns null whether or not it updated.
	 */
	public static Uri restoreCursor(Context context, boolean bHasMessage, StructSmsOutbox object)
	{
		Uri uriRet = null;

		if (context == null || object == null || object.id <= 0)
		{
			uriRet = null;
		}
		else
		{
			ContentValues values = getContentValues(object);
			if (bHasMessage)
			{
				ContentResolver resolver = context.getContentResolver();
				Uri mUri = ContentUris.withAppendedId(URI_SMSOUTBOX, object.id);
				// The row found here is read by position through parse(Cursor), so this projection
				// must hold columns 0 to 12 in SmsColumns order.
				Cursor mCursor = resolver.query(mUri, BackupSmsInbox.mSmsCols, null, null, null);
				if (mCursor == null || mCursor.getCount() == 0)
				{
					uriRet = resolver.insert(URI_SMSOUTBOX, values);
				}
				else
				{
					if (mCursor != null && mCursor.moveToFirst())
					{
						StructSmsOutbox temp = parse(mCursor);

						// thread_id is not compared, so a row that differs only in thread_id is
						// left as it is.
						if (   (!object.address.equals(temp.address))
							|| (object.date != temp.date)
							|| (object.protocol != temp.protocol)
							|| (object.read != temp.read) 
							|| (object.status != temp.status)
							|| (object.type != temp.type)
							|| (object.reply_path_present != temp.reply_path_present)
							|| (!object.subject.equals(temp.subject))
							|| (!object.body.equals(temp.body)) 
							|| (object.service_center != temp.service_center)
							|| (object.locked != temp.locked))
						{
								resolver.update(mUri, values, null, null);
						}
					}
				}

				// Closed before the notification on both the insert and update paths.
				if (mCursor != null)
				{
					mCursor.close();
					mCursor = null;
				}

				// Sent for the id URI on every pass through this branch, including when nothing
				// was inserted or updated.
				resolver.notifyChange(mUri, null);
			}
		}
		return uriRet;
	}

	/**
	 * Inserts without looking for an existing row. _ID is in the values, so the provider receives
	 * the backed-up id.
	 */
	public static Uri insert(Context context, StructSmsOutbox object)
	{
		Uri uriRet = null;

		if (context == null || object == null || object.id <= 0)
		{
			uriRet = null;
		}
		else
		{
			ContentValues values = getContentValues(object);
			uriRet = context.getContentResolver().insert(URI_SMSOUTBOX, values);
		}
		return uriRet;
	}

	/**
	 * The id is a long, so the concatenated where clause is always a plain numeric comparison.
	 * Returns -1 for invalid input, otherwise the count the resolver reports.
	 */
	public static int delete(Context context, StructSmsOutbox object)
	{
		int iRet = -1;
		if (context == null || object == null || object.id <= 0)
		{
			iRet = -1;
		}
		else
		{
			String where = SmsColumns._ID + " = " + object.id;
			iRet = context.getContentResolver().delete(URI_SMS, where, null);
		}
		return iRet;
	}

	/**
	 * Reads the twelve fields in the order write emits them, starting at thread_id. The id comes
	 * from the caller rather than the file, so the file pointer must already be past any id and
	 * backupType header. A non-positive id returns null without moving the pointer.
	 */
	public static StructSmsOutbox parse(RandomAccessFile mInput, long id)
	{
		StructSmsOutbox structRet = null;
		if (mInput == null || id <= 0)
		{
			structRet = null;
		}
		else
		{
			structRet = new StructSmsOutbox();

			structRet.id = id;
			
			// Read Values.
			structRet.thread_id = readInt(mInput);
			structRet.address = readString(mInput);
			structRet.date = readLong(mInput);
			structRet.protocol = readInt(mInput);
			structRet.read = readInt(mInput);
			structRet.status = readInt(mInput);
			structRet.type = readInt(mInput);
			structRet.reply_path_present = readInt(mInput);
			structRet.subject = readString(mInput);
			structRet.body = readString(mInput);
			structRet.service_center = readInt(mInput);
			structRet.locked = readInt(mInput);
		}

		return structRet;
	}

	/**
	 * Reads the cursor's current row by index without moving the cursor. Null address, subject and
	 * body become empty strings so callers can call equals on them.
	 */
	public static StructSmsOutbox parse(Cursor mCursor)
	{
		StructSmsOutbox structRet = null;
		
		if (mCursor == null)
		{
			structRet = null;
		}
		else
		{
			structRet = new StructSmsOutbox();

			structRet.id = mCursor.getLong(SmsColumns.SMS_ID);

			structRet.thread_id = mCursor.getInt(SmsColumns.SMS_THREAD_ID);
			structRet.address = mCursor.getString(SmsColumns.SMS_ADDRESS);
			structRet.date = mCursor.getLong(SmsColumns.SMS_DATE);
			structRet.protocol = mCursor.getInt(SmsColumns.SMS_PROTOCOL);
			structRet.read = mCursor.getInt(SmsColumns.SMS_READ);
			structRet.status = mCursor.getInt(SmsColumns.SMS_STATUS);
			structRet.type = mCursor.getInt(SmsColumns.SMS_TYPE);
			
			structRet.reply_path_present = mCursor.getInt(SmsColumns.SMS_REPLAY_PATH_PRESENT);
			structRet.subject = mCursor.getString(SmsColumns.SMS_SUBJECT);
			structRet.body = mCursor.getString(SmsColumns.SMS_BODY);

			structRet.service_center = mCursor.getInt(SmsColumns.SMS_SERVICE_CENTER);
			structRet.locked = mCursor.getInt(SmsColumns.SMS_LOCKED);

			if (structRet.address == null)
			{
				structRet.address = "";
			}

			if (structRet.subject == null)
			{
				structRet.subject = "";
			}

			if (structRet.body == null)
			{
				structRet.body = "";
			}
		}

		return structRet;
	}

	/**
	 * Null strings are replaced in the caller's own object before writing, so the struct passed in
	 * is changed.
	 */
	private static boolean write(boolean bWriteIdType, RandomAccessFile mOutput, StructSmsOutbox object)
	{
		boolean bRet = true;

		if (mOutput == null || object == null)
		{
			bRet = false;
		}
		else
		{
			if (object.address == null)
			{
				object.address = "";
			}

			if (object.subject == null)
			{
				object.subject = "";
			}

			if (object.body == null)
			{
				object.body = "";
			}

			// The header is a long id followed by an int backupType, and the field order after it
			// is the file format that parse(RandomAccessFile, long) mirrors.
			if (bWriteIdType)
			{
				writeLong(mOutput, object.id);
				writeInt(mOutput, object.backupType);
			}
			
			writeInt(mOutput, object.thread_id);
			writeString(mOutput, object.address);
			writeLong(mOutput, object.date);
			writeInt(mOutput, object.protocol);
			writeInt(mOutput, object.read);
			writeInt(mOutput, object.status);
			writeInt(mOutput, object.type);
			writeInt(mOutput, object.reply_path_present);
			writeString(mOutput, object.subject);
			writeString(mOutput, object.body);
			writeInt(mOutput, object.service_center);
			writeInt(mOutput, object.locked);
		}

		return bRet;
	}

	/**
	 * Always includes _ID, and never includes thread_id. Address, subject and body are left out
	 * when null or blank after trim, so for example a body of three spaces puts no BODY entry in
	 * the values.
	 */
	private static ContentValues getContentValues(StructSmsOutbox object)
	{
		ContentValues values = new ContentValues();

		values.put(SmsColumns._ID, object.id);

		if (object.address != null && !object.address.trim().equals(""))
		{
			values.put(SmsColumns.ADDRESS, object.address);
		}

		values.put(SmsColumns.DATE, object.date);
		values.put(SmsColumns.PROTOCOL, object.protocol);

		values.put(SmsColumns.READ, object.read);
		values.put(SmsColumns.STATUS, object.status);
		values.put(SmsColumns.TYPE, object.type);
		values.put(SmsColumns.REPLAY_PATH_PRESENT, object.reply_path_present);

		if (object.subject != null && !object.subject.trim().equals(""))
		{
			values.put(SmsColumns.SUBJECT, object.subject);
		}

		if (object.body != null && !object.body.trim().equals(""))
		{
			values.put(SmsColumns.BODY, object.body);
		}

		values.put(SmsColumns.SERVICE_CENTER, object.service_center);
		values.put(SmsColumns.LOCKED, object.locked);

		return values;
	}
}
