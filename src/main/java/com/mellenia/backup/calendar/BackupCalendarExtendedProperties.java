/*
 * Copies rows of the calendar extended-properties table between a provider cursor and a backup
 * file, and writes them back to the provider on restore. The backup methods turn the current
 * cursor row into a StructCalendarExtendedProperties with parse(Cursor) and pass it to write.
 * write emits an optional id-and-backupType header, then event_id, name and value, and
 * parse(RandomAccessFile, long) reads those three fields back. restoreCursor, insert and delete
 * choose the table URI by platform level and act on the row keyed by the struct's id.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;

import java.io.RandomAccessFile;

public class BackupCalendarExtendedProperties extends BackupDataStream implements BackupUtils.Defs
{
	private final static String TAG = "BackupCalendarExtendedProperties";
	private final static boolean DBG = false;

	/**
	 * Read once when the class loads; a value of 7 or less switches every provider call to the
	 * older URI constants.
	 */
	private final static int apiLevel = Build.VERSION.SDK_INT;

	/**
	 * Column names paired with each column's index in mCalendarsCols; parse(Cursor) reads by these
	 * indices, so reordering the projection means changing them too.
	 */
	public static class CalendarsColumns
	{
		public static final String _ID = "_id";
		public static final int CALENDAR_ID = 0;
		public static final String EVENT_ID = "event_id";
		public static final int CALENDAR_EVENT_ID = 1;
		public static final String NAME = "name";
		public static final int CALENDAR_NAME = 2;
		public static final String VALUE = "value";
		public static final int CALENDAR_VALUE = 3;
	}

	// Calendar
	public static final String[] mCalendarsCols = new String[] {
			CalendarsColumns._ID, // 0
			CalendarsColumns.EVENT_ID, // 1
			CalendarsColumns.NAME, // 2
			CalendarsColumns.VALUE // 3
	};

	public static boolean backupCursor(RandomAccessFile mOutput,
			Cursor mCursor)
	{
		if (mOutput == null || mCursor == null) return false;

		// The cursor must already be positioned on a row and projected with mCalendarsCols.
		StructCalendarExtendedProperties mStruct = parse(mCursor);

		// Type 0 marks a plain backup of the row, unlike the 1 written by the smart and history
		// paths.
		mStruct.backupType = 0;
		write(true, mOutput, mStruct);

		return true;
	}

	public static boolean backupSmartExtendedProperties(RandomAccessFile mOutput,
			Cursor mCursor, StructCalendarExtendedProperties mSmartStruct)
	{
		if (mOutput == null || mCursor == null || mSmartStruct == null) return false;

		StructCalendarExtendedProperties mStruct = parse(mCursor);

		// parse(Cursor) has already turned null columns into "", so these equals calls cannot hit
		// null; only blanks are filled, e.g. a row with name "" and a smart struct name "x" is
		// saved with name "x".
		if (mStruct.name.equals("") && mSmartStruct.name != null && !mSmartStruct.name.equals(""))
		{
			mStruct.name = mSmartStruct.name;
		}
		if (mStruct.value.equals("") && mSmartStruct.value != null && !mSmartStruct.value.equals(""))
		{
			mStruct.value = mSmartStruct.value;
		}

		mStruct.backupType = 1;

		write(true, mOutput, mStruct);

		return true;
	}

	/**
	 * Writes a prepared struct unchanged; type false leaves out the id and backupType header,
	 * which is how the second record of a history pair is written.
	 */
	public static boolean backupStructExtendedProperties(boolean type, RandomAccessFile mOutput,
			StructCalendarExtendedProperties mStruct)
	{
		if (mOutput == null || mStruct == null) return false;

		write(type, mOutput, mStruct);

		return true;
	}

	public static boolean backupHistoryExtendedProperties(RandomAccessFile mOutput,
			Cursor mCursor, StructCalendarExtendedProperties mStruct)
	{
		if (mOutput == null || mCursor == null || mStruct == null) return false;

		StructCalendarExtendedProperties mOldStruct = parse(mCursor);

		// Nothing is written when the stored row and the given struct match. Otherwise the old row
		// goes out with its header and backupType 1, directly followed by the new values without a
		// header, so a reader must treat the two as a pair; e.g. stored event_id 5 against given 6
		// writes both.
		if (mOldStruct.event_id != mStruct.event_id || !mOldStruct.name.equals(mStruct.name)
				|| !mOldStruct.value.equals(mStruct.value))
		{
			mOldStruct.backupType = 1;
			write(true, mOutput, mOldStruct);
			write(false, mOutput, mStruct);
		}

		return true;
	}

	public static Uri restoreCursor(Context mContext, boolean reminder_flag,
			StructCalendarExtendedProperties mStruct)
	{
		// Stays null on rejected input, when reminder_flag is false, when an existing row was
		// updated or left alone, and when the insert throws; only a successful insert sets it.
		Uri mUri = null;

		if (mContext == null || mStruct == null || mStruct.id <= 0) return mUri;
		ContentValues mContent = getContentValues(mStruct);

		Uri uri = URI_CALENDAR_EXTENDEDPROPERTIES;
		if (apiLevel <= 7)
		{
			uri = URI_CALENDAR_EXTENDEDPROPERTIES_07;
		}

		if (reminder_flag)
		{
			ContentResolver mResolver = mContext.getContentResolver();
			// For id 12 this is the table URI with /12 appended, so the query returns at most that
			// one row.
			Uri mMoveUri = ContentUris.withAppendedId(uri, mStruct.id);

			Cursor mLocalCursor = mResolver.query(mMoveUri, mCalendarsCols, null, null, null);
			if (mLocalCursor != null && mLocalCursor.getCount() != 0)
			{
				if (mLocalCursor.moveToFirst())
				{
					StructCalendarExtendedProperties mLocalStruct = parse(mLocalCursor);

					// The update runs only when event_id, name or value differ, so identical rows
					// are not rewritten.
					if (mStruct.event_id != mLocalStruct.event_id
							|| !mStruct.name.equals(mLocalStruct.name)
							|| !mStruct.value.equals(mLocalStruct.value))
					{
						mResolver.update(mMoveUri, mContent, null, null);
					}
				}
			}
			else
			{
				try
				{
					// A constraint violation, such as a clashing _id, is printed and swallowed,
					// and mUri stays null.
					mUri = mResolver.insert(uri, mContent);
				}
				catch (SQLiteConstraintException e)
				{
					e.printStackTrace();
				}
			}

			if (mLocalCursor != null)
			{
				mLocalCursor.close();
			}
		}

		return mUri;
	}

	public static Uri insert(Context mContext, StructCalendarExtendedProperties mStruct)
	{
		Uri mUri = null;

		if (mContext == null || mStruct == null || mStruct.id <= 0) return mUri;
		ContentValues mContent = getContentValues(mStruct);

		Uri uri = URI_CALENDAR_EXTENDEDPROPERTIES;
		if (apiLevel <= 7)
		{
			uri = URI_CALENDAR_EXTENDEDPROPERTIES_07;
		}

		try
		{
			mUri = mContext.getContentResolver().insert(uri, mContent);
		}
		catch (SQLiteConstraintException e)
		{
			e.printStackTrace();
		}

		return mUri;
	}

	public static int delete(Context mContext, StructCalendarExtendedProperties mStruct)
	{
		int count = -1;

		// -1 marks rejected input, distinct from a resolver count of 0.
		if (mContext == null || mStruct == null || mStruct.id <= 0) return count;

		Uri uri = URI_CALENDAR_EXTENDEDPROPERTIES;
		if (apiLevel <= 7)
		{
			uri = URI_CALENDAR_EXTENDEDPROPERTIES_07;
		}

		// The id is a positive long, so the built clause is a plain numeric match on _id.
		String where = CalendarsColumns._ID + " = " + mStruct.id;
		count = mContext.getContentResolver().delete(uri, where, null);

		return count;
	}

	public static StructCalendarExtendedProperties parse(RandomAccessFile mInput, long id)
	{
		StructCalendarExtendedProperties mStruct = null;

		// The id is not read from the stream; the caller supplies it, and the stream must already
		// be positioned at the event_id field.
		if (mInput == null || id <= 0) return mStruct;

		mStruct = new StructCalendarExtendedProperties();

		mStruct.id = id;
		mStruct.event_id = readLong(mInput);
		mStruct.name = readString(mInput);
		mStruct.value = readString(mInput);

		return mStruct;
	}

	public static StructCalendarExtendedProperties parse(Cursor mCursor)
	{
		StructCalendarExtendedProperties mStruct = new StructCalendarExtendedProperties();

		// These indices assume the cursor was queried with mCalendarsCols in that order.
		mStruct.id = mCursor.getLong(CalendarsColumns.CALENDAR_ID);
		mStruct.event_id = mCursor.getLong(CalendarsColumns.CALENDAR_EVENT_ID);
		mStruct.name = mCursor.getString(CalendarsColumns.CALENDAR_NAME);
		mStruct.value = mCursor.getString(CalendarsColumns.CALENDAR_VALUE);

		// Avoid null strings
		if (mStruct.name == null) mStruct.name = "";
		if (mStruct.value == null) mStruct.value = "";

		return mStruct;
	}

	private static boolean write(boolean type, RandomAccessFile mOutput,
			StructCalendarExtendedProperties mStruct)
	{
		if (mOutput == null || mStruct == null) return false;

		// The header is id then backupType; event_id, name and value follow in the order
		// parse(RandomAccessFile, long) reads them.
		if (type)
		{
			writeLong(mOutput, mStruct.id);
			writeInt(mOutput, mStruct.backupType);
		}
		writeLong(mOutput, mStruct.event_id);
		writeString(mOutput, mStruct.name);
		writeString(mOutput, mStruct.value);

		return true;
	}

	private static ContentValues getContentValues(StructCalendarExtendedProperties mStruct)
	{
		ContentValues mContent = new ContentValues();
		// _id is included, so the provider is asked to reuse the backed-up row id.
		mContent.put(CalendarsColumns._ID, mStruct.id);
		mContent.put(CalendarsColumns.EVENT_ID, mStruct.event_id);
		mContent.put(CalendarsColumns.NAME, mStruct.name);
		mContent.put(CalendarsColumns.VALUE, mStruct.value);

		return mContent;
	}
}
