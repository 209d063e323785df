/*
 * Copies rows of the calendars table between the calendar content provider and a backup file, and
 * writes them back into the provider on restore. A cursor row becomes a StructCalendarCalendars
 * through parse(Cursor). write then puts it into the RandomAccessFile as an optional id and
 * backup-type header followed by twenty fields in fixed order, and parse(RandomAccessFile, long)
 * reads that body back in the same order. On restore, getContentValues turns a record into
 * provider values, and restoreCursor, insert and delete send them to URI_CALENDARS, or to
 * URI_CALENDARS_07 on API level 7 and below. The field order in write and in the file parse must
 * stay identical, or every later field read from the file shifts.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarCalendars;

import java.io.RandomAccessFile;

public class BackupCalendar extends BackupDataStream implements BackupUtils.Defs {
	private static final String TAG = "BackupCalendar";
	private static final boolean DBG = false;
	/**
	 * Read once when the class loads; every provider call below compares it with 7 to choose
	 * between the two calendar URIs.
	 */
	private static final int apiLevel = Build.VERSION.SDK_INT;

	/**
	 * Writes one cursor row as a type-0 record with its id header; c must already be positioned on
	 * a row. The result reflects only the null checks on o and c, since write's own return value
	 * is not consulted.
	 */
	public static boolean backupCursor(RandomAccessFile o, Cursor c) {
		boolean ret = true;
		
		if (o == null || c == null) {
			ret = false;
		} else {
			StructCalendarCalendars object = parse(c);
			object.backupType = 0;
			write(true, o, object);
		}
		
		return ret;
	}

	/**
	 * Writes the cursor row as a type-1 record, first filling each of its ten string fields that
	 * is empty with the value from smart. For example, a row whose timezone column is null reaches
	 * here as "" after parse, so with smart.timezone "UTC" the record stores "UTC"; a non-empty
	 * row value always wins. Integer fields are taken from the cursor unchanged.
	 */
	public static boolean backupSmartCalendar(RandomAccessFile o, Cursor c, StructCalendarCalendars smart) {
		boolean ret = true;
		
		if (o == null || c == null || smart == null) {
			ret = false;
		} else {
			StructCalendarCalendars object = parse(c);
			if (TextUtils.isEmpty(object.timezone) && !TextUtils.isEmpty(smart.timezone)) {
				object.timezone = smart.timezone;
			}
			if (TextUtils.isEmpty(object._sync_account) && !TextUtils.isEmpty(smart._sync_account)) {
				object._sync_account = smart._sync_account;
			}
			if (TextUtils.isEmpty(object._sync_account_type) && !TextUtils.isEmpty(smart._sync_account_type)) {
				object._sync_account_type = smart._sync_account_type;
			}
			if (TextUtils.isEmpty(object._sync_id) && !TextUtils.isEmpty(smart._sync_id)) {
				object._sync_id = smart._sync_id;
			}
			if (TextUtils.isEmpty(object._sync_version) && !TextUtils.isEmpty(smart._sync_version)) {
				object._sync_version = smart._sync_version;
			}
			if (TextUtils.isEmpty(object.url) && !TextUtils.isEmpty(smart.url)) {
				object.url = smart.url;
			}
			if (TextUtils.isEmpty(object.name) && !TextUtils.isEmpty(smart.name)) {
				object.name = smart.name;
			}
			if (TextUtils.isEmpty(object.displayName) && !TextUtils.isEmpty(smart.displayName)) {
				object.displayName = smart.displayName;
			}
			if (TextUtils.isEmpty(object.location) && !TextUtils.isEmpty(smart.location)) {
				object.location = smart.location;
			}
			if (TextUtils.isEmpty(object.alert) && !TextUtils.isEmpty(smart.alert)) {
				object.alert = smart.alert;
			}
			object.backupType = 1;
			write(true, o, object);
		}
		
		return ret;
	}
	
	/**
	 * Writes an already built record; with bWriteIdType false only the body goes out, with no id
	 * or backup type in front of it.
	 */
	public static boolean backupStructCalendar(boolean bWriteIdType, RandomAccessFile o, StructCalendarCalendars object) {
		boolean ret = true;
		
		if (o == null || object == null) {
			ret = false;
		} else {
			write(bWriteIdType, o, object);
		}
		
		return ret;
	}
	
	/**
	 * Compares the current cursor row with the earlier record object over all twenty body fields
	 * and writes nothing when they all match. When any field differs, the current row goes out as
	 * a type-1 record with its header, followed immediately by object's body without a header, so
	 * a reader meets the new values and then the old ones.
	 */
	public static boolean backupHistoryCalendar(RandomAccessFile o, Cursor c, StructCalendarCalendars object) {
		boolean ret = true;
		
		if (o == null || c == null || object == null) {
			ret = false;
		} else {
			StructCalendarCalendars obj = parse(c);
			// obj comes from parse(Cursor), so its strings are never null and each equals call has
			// a non-null receiver; a null string in object compares unequal and so counts as a
			// change.
			if (obj.color != object.color 
				|| obj.access_level != object.access_level
				|| obj.selected != object.selected
				|| !obj.timezone.equals(object.timezone)
				|| obj.sync_events != object.sync_events
				|| !obj._sync_account.equals(object._sync_account)
				|| !obj._sync_account_type.equals(object._sync_account_type)
				|| !obj._sync_id.equals(object._sync_id)
				|| obj._sync_time != object._sync_time
				|| !obj._sync_version.equals(object._sync_version)
				|| obj._sync_data != object._sync_data
				|| obj._sync_mark != object._sync_mark
				|| obj._sync_dirty != object._sync_dirty
				|| !obj.url.equals(object.url)
				|| !obj.name.equals(object.name)
				|| !obj.displayName.equals(object.displayName)
				|| !obj.location.equals(object.location)
				|| obj.hidden != object.hidden
				|| !obj.alert.equals(object.alert)
				|| obj.organizerCanRespond != object.organizerCanRespond) {
				obj.backupType = 1;
				write(true, o, obj);
				write(false, o, object);
			}
		}
		
		return ret;
	}

	/**
	 * Restores one record when bHasCalendar is true: if no row with object.id exists it is
	 * inserted, otherwise the existing row is updated only when a compared field differs. The
	 * returned Uri is the insert result alone, so it is null after an update, when nothing
	 * changed, when bHasCalendar is false, or when getContentValues yields null because the record
	 * has no usable name.
	 */
	public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarCalendars object) {
		Uri ret = null;
		
		if (context == null || object == null || object.id <= 0) {
		} else {
			Uri insert = null;
			ContentValues cv = getContentValues(object);
			
			if (cv != null) {
				Uri uri = URI_CALENDARS; 
				if (apiLevel <= 7) {
					uri = URI_CALENDARS_07;
				}
				
				if (bHasCalendar) {
					ContentResolver cr = context.getContentResolver();
					// From here uri addresses the single row, and it is used for both the lookup
					// query and any update.
					uri = ContentUris.withAppendedId(uri, object.id);
					Cursor c = cr.query(uri, null, null, null, null);
					if (c == null || c.getCount() == 0) {
						// The insert goes to the collection URI again, not to the id-appended one
						// built above.
						uri = (apiLevel <= 7) ? URI_CALENDARS_07 : URI_CALENDARS;
						insert = cr.insert(uri, cv);
					} else if (c.moveToFirst()) {
						StructCalendarCalendars obj = parse(c);
						// Only color, hidden and seven string fields are compared. A null string
						// in object is skipped rather than treated as a change, and fields such as
						// access_level never trigger an update on their own.
						if (object.color != obj.color 
								|| ((object.timezone != null) && !object.timezone.equals(obj.timezone))
								|| ((object._sync_account != null) && !object._sync_account.equals(obj._sync_account))
								|| ((object.url != null) && !object.url.equals(obj.url))
								|| ((object.name != null) && !object.name.equals(obj.name))
								|| ((object.displayName != null) && !object.displayName.equals(obj.displayName))
								|| ((object.location != null) && !object.location.equals(obj.location))
								|| object.hidden != obj.hidden
								|| ((object.alert != null) && !object.alert.equals(obj.alert))) {
							// The selection is null because the row id is already part of uri; cv
							// also carries _ID with the same value.
							cr.update(uri, cv, null, null);
						}
					}
					// The cursor is closed on every path where the query returned one, including
					// the empty-result insert branch.
					if (c != null) c.close();
				}
			}
			ret = insert;
		}
		
		return ret;
	}

	/**
	 * Inserts without checking for an existing row with the same id. Returns null for a missing
	 * context or record, an id of zero or less, or a record without a usable name.
	 */
	public static Uri insert(Context context, StructCalendarCalendars object) {
		Uri uri = null;

		if (context == null || object == null || object.id <= 0) {
		} else {
			ContentValues cv = getContentValues(object);
			Uri insertUri = (apiLevel <= 7) ? URI_CALENDARS_07 : URI_CALENDARS;

			if (cv != null) {
				uri = context.getContentResolver().insert(insertUri, cv);
			}
		}
		
		return uri;
	}
	
	/**
	 * Deletes the row whose _id equals object.id and returns the provider's count of deleted rows,
	 * or -1 when the inputs are rejected or the provider call throws.
	 */
	public static int delete(Context context, StructCalendarCalendars object) {
		int ret = -1;

		if (context == null || object == null || object.id <= 0) {
		} else {
			Uri uri = (apiLevel <= 7) ? URI_CALENDARS_07 : URI_CALENDARS;

			try {
				// The id is a long joined into the selection text, so no selection arguments are
				// needed; for example, id 12 gives "_id = 12".
				String where = CalendarsColumns._ID + " = " + object.id;
				ret = context.getContentResolver().delete(uri, where, null);
			} catch (Exception e) {
			}
		}
		
		return ret;
	}

	/**
	 * Reads one record body written by write. The caller must already have read the id and
	 * backup-type header and passes the id in. Returns null for a null file or an id of zero or
	 * less, and then reads nothing from the file.
	 */
	public static StructCalendarCalendars parse(RandomAccessFile o, long id) {
		StructCalendarCalendars object = null;
		
		if (o == null || id <= 0) {
		} else {
			object = new StructCalendarCalendars();
			// backupType is not part of the body, so it is not set here.
			object.id                       = id;
			object.color                    = readInt(o);
			object.access_level             = readInt(o);
			object.selected                 = readInt(o);
			object.timezone                 = readString(o);
			object.sync_events              = readInt(o);
			object._sync_account            = readString(o);
			object._sync_account_type       = readString(o);
			object._sync_id                 = readString(o);
			object._sync_time               = readInt(o);
			object._sync_version            = readString(o);
			object._sync_data               = readInt(o);
			object._sync_mark               = readInt(o);
			object._sync_dirty              = readInt(o);
			object.url                      = readString(o);
			object.name                     = readString(o);
			object.displayName              = readString(o);
			object.location                 = readString(o);
			object.hidden                   = readInt(o);
			object.alert                    = readString(o);
			object.organizerCanRespond      = readInt(o);
		}
		
		return object;
	}

	/**
	 * Copies the current row into a new record; the cursor must be non-null and positioned on a
	 * row.
	 */
	public static StructCalendarCalendars parse(Cursor cursor) {
		StructCalendarCalendars object = new StructCalendarCalendars();

		object.id                       = cursor.getLong(cursor.getColumnIndex(CalendarsColumns._ID));
		object.access_level             = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.ACCESS_LEVEL));
		object.selected                 = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.SELECTED));
		object.timezone                 = cursor.getString(cursor.getColumnIndex(CalendarsColumns.TIMEZONE));
		object.sync_events              = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.SYNC_EVENTS));
		object._sync_account            = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_ACCOUNT));
		object._sync_account_type       = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_ACCOUNT_TYPE));
		object._sync_id                 = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_ID));
		object._sync_time               = cursor.getInt(cursor.getColumnIndex(CalendarsColumns._SYNC_TIME));
		object._sync_version            = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_VERSION));
		object._sync_data               = cursor.getInt(cursor.getColumnIndex(CalendarsColumns._SYNC_DATA));
		object._sync_mark               = cursor.getInt(cursor.getColumnIndex(CalendarsColumns._SYNC_MARK));
		object._sync_dirty              = cursor.getInt(cursor.getColumnIndex(CalendarsColumns._SYNC_DIRTY));
		object.url                      = cursor.getString(cursor.getColumnIndex(CalendarsColumns.URL));
		object.name                     = cursor.getString(cursor.getColumnIndex(CalendarsColumns.NAME));
		object.displayName              = cursor.getString(cursor.getColumnIndex(CalendarsColumns.DISPLAY_NAME));
		object.location                 = cursor.getString(cursor.getColumnIndex(CalendarsColumns.LOCATION));
		object.hidden                   = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.HIDDEN));
		// alert holds the ownerAccount column, and getContentValues writes it back to that same
		// column.
		object.alert                    = cursor.getString(cursor.getColumnIndex(CalendarsColumns.OWNER_ACCOUNT));
		object.organizerCanRespond      = -1;
		
		// These columns may be missing; keep -1 when they cannot be read.
		object.color = -1;
		// getColumnIndexOrThrow raises IllegalArgumentException for an absent column, which leaves
		// the -1 set above; getContentValues then omits COLOR rather than storing -1.
		try {
			object.color = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.COLOR));
		} catch (IllegalArgumentException iae) {}
		
		try {
			// mCalendarsCols has no ORGANIZER_CAN_RESPOND entry, so a cursor queried with that
			// projection always leaves this field at -1.
			object.organizerCanRespond = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.ORGANIZER_CAN_RESPOND));
		} catch (IllegalArgumentException iae) {}
		
		// Null strings become "" so that write never receives null and backupHistoryCalendar can
		// call equals on these values; getContentValues treats "" as absent.
		if (object.timezone == null) {
			object.timezone = "";
		}
		if (object._sync_account == null) {
			object._sync_account = "";
		}
		if (object._sync_account_type == null) {
			object._sync_account_type = "";
		}
		if (object._sync_id == null) {
			object._sync_id = "";
		}
		if (object._sync_version == null) {
			object._sync_version = "";
		}
		if (object.url == null) {
			object.url = "";
		}
		if (object.name == null) {
			object.name = "";
		}
		if (object.displayName == null) {
			object.displayName = "";
		}
		if (object.location == null) {
			object.location = "";
		}
		if (object.alert == null) {
			object.alert = "";
		}
		
		return object;
	}

	/**
	 * Serializes the record; with bWriteIdType, a long id and an int backupType come first. The
	 * twenty body writes must match the read order in parse(RandomAccessFile, long) exactly.
	 * Returns false only for null arguments.
	 */
	private static boolean write(boolean bWriteIdType, RandomAccessFile o, StructCalendarCalendars object) {
		boolean ret = true;
		
		if (o == null || object == null) {
			ret = false;
		} else {
			if (bWriteIdType) {
				writeLong(o, object.id);
				writeInt(o, object.backupType);
			}
			writeInt(o, object.color);
			writeInt(o, object.access_level);
			writeInt(o, object.selected);
			writeString(o, object.timezone);
			writeInt(o, object.sync_events);
			writeString(o, object._sync_account);
			writeString(o, object._sync_account_type);
			writeString(o, object._sync_id);
			writeInt(o, object._sync_time);
			writeString(o, object._sync_version);
			writeInt(o, object._sync_data);
			writeInt(o, object._sync_mark);
			writeInt(o, object._sync_dirty);
			writeString(o, object.url);
			writeString(o, object.name);
			writeString(o, object.displayName);
			writeString(o, object.location);
			writeInt(o, object.hidden);
			writeString(o, object.alert);
			writeInt(o, object.organizerCanRespond);
		}
		
		return ret;
	}
	
	/**
	 * Builds provider values, or returns null when neither name nor displayName gives a non-empty
	 * name, which makes restoreCursor and insert skip the record. Empty strings are left out
	 * instead of being stored.
	 */
	private static ContentValues getContentValues(StructCalendarCalendars object) {
		String name = object.name;
		// A name made only of blanks falls back to displayName: name "  " with displayName "Work"
		// stores NAME "Work", while " Work " is kept untrimmed.
		if (TextUtils.isEmpty(name.trim())) {
			name = object.displayName;
		}
		
		ContentValues cv = null;
		if (!TextUtils.isEmpty(name)) {
			cv = new ContentValues();

			// The saved _id is included, so the insert asks the provider for the row id the record
			// had when it was backed up.
			cv.put(CalendarsColumns._ID,                    object.id);
			cv.put(CalendarsColumns.ACCESS_LEVEL,           object.access_level);
			cv.put(CalendarsColumns.SELECTED,               object.selected);
			if (!TextUtils.isEmpty(object.timezone)) {
				cv.put(CalendarsColumns.TIMEZONE,           object.timezone);
			}
			cv.put(CalendarsColumns.SYNC_EVENTS,            object.sync_events);
			if (!TextUtils.isEmpty(object._sync_account)) {
				cv.put(CalendarsColumns._SYNC_ACCOUNT,      object._sync_account);
			}
			if (!TextUtils.isEmpty(object._sync_account_type)) {
				cv.put(CalendarsColumns._SYNC_ACCOUNT_TYPE, object._sync_account_type);
			}
			if (!TextUtils.isEmpty(object._sync_id)) {
				cv.put(CalendarsColumns._SYNC_ID,           object._sync_id);
			}
			cv.put(CalendarsColumns._SYNC_TIME,             object._sync_time);
			if (!TextUtils.isEmpty(object._sync_version)) {
				cv.put(CalendarsColumns._SYNC_VERSION,      object._sync_version);
			}
			cv.put(CalendarsColumns._SYNC_DATA,             object._sync_data);
			cv.put(CalendarsColumns._SYNC_MARK,             object._sync_mark);
			cv.put(CalendarsColumns._SYNC_DIRTY,            object._sync_dirty);
			if (!TextUtils.isEmpty(object.url)) {
				cv.put(CalendarsColumns.URL,                object.url);
			}
			if (!TextUtils.isEmpty(name)) {
				cv.put(CalendarsColumns.NAME,               name);
			}
			if (!TextUtils.isEmpty(object.displayName)) {
				cv.put(CalendarsColumns.DISPLAY_NAME,       object.displayName);
			}
			if (!TextUtils.isEmpty(object.location)) {
				cv.put(CalendarsColumns.LOCATION,           object.location);
			}
			cv.put(CalendarsColumns.HIDDEN,                         object.hidden);
			if (!TextUtils.isEmpty(object.alert)) {
				cv.put(CalendarsColumns.OWNER_ACCOUNT,      object.alert);
			}
			// -1 is the marker parse uses for an unreadable color column, so it is never written
			// to the provider; organizerCanRespond is not put at all.
			if (object.color != -1) {
				cv.put(CalendarsColumns.COLOR,              object.color);
			}
		}
		
		return cv;
	}
	
	/**
	 * Projection listing twenty columns in the order of the CALENDAR_* indexes 0 to 19 in
	 * CalendarsColumns; CALENDAR_ORGANIZER_CAN_RESPOND, which is 20, has no entry here.
	 */
	public static final String[] mCalendarsCols = { 
		CalendarsColumns._ID,
		CalendarsColumns.COLOR,
		CalendarsColumns.ACCESS_LEVEL,
		CalendarsColumns.SELECTED,
		CalendarsColumns.TIMEZONE,
		CalendarsColumns.SYNC_EVENTS,
		CalendarsColumns._SYNC_ACCOUNT,
		CalendarsColumns._SYNC_ACCOUNT_TYPE,
		CalendarsColumns._SYNC_ID,
		CalendarsColumns._SYNC_TIME,
		CalendarsColumns._SYNC_VERSION,
		CalendarsColumns._SYNC_DATA,
		CalendarsColumns._SYNC_MARK,
		CalendarsColumns._SYNC_DIRTY,
		CalendarsColumns.URL,
		CalendarsColumns.NAME,
		CalendarsColumns.DISPLAY_NAME,
		CalendarsColumns.LOCATION,
		CalendarsColumns.HIDDEN,
		CalendarsColumns.OWNER_ACCOUNT,
	};
	
	/**
	 * Column names of the calendars table, plus fixed positions that line up with the order of
	 * mCalendarsCols.
	 */
	public static class CalendarsColumns implements BaseColumns {
		public static final String _ID = "_id";
		public static final String COLOR = "color";
		public static final String ACCESS_LEVEL = "access_level";
		public static final String SELECTED = "selected";
		public static final String TIMEZONE = "timezone";
		public static final String SYNC_EVENTS = "sync_events";
		public static final String _SYNC_ACCOUNT = "_sync_account";
		public static final String _SYNC_ACCOUNT_TYPE = "_sync_account_type";
		public static final String _SYNC_ID = "_sync_id";
		public static final String _SYNC_VERSION = "_sync_version";
		public static final String _SYNC_TIME = "_sync_time";
		/**
		 * The _sync_data field is stored in and read from the provider column named
		 * _sync_local_id.
		 */
		public static final String _SYNC_DATA = "_sync_local_id";
		public static final String _SYNC_DIRTY = "_sync_dirty";
		public static final String _SYNC_MARK = "_sync_mark";
		public static final String URL = "url";
		public static final String NAME = "name";
		public static final String DISPLAY_NAME = "displayName";
		public static final String LOCATION = "location";
		public static final String HIDDEN = "hidden";
		public static final String OWNER_ACCOUNT = "ownerAccount";
		public static final String ORGANIZER_CAN_RESPOND = "organizerCanRespond";
		
		public static final int CALENDAR_ID = 0;
		public static final int CALENDAR_COLOR = 1;
		public static final int CALENDAR_ACCESS_LEVEL = 2;
		public static final int CALENDAR_SELECTED = 3;
		public static final int CALENDAR_TIMEZONE = 4;
		public static final int CALENDAR_SYNC_EVENTS = 5;
		public static final int CALENDAR_SYNC_ACCOUNT = 6;
		public static final int CALENDAR_SYNC_ACCOUNT_TYPE = 7;
		public static final int CALENDAR_SYNC_ID = 8;
		public static final int CALENDAR_SYNC_TIME = 9;
		public static final int CALENDAR_SYNC_VERSION = 10;
		public static final int CALENDAR_SYNC_DATA = 11;
		public static final int CALENDAR_SYNC_MARK = 12;
		public static final int CALENDAR_SYNC_DIRTY = 13;
		public static final int CALENDAR_URL = 14;
		public static final int CALENDAR_NAME = 15;
		public static final int CALENDAR_DISPLAY_NAME = 16;
		public static final int CALENDAR_LOCATION = 17;
		public static final int CALENDAR_HIDDEN = 18;
		public static final int CALENDAR_OWNER_ACCOUNT = 19;
		public static final int CALENDAR_ORGANIZER_CAN_RESPOND = 20;
	}
	
}
