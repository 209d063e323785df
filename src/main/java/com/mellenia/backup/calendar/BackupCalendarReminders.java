/*
 * Backs up and restores calendar reminder rows, each made of an event id, a minutes value and a
 * method code, between a provider cursor and a RandomAccessFile. The backup methods build a
 * StructCalendarRemindars from the current cursor row with parse(Cursor) and pass it to write.
 * write emits an optional id-and-backupType header, then event_id, minutes and method, which
 * parse(RandomAccessFile, long) reads back. restoreCursor inserts a missing row or updates a
 * changed one, and insert and delete act on the row keyed by the struct's id, using the older URI
 * when the platform level is 7 or less.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarRemindars;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BackupCalendarReminders extends BackupDataStream implements BackupUtils.Defs
{
	private final static String TAG = "BackupCalendarReminders";
	private final static boolean DBG = false;

	private final static int apiLevel = Build.VERSION.SDK_INT;

	/**
	 * Column names paired with each column's index in mCalendarsCols; parse(Cursor) reads by these
	 * indices, so the projection order must match.
	 */
	public static class CalendarsColumns
	{
		public static final String _ID = "_id";
		public static final int CALENDAR_ID = 0;
		public static final String EVENT_ID = "event_id";
		public static final int CALENDAR_EVENT_ID = 1;
		public static final String MINUTES = "minutes";
		public static final int CALENDAR_MINUTES = 2;
		public static final String METHOD = "method";
		public static final int CALENDAR_METHOD = 3;
	}

	public static final int MINUTES_DEFAULT = -1;

	/**
	 * Method codes for the method column; parse and write carry the int through as is, without
	 * checking it against these.
	 */
	public static final int METHOD_DEFAULT = 0;
	public static final int METHOD_ALERT = 1;
	public static final int METHOD_EMAIL = 2;
	public static final int METHOD_SMS = 3;

	// Calendar
	public static final String[] mCalendarsCols = new String[] {
			CalendarsColumns._ID, // 0
			CalendarsColumns.EVENT_ID, // 1
			CalendarsColumns.MINUTES, // 2
			CalendarsColumns.METHOD // 3
	};

	/**
	 * Sort order string that orders reminder queries by the minutes column.
	 */
	public static final String REMINDERS_SORT = CalendarsColumns.MINUTES;

	public static boolean backupCursor(RandomAccessFile mOutput,
			Cursor mCursor)
	{
		if (mOutput == null || mCursor == null) return false;

		StructCalendarRemindars mStruct = parse(mCursor);

		// Type 0 marks a plain backup; the smart and history paths write 1.
		mStruct.backupType = 0;
		write(true, mOutput, mStruct);

		return true;
	}

	public static boolean backupSmartReminder(RandomAccessFile mOutput, Cursor mCursor,
			StructCalendarRemindars mSmartStruct)
	{
		if (mOutput == null || mCursor == null || mSmartStruct == null) return false;

		StructCalendarRemindars mStruct = parse(mCursor);

		// The cursor row is written as is, tagged with backupType 1.
		mStruct.backupType = 1;
		write(true, mOutput, mStruct);

		return true;
	}

	public static boolean backupStructReminder(boolean type, RandomAccessFile mOutput,
			StructCalendarRemindars mStruct)
	{
		if (mOutput == null || mStruct == null) return false;

		write(type, mOutput, mStruct);

		return true;
	}

	public static boolean backupHistoryReminder(RandomAccessFile mOutput, Cursor mCursor,
			StructCalendarRemindars mStruct)
	{
		if (mOutput == null || mCursor == null || mStruct == null) return false;

		StructCalendarRemindars mOldStruct = parse(mCursor);

		// A record pair is written only when a field differs: the old row with header and type 1,
		// then the new values without a header; e.g. minutes 10 against 15 writes both.
		if (mOldStruct.event_id != mStruct.event_id || mOldStruct.minutes != mStruct.minutes
				|| mOldStruct.method != mStruct.method)
		{
			mOldStruct.backupType = 1;
			write(true, mOutput, mOldStruct);
			write(false, mOutput, mStruct);
		}

		return true;
	}

	public static Uri restoreCursor(Context mContext, boolean reminder_flag,
			StructCalendarRemindars mStruct)
	{
		Uri mUri = null;

		// Returns null on rejected input, when reminder_flag is false, after an update or no-op on
		// an existing row, or when the insert throws.
		if (mContext == null || mStruct == null || mStruct.id <= 0) return mUri;
		ContentValues mContent = getContentValues(mStruct);

		Uri uri = URI_CALENDAR_REMINDARS;
		if (apiLevel <= 7)
		{
			uri = URI_CALENDAR_REMINDARS_07;
		}

		if (reminder_flag)
		{
			final ContentResolver mResolver = mContext.getContentResolver();
			final Uri mMoveUri = ContentUris.withAppendedId(uri, mStruct.id);

			Cursor mLocalCursor = mResolver.query(mMoveUri, mCalendarsCols, null, null, null);
			// A null cursor counts as no existing row, so the insert is still tried when the query
			// itself returned nothing.
			if (mLocalCursor == null || mLocalCursor.getCount() <= 0)
			{
				try
				{
					mUri = mResolver.insert(uri, mContent);
				}
				catch (SQLiteException e)
				{
					// Insert failures are ignored
				}
			}
			else
			{
				if (mLocalCursor.moveToFirst())
				{
					StructCalendarRemindars mLocalStruct = parse(mLocalCursor);

					// The update runs only when event_id, minutes or method differ from the stored
					// row.
					if (mStruct.event_id != mLocalStruct.event_id
							|| mStruct.minutes != mLocalStruct.minutes
							|| mStruct.method != mLocalStruct.method)
					{
						mResolver.update(mMoveUri, mContent, null, null);
					}
				}
			}

			// Closed after either branch, including when moveToFirst fails.
			if (mLocalCursor != null) mLocalCursor.close();
		}

		return mUri;
	}

	public static Uri insert(Context mContext, StructCalendarRemindars mStruct)
	{
		Uri mUri = null;

		if (mContext == null || mStruct == null || mStruct.id <= 0) return mUri;
		ContentValues mContent = getContentValues(mStruct);

		Uri uri = URI_CALENDAR_REMINDARS;
		if (apiLevel <= 7)
		{
			uri = URI_CALENDAR_REMINDARS_07;
		}

		// Unlike restoreCursor, this call catches nothing, so provider exceptions reach the
		// caller.
		mUri = mContext.getContentResolver().insert(uri, mContent);

		return mUri;
	}

	public static int delete(Context mContext, StructCalendarRemindars mStruct)
	{
		int count = -1;

		// -1 marks rejected input, distinct from a resolver count of 0.
		if (mContext == null || mStruct == null || mStruct.id <= 0) return count;

		Uri uri = URI_CALENDAR_REMINDARS;
		if (apiLevel <= 7)
		{
			uri = URI_CALENDAR_REMINDARS_07;
		}

		String where = CalendarsColumns._ID + " = " + mStruct.id;
		count = mContext.getContentResolver().delete(uri, where, null);

		return count;
	}

	public static StructCalendarRemindars parse(RandomAccessFile mInput, long id)
	{
		StructCalendarRemindars mStruct = null;

		// The id comes from the caller, not the stream, which must already be positioned at the
		// event_id field.
		if (mInput == null || id <= 0) return mStruct;

		try
		{
			mStruct = new StructCalendarRemindars();

			mStruct.id = id;
			// RandomAccessFile.readLong and readInt throw EOFException, an IOException, at end of
			// file, so a truncated record returns null rather than a partly filled struct.
			mStruct.event_id = mInput.readLong();
			mStruct.minutes = mInput.readInt();
			mStruct.method = mInput.readInt();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mStruct = null;
		}

		return mStruct;
	}

	public static StructCalendarRemindars parse(Cursor mCursor)
	{
		StructCalendarRemindars mStruct = new StructCalendarRemindars();

		// These indices assume the cursor was queried with mCalendarsCols in that order.
		mStruct.id = mCursor.getLong(CalendarsColumns.CALENDAR_ID);
		mStruct.event_id = mCursor.getLong(CalendarsColumns.CALENDAR_EVENT_ID);
		mStruct.minutes = mCursor.getInt(CalendarsColumns.CALENDAR_MINUTES);
		mStruct.method = mCursor.getInt(CalendarsColumns.CALENDAR_METHOD);

		return mStruct;
	}

	private static boolean write(boolean type, RandomAccessFile mOutput,
			StructCalendarRemindars mStruct)
	{
		if (mOutput == null || mStruct == null) return false;

		// The header is id then backupType; event_id, minutes and method follow in the order
		// parse(RandomAccessFile, long) reads them.
		if (type)
		{
			writeLong(mOutput, mStruct.id);
			writeInt(mOutput, mStruct.backupType);
		}
		writeLong(mOutput, mStruct.event_id);
		writeInt(mOutput, mStruct.minutes);
		writeInt(mOutput, mStruct.method);

		return true;
	}

	private static ContentValues getContentValues(StructCalendarRemindars mStruct)
	{
		ContentValues mContent = new ContentValues();

		// _id is included, so an insert asks the provider to reuse the backed-up row id.
		mContent.put(CalendarsColumns._ID, mStruct.id);
		mContent.put(CalendarsColumns.EVENT_ID, mStruct.event_id);
		mContent.put(CalendarsColumns.MINUTES, mStruct.minutes);
		mContent.put(CalendarsColumns.METHOD, mStruct.method);

		return mContent;
	}
}
