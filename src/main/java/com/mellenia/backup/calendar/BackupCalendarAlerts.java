/*
 * Backs up and restores calendar alert rows as fixed-layout binary records. parse(Cursor) reads a
 * row by column position. write emits event_id, begin, end and alarmTime as longs, then state and
 * minutes as ints, optionally preceded by id and backupType. parse(RandomAccessFile, id) reads the
 * same six fields back in that order, so the two must change together because the stream carries
 * no field tags. restoreCursor, insert and delete act on the alerts provider and use
 * URI_CALENDAR_ALERTS_07 on API level 7 or lower.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarAlerts;

import java.io.RandomAccessFile;

public class BackupCalendarAlerts extends BackupDataStream implements BackupUtils.Defs
{
	private static final String			TAG			= "BackupCalendarAlerts";
	private static final boolean		DBG			= false;

	/**
	 * Read once when the class loads; it picks the provider URI in restoreCursor, insert and
	 * delete.
	 */
	private static final int 			apiLevel 	= Build.VERSION.SDK_INT;

	/**
	 * The order must match the CALENDAR_* positions, because parse(Cursor) reads by index;
	 * restoreCursor queries with this projection.
	 */
	public static final String[] mCalendarsCols = new String[] {
																 CalendarsColumns._ID,
																 CalendarsColumns.EVENT_ID,
																 CalendarsColumns.BEGIN,
																 CalendarsColumns.END,
																 CalendarsColumns.ALARM_TIME,
																 CalendarsColumns.STATE,
																 CalendarsColumns.MINUTES
																};
	
	// Cursor
	public static boolean backupCursor(RandomAccessFile output, Cursor cursor)
	{
		boolean ret = true;
		if (output == null || cursor == null) {
			ret = false;
		} else {
			StructCalendarAlerts c = parse(cursor);
			c.backupType = 0;
			write(true, output, c);
		}
		return ret;
	}

	// Backup Struct
	public static boolean backupStructAlerts(boolean bWriteIdType, RandomAccessFile output, StructCalendarAlerts alert)
	{
		boolean ret = true;
		if (output == null || alert == null) {
			ret = false;
		} else {
			write(bWriteIdType, output, alert);
		}
		return ret;
	}

	// Backup Smart alert for Calendar
	public static boolean backupSmartAlerts(RandomAccessFile output, Cursor cursor, StructCalendarAlerts alert)
	{
		boolean ret = true;
		if (output == null || cursor == null || alert == null) {
			ret = false;
		} else {
			// The alert argument is only checked for null; the record written comes from the
			// cursor, with backupType 1.
			StructCalendarAlerts a = parse(cursor);
			a.backupType = 1;
			write(true, output, a);
		}
		return ret;
	}

	// Backup smart alert for History Calendar
	public static boolean backupHistoryAlerts(RandomAccessFile output, Cursor cursor, StructCalendarAlerts alert)
	{
		boolean ret = true;
		if (output == null || cursor == null || alert == null) {
			ret = false;
		} else {
			StructCalendarAlerts a = parse(cursor);
			// Any difference in the six fields writes two records: the current row with id/type
			// header, then the stored alert without one. Example: the same alert with begin moved
			// by 60000 ms produces both records; an identical one writes nothing.
			if (a.event_id != alert.event_id
					|| a.begin != alert.begin
					|| a.end != alert.end
					|| a.alarmTime != alert.alarmTime
					|| a.state != alert.state
					|| a.minutes != alert.minutes) {
				a.backupType = 1;
				write(true, output, a);
				write(false, output, alert);
			}
		}
		return ret;
	}
	
	// Restore a block of data for calendar
	public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarAlerts object)
	{
		Uri uri = null;
		// An id of 0 passes here, while insert and delete reject it.
		if (context == null || object == null || object.id < 0) {
			return uri;
		}
		
		ContentValues values = getContentValues(object);
		Uri baseUri = URI_CALENDAR_ALERTS;
		if(apiLevel <= 7) {
			baseUri = URI_CALENDAR_ALERTS_07;
		}
		
		if (bHasCalendar) {
			ContentResolver resolver = context.getContentResolver();
			Uri location = ContentUris.withAppendedId(baseUri, object.id);
			Cursor cursor = resolver.query(location, mCalendarsCols, null, null, null);
			if (cursor == null || cursor.getCount() <= 0) {
				// The values include _ID, so the row keeps the backed-up id. Unlike the calendar
				// restore, provider exceptions are not caught here.
				uri = resolver.insert(baseUri, values);
			} else {
				if (cursor.moveToFirst()) {
					StructCalendarAlerts c = parse(cursor);
					// Updates when any of the six fields differ. The update path leaves uri null,
					// so a non-null result means an insert happened.
					if (c.event_id != object.event_id 
							|| c.begin != object.begin 
							|| c.end != object.end 
							|| c.alarmTime != object.alarmTime 
							|| c.state != object.state 
							|| c.minutes != object.minutes) {
						resolver.update(location, values, null, null);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return uri;
	}
	
	public static Uri insert(Context context, StructCalendarAlerts object) 
	{
		Uri uri = null;
		if (context == null || object == null || object.id <= 0) {
			return uri;
		}
		
		ContentValues values = getContentValues(object);
		Uri baseUri = URI_CALENDAR_ALERTS;
		if(apiLevel <= 7) {
			baseUri = URI_CALENDAR_ALERTS_07;
		}
		
		ContentResolver resolver = context.getContentResolver();
		uri = resolver.insert(baseUri, values);

		return uri;
	}
	
	public static int delete(Context context, StructCalendarAlerts object) 
	{
		int ret = -1;
		if (context == null || object == null || object.id <= 0) {
			return ret;
		}
		
		Uri baseUri = URI_CALENDAR_ALERTS;
		if(apiLevel <= 7) {
			baseUri = URI_CALENDAR_ALERTS_07;
		}
		// The numeric id is placed directly in the where clause. The result is the deleted row
		// count, or -1 for rejected arguments.
		String where = CalendarsColumns._ID + " = " + object.id;
		ret = context.getContentResolver().delete(baseUri, where, null);
		return ret;
	}
	
	/**
	 * The id comes from the caller, not the stream; reads follow write's field order after the
	 * header. Returns null for a null input or a negative id.
	 */
	public static StructCalendarAlerts parse(RandomAccessFile input, long id)
	{
		StructCalendarAlerts object = null;
		if (input == null || id < 0) {
			return object;
		}
		
		object = new StructCalendarAlerts();
		object.id = id;
		object.event_id = readLong(input);
		object.begin = readLong(input);
		object.end = readLong(input);
		object.alarmTime = readLong(input);
		object.state = readInt(input);
		object.minutes = readInt(input);
		
		return object;
	}

	// Parse cursor with Calendar format to Struct
	public static StructCalendarAlerts parse(Cursor cursor)
	{
		StructCalendarAlerts object = new StructCalendarAlerts();
		object.id = cursor.getLong(CalendarsColumns.CALENDAR_ID);
		object.event_id = cursor.getLong(CalendarsColumns.CALENDAR_EVENT_ID);
		object.begin = cursor.getLong(CalendarsColumns.CALENDAR_BEGIN);
		object.end = cursor.getLong(CalendarsColumns.CALENDAR_END);
		object.alarmTime = cursor.getLong(CalendarsColumns.CALENDAR_ALARM_TIME);
		object.state = cursor.getInt(CalendarsColumns.CALENDAR_STATE);
		object.minutes = cursor.getInt(CalendarsColumns.CALENDAR_MINUTES);

		return object;
	}
	
	/**
	 * The header is the id as a long, then backupType as an int, written only when bWriteIdType is
	 * true. The history path writes the stored alert without it. Returns false only on null
	 * arguments.
	 */
	private static boolean write(boolean bWriteIdType, RandomAccessFile output, StructCalendarAlerts object)
	{
		boolean ret = true;
		if (output == null || object == null) {
			ret = false;
		} else {
			if (bWriteIdType) {
				writeLong(output, object.id);
				writeInt(output, object.backupType);
			}
			writeLong(output, object.event_id);
			writeLong(output, object.begin);
			writeLong(output, object.end);
			writeLong(output, object.alarmTime);
			writeInt(output, object.state);
			writeInt(output, object.minutes);
		}
		return ret;
	}
	
	/**
	 * All seven columns are always put, including _ID, with no empty or marker checks.
	 */
	private static ContentValues getContentValues(StructCalendarAlerts object)
	{
		ContentValues values = new ContentValues();

		values.put(CalendarsColumns._ID, object.id);
		values.put(CalendarsColumns.EVENT_ID, object.event_id);
		values.put(CalendarsColumns.BEGIN, object.begin);
		values.put(CalendarsColumns.END, object.end);
		values.put(CalendarsColumns.ALARM_TIME, object.alarmTime);
		values.put(CalendarsColumns.STATE, object.state);
		values.put(CalendarsColumns.MINUTES, object.minutes);
		
		return values;
	}
	
	/**
	 * The CALENDAR_* ints are positions in mCalendarsCols used by parse(Cursor).
	 */
	public static class CalendarsColumns 
	{
		public static final String EVENT_ID = "event_id";
		public static final String BEGIN = "begin";
		public static final String END = "end";
		public static final String ALARM_TIME = "alarmTime";
		public static final String STATE = "state";
		public static final String MINUTES = "minutes";
		public static final String _ID = "_id";

		public static final int CALENDAR_ID = 0;
		public static final int CALENDAR_EVENT_ID = 1;
		public static final int CALENDAR_BEGIN = 2;
		public static final int CALENDAR_END = 3;
		public static final int CALENDAR_ALARM_TIME = 4;
		public static final int CALENDAR_STATE = 5;
		public static final int CALENDAR_MINUTES = 6;
	}

}
