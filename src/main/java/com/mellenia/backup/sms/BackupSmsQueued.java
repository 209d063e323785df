/*
 * Converts queued SMS rows between the content provider, a StructSmsQueued and a sequential record
 * in a RandomAccessFile. parse(Cursor) reads the cursor's current row by column index, and write
 * serialises a struct as an optional id and backupType header plus twelve fields.
 * parse(RandomAccessFile, long) reads those twelve fields back in the same order. Restore builds
 * ContentValues and either inserts under URI_SMSQUEUED or updates the row with the same id when
 * compared fields differ.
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
import com.mellenia.backup.parse.StructSmsQueued;

import java.io.RandomAccessFile;

public class BackupSmsQueued extends BackupDataStream implements BackupUtils.Defs
{
	/**
	 * Names and positional indexes; parse(Cursor) depends on the cursor's projection placing each
	 * column at the index given here.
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

	private static final String	TAG		= "BackupSmsQueued";
	private static final boolean DBG = false;

	/**
	 * Sixteen columns in the same order as SMS_ID through SMS_PERSION. parse reads only the first
	 * thirteen.
	 */
	public static final String[] mSmsCols = new String[] { SmsColumns._ID, SmsColumns.THREAD_ID,
			SmsColumns.ADDRESS, SmsColumns.DATE, SmsColumns.PROTOCOL, SmsColumns.READ, SmsColumns.STATUS,
			SmsColumns.TYPE, SmsColumns.REPLAY_PATH_PRESENT, SmsColumns.SUBJECT, SmsColumns.BODY,
			SmsColumns.SERVICE_CENTER, SmsColumns.LOCKED, SmsColumns.ERROR_CODE, SmsColumns.SEEN,
			SmsColumns.PERSION };

	/**
	 * The cursor must already sit on a row, which is written as a headed record with backupType 0.
	 * The result is false only for null arguments.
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
			StructSmsQueued object = parse(mCursor);
			object.backupType = 0;
			write(true, mOutput, object);
		}
		return bRet;
	}

	/**
	 * Fills an empty address, subject or body of the current row from the supplied object, then
	 * writes it with backupType 1. parse(Cursor) has already turned nulls in temp into "", so the
	 * equals calls are safe from null. Example: a row address "" and object.address "123" gives a
	 * written address of "123".
	 */
	public static boolean backupSmartQueued(RandomAccessFile mOutput, Cursor mCursor,
			StructSmsQueued object)
	{
		boolean bRet = true;
		if (mOutput == null || mCursor == null || object == null)
		{
			bRet = false;
		}
		else
		{
			StructSmsQueued temp = parse(mCursor);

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
	 * With bWriteIdType false, only the twelve data fields are written and the record carries no
	 * id or backupType header.
	 */
	public static boolean backupStructInbox(boolean bWriteIdType, RandomAccessFile mOutput,
			StructSmsQueued object)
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
	 * Does nothing and returns null unless bHasMessage is true. A missing row is inserted and its
	 * URI returned. An existing row is updated only when one of the compared fields differs, and
	 * that path returns null.
	 */
	public static Uri restoreCursor(Context context, boolean bHasMessage, StructSmsQueued object)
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
				Uri mUri = ContentUris.withAppendedId(URI_SMSQUEUED, object.id);
				// The projection must list columns 0 to 12 in SmsColumns order, because
				// parse(Cursor) reads by position.
				Cursor mCursor = resolver.query(mUri, BackupSmsInbox.mSmsCols, null, null, null);
				if (mCursor == null || mCursor.getCount() == 0)
				{
					uriRet = resolver.insert(URI_SMSQUEUED, values);
				}
				else
				{
					if (mCursor != null && mCursor.moveToFirst())
					{
						StructSmsQueued temp = parse(mCursor);

						// thread_id is left out of the comparison, so a change in it alone causes
						// no update.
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

				// Closed on both the insert and update paths before the notification.
				if (mCursor != null)
				{
					mCursor.close();
					mCursor = null;
				}

				// Sent for the id URI even when neither insert nor update ran.
				resolver.notifyChange(mUri, null);
			}
		}
		return uriRet;
	}

	/**
	 * Inserts with no check for an existing row, and passes the backed-up _ID along in the values.
	 */
	public static Uri insert(Context context, StructSmsQueued object)
	{
		Uri uriRet = null;

		if (context == null || object == null || object.id <= 0)
		{
			uriRet = null;
		}
		else
		{
			ContentValues values = getContentValues(object);
			uriRet = context.getContentResolver().insert(URI_SMSQUEUED, values);
		}
		return uriRet;
	}

	/**
	 * Builds a numeric where clause from the long id. Returns -1 for invalid input, otherwise the
	 * count the resolver returns.
	 */
	public static int delete(Context context, StructSmsQueued object)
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
	 * Reads thread_id through locked in write's order and takes the id from the caller. The file
	 * pointer must already be past any header. A non-positive id returns null and reads nothing.
	 */
	public static StructSmsQueued parse(RandomAccessFile mInput, long id)
	{
		StructSmsQueued structRet = null;
		if (mInput == null || id <= 0)
		{
			structRet = null;
		}
		else
		{
			structRet = new StructSmsQueued();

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
	 * Reads the current row by index without moving the cursor, turning null address, subject and
	 * body into "".
	 */
	public static StructSmsQueued parse(Cursor mCursor)
	{
		StructSmsQueued structRet = null;
		if (mCursor == null)
		{
			structRet = null;
		}
		else
		{
			structRet = new StructSmsQueued();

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
	 * Replaces nulls in the given object itself before writing. With bWriteIdType true, it first
	 * writes a long id and an int backupType.
	 */
	private static boolean write(boolean bWriteIdType, RandomAccessFile mOutput, StructSmsQueued object)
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

			if (bWriteIdType)
			{
				writeLong(mOutput, object.id);
				writeInt(mOutput, object.backupType);
			}
			
			// This field order is the record format, and parse(RandomAccessFile, long) must read
			// it in the same sequence.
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
	 * _ID is always put, while address, subject and body are put only when they are non-blank
	 * after trim. thread_id is never put.
	 */
	private static ContentValues getContentValues(StructSmsQueued object)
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
