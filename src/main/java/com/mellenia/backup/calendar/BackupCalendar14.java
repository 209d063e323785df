/*
 * Converts calendar rows from a content-provider cursor into StructCalendarCalendars records for
 * backup, and turns such records back into ContentValues to restore them. parse reads columns by
 * name, gives fields this layout has no column for fixed defaults, and replaces null strings with
 * "", so the backup methods can call equals on the parsed record without null checks.
 * backupCursor, backupSmartCalendar and backupHistoryCalendar each parse the current row and pass
 * it to BackupCalendar11.write; they differ in the backupType they set and in what they merge or
 * compare first. restoreCursor builds values through getContentValues, then inserts or updates a
 * row under URI_CALENDARS that keeps the backed-up id.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarCalendars;

import java.io.RandomAccessFile;

public class BackupCalendar14 extends BackupDataStream implements BackupUtils.Defs
{
	private static final String			TAG			= "BackupCalendar14";
	private static final boolean		DBG			= false;

	/**
	 * Column names a caller can use as a query projection. parse looks columns up by name, so the
	 * order here does not matter to it, but the columns must be present in the cursor.
	 */
	public static final String[] mCalendarsCols = new String[] { CalendarsColumns._ID,
																 CalendarsColumns.COLOR,
																 CalendarsColumns.ACCESS_LEVEL,
																 CalendarsColumns.TIMEZONE,
																 CalendarsColumns.SYNC_EVENTS,
																 CalendarsColumns._SYNC_ACCOUNT,
																 CalendarsColumns._SYNC_ACCOUNT_TYPE,
																 CalendarsColumns._SYNC_ID,
																 CalendarsColumns._SYNC_DIRTY,
																 CalendarsColumns.NAME,
																 CalendarsColumns.DISPLAY_NAME,
																 CalendarsColumns.OWNER_ACCOUNT,
																 CalendarsColumns.ORGANIZER_CAN_RESPOND,
																 CalendarsColumns.VISIBLE
																};
	
	// Cursor
	public static boolean backupCursor(RandomAccessFile output, Cursor cursor)
	{
		// The result only reports null arguments; whatever BackupCalendar11.write returns is not
		// looked at.
		boolean ret = true;
		if (output == null || cursor == null) {
			ret = false;
		} else {
			StructCalendarCalendars c = parse(cursor);
			// backupType is 0 here; the smart and history paths set 1.
			c.backupType = 0;
			BackupCalendar11.write(true, output, c);
		}
		return ret;
	}
	
	// Backup Smart calendar for Evented Calendar
	public static boolean backupSmartCalendar(RandomAccessFile output, Cursor cursor, StructCalendarCalendars calendar)
	{
		boolean ret = true;
		if (output == null || cursor == null || calendar == null) {
			ret = false;
		} else {
			StructCalendarCalendars c = parse(cursor);
			// Each field that is empty in the current row takes the given calendar's value, but
			// only when that value has text. The row's fields are never null because parse
			// replaced nulls with "", so equals("") is enough; the calendar's fields may be null,
			// hence TextUtils.isEmpty. Example: row timezone "" and calendar timezone "UTC" gives
			// a written timezone of "UTC".
			if (c.timezone.equals("") && !TextUtils.isEmpty(calendar.timezone)) {
				c.timezone = calendar.timezone;
			}
			if (c._sync_account.equals("") && !TextUtils.isEmpty(calendar._sync_account)) {
				c._sync_account = calendar._sync_account;
			}
			if (c._sync_account_type.equals("") && !TextUtils.isEmpty(calendar._sync_account_type)) {
				c._sync_account_type = calendar._sync_account_type;
			}
			if (c._sync_id.equals("") && !TextUtils.isEmpty(calendar._sync_id)) {
				c._sync_id = calendar._sync_id;
			}
			// parse always sets _sync_version and location to "", so these two fields take the
			// calendar's value whenever it has text. url is not merged.
			if (c._sync_version.equals("") && !TextUtils.isEmpty(calendar._sync_version)) {
				c._sync_version = calendar._sync_version;
			}
			if (c.name.equals("") && !TextUtils.isEmpty(calendar.name)) {
				c.name = calendar.name;
			}
			if (c.displayName.equals("") && !TextUtils.isEmpty(calendar.displayName)) {
				c.displayName = calendar.displayName;
			}
			if (c.location.equals("") && !TextUtils.isEmpty(calendar.location)) {
				c.location = calendar.location;
			}
			if (c.alert.equals("") && !TextUtils.isEmpty(calendar.alert)) {
				c.alert = calendar.alert;
			}

			c.backupType = 1;
			BackupCalendar11.write(true, output, c);
		}
		return ret;
	}
	
	// Backup smart calendar for History Calendar
	public static boolean backupHistoryCalendar(RandomAccessFile output, Cursor cursor, StructCalendarCalendars calendar)
	{
		boolean ret = true;
		if (output == null || cursor == null || calendar == null) {
			ret = false;
		} else {
			StructCalendarCalendars c = parse(cursor);
			// A pair is written only when a compared field differs: the current row with the
			// id/type flag true, then the stored calendar with it false. If the stored timezone is
			// null, equals returns false and the pair is written. If nothing differs, nothing is
			// written and the method still returns true.
			if (c.color != calendar.color
					|| c.access_level != calendar.access_level
					|| !c.timezone.equals(calendar.timezone)
					|| !c.displayName.equals(calendar.displayName)
					|| !c.alert.equals(calendar.alert)
					|| c.organizerCanRespond != calendar.organizerCanRespond) {
				c.backupType = 1;
				BackupCalendar11.write(true, output, c);
				BackupCalendar11.write(false, output, calendar);
			}
		}
		return ret;
	}
	
	// Restore a block of data for calendar
	public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarCalendars object)
	{
		Uri uri = null;
		// An id of 0 or below returns null without touching the provider.
		if (context == null || object == null || object.id <= 0) {
			return uri;
		}
		
		ContentValues values = getContentValues(object);
		// getContentValues returns null when neither name nor displayName has text, so such
		// records are never restored.
		if (values == null) {
			return uri;
		}
		
		// When bHasCalendar is false, nothing is written and null is returned.
		if (bHasCalendar) {
			ContentResolver resolver = context.getContentResolver();
			Uri baseUri = URI_CALENDARS;
			Uri location = ContentUris.withAppendedId(baseUri, object.id);
			// A null projection returns every column, which parse needs because it looks columns
			// up by name.
			Cursor cursor = resolver.query(location, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				try{
					// The values include _ID, so the inserted row keeps the backed-up id. An
					// IllegalArgumentException from the provider is swallowed and leaves uri null.
					uri = resolver.insert(baseUri, values);
				}catch(IllegalArgumentException e){}
			} else {
				if (cursor.moveToFirst()) {
					StructCalendarCalendars c = parse(cursor);
					// Only color, timezone, displayName and alert decide whether to update, and a
					// null string in object skips that comparison. Example: the same color and
					// names with a different access level causes no update. The update path never
					// sets uri, so a non-null result means an insert happened.
					if (object.color != c.color
						|| (object.timezone != null && !object.timezone.equals(c.timezone))
						|| (object.displayName != null && !object.displayName.equals(c.displayName))
						|| (object.alert != null && !object.alert.equals(c.alert))){
						try{
							resolver.update(location, values, null, null);
						}catch(IllegalArgumentException e){}
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return uri;
	}
	
	// Parse cursor with Calendar format to Struct
	public static StructCalendarCalendars parse(Cursor cursor)
	{
		// The cursor must already be on a row. Fields with no column in this layout get -1 or "".
		// hidden holds the visible column and alert holds ownerAccount; getContentValues writes
		// them back to the same columns.
		StructCalendarCalendars object = new StructCalendarCalendars();
		// Default Value
		object.id = cursor.getLong(cursor.getColumnIndex(CalendarsColumns._ID));
		object.access_level = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.ACCESS_LEVEL));
		object.selected = -1;
		object.timezone = cursor.getString(cursor.getColumnIndex(CalendarsColumns.TIMEZONE));
		object.sync_events = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.SYNC_EVENTS));
		object._sync_account = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_ACCOUNT));
		object._sync_account_type = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_ACCOUNT_TYPE));
		object._sync_id = cursor.getString(cursor.getColumnIndex(CalendarsColumns._SYNC_ID));
		object._sync_time = -1;
		object._sync_version = "";
		object._sync_data = -1;
		object._sync_mark = -1;
		object._sync_dirty = cursor.getInt(cursor.getColumnIndex(CalendarsColumns._SYNC_DIRTY));
		object.url = "";
		object.name = cursor.getString(cursor.getColumnIndex(CalendarsColumns.NAME));
		object.displayName = cursor.getString(cursor.getColumnIndex(CalendarsColumns.DISPLAY_NAME));
		object.location = "";
		object.hidden = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.VISIBLE));
		object.alert = cursor.getString(cursor.getColumnIndex(CalendarsColumns.OWNER_ACCOUNT));
		// color and organizerCanRespond start at -1. getColumnIndexOrThrow throws when a column is
		// absent, and the catch leaves -1, which getContentValues treats as not set.
		object.color = -1;
		object.organizerCanRespond = -1;
		
		// New Value
		try {
			object.color = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.COLOR));
		} catch(IllegalArgumentException e) {}
		
		try {
			object.organizerCanRespond = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.ORGANIZER_CAN_RESPOND));
		} catch(IllegalArgumentException e) {}

		// Logs at verbose level on every call; DBG is not checked.
		Log.v(TAG, "parse(), id: " + object.id
				+ ", name: " + object.name
				+ ", url: " + object.url
				+ ", account: " + object._sync_account
				+ ", location: " + object.location
				+ ", color: " + object.color);
		
		// Turning every string null into "" is what lets the backup methods call equals on these
		// fields directly.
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
	 * Builds the values for insert or update. A name that is blank after trimming falls back to
	 * displayName, e.g. name "  " with displayName "Work" stores NAME "Work". object.name must be
	 * non-null for trim. Empty strings are left out of the values. Returns null when both names
	 * are empty.
	 */
	private static ContentValues getContentValues(StructCalendarCalendars object)
	{
		ContentValues values = null;

		String name = object.name;
		if (TextUtils.isEmpty(name.trim())) {
			name = object.displayName;
		}
		if (TextUtils.isEmpty(name)) {
			return values;
		}

		values = new ContentValues();

		values.put(CalendarsColumns._ID, object.id);
		values.put(CalendarsColumns.ACCESS_LEVEL, object.access_level);
		if (!TextUtils.isEmpty(object.timezone)) {
			values.put(CalendarsColumns.TIMEZONE, object.timezone);
		}
		values.put(CalendarsColumns.SYNC_EVENTS, object.sync_events);
		if (!TextUtils.isEmpty(object._sync_account)) {
			values.put(CalendarsColumns._SYNC_ACCOUNT, object._sync_account);
		}
		if (!TextUtils.isEmpty(object._sync_account_type)) {
			values.put(CalendarsColumns._SYNC_ACCOUNT_TYPE, object._sync_account_type);
		}
		if (!TextUtils.isEmpty(object._sync_id)) {
			values.put(CalendarsColumns._SYNC_ID, object._sync_id);
		}
		values.put(CalendarsColumns._SYNC_DIRTY, object._sync_dirty);
		if (!TextUtils.isEmpty(name)) {
			values.put(CalendarsColumns.NAME, name);
		}
		if (!TextUtils.isEmpty(object.displayName)) {
			values.put(CalendarsColumns.DISPLAY_NAME, object.displayName);
		}
		values.put(CalendarsColumns.VISIBLE, object.hidden);
		
		// -1 is parse's marker for a missing color column, so no color is sent.
		if (object.color != -1) {
			values.put(CalendarsColumns.COLOR, object.color);
		}
		
		if (!TextUtils.isEmpty(object.alert)) {
			values.put(CalendarsColumns.OWNER_ACCOUNT, object.alert);
		}
		
		// Sent only when parse read a real value, which is anything above the -1 marker.
		if (object.organizerCanRespond > -1) {
			values.put(CalendarsColumns.ORGANIZER_CAN_RESPOND, object.organizerCanRespond);			
		}
		
		return values;
	}
	
	/**
	 * Provider column names used by name lookups in parse and as keys in getContentValues.
	 */
	public static class CalendarsColumns implements BaseColumns
	{
		public static final String COLOR = "calendar_color";
		public static final String ACCESS_LEVEL = "calendar_access_level";
		public static final String TIMEZONE = "calendar_timezone";
		public static final String SYNC_EVENTS = "sync_events";
		public static final String _SYNC_ACCOUNT = "account_name";
		public static final String _SYNC_ACCOUNT_TYPE = "account_type";
		public static final String _SYNC_ID = "_sync_id";
		public static final String _SYNC_DIRTY = "dirty";
		public static final String NAME = "name";
		public static final String DISPLAY_NAME = "calendar_displayName";
		public static final String OWNER_ACCOUNT = "ownerAccount";
		public static final String ORGANIZER_CAN_RESPOND = "canOrganizerRespond";
		public static final String VISIBLE = "visible";
		public static final String _ID = "_id";

		public static final int CALENDAR_ID = 0;
		public static final int CALENDAR_COLOR = 1;
		public static final int CALENDAR_ACCESS_LEVEL = 2;
		public static final int CALENDAR_TIMEZONE = 3;
		public static final int CALENDAR_SYNC_EVENTS = 4;
		public static final int CALENDAR_DISPLAY_NAME = 5;
		public static final int CALENDAR_OWNER_ACCOUNT = 6;
		public static final int CALENDAR_ORGANIZER_CAN_RESPOND = 7;
	}

}
