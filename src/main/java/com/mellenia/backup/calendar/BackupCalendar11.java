/*
 * Saves rows of a calendars table to a backup file and puts them back through a ContentResolver.
 * parse turns the current cursor row into a StructCalendarCalendars, turning null text into "" and
 * defaulting color and organizerCanRespond to -1 when those columns cannot be read. The backup
 * entry points all call write, which sets the record layout: backupCursor writes a plain row as
 * type 0, backupSmartCalendar fills empty text from a second record and writes type 1, and
 * backupHistoryCalendar writes a database/file pair only when they differ. restoreCursor builds
 * values with getContentValues and either inserts a missing calendar or updates an existing one
 * with the same id.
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

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarCalendars;

import java.io.RandomAccessFile;

public class BackupCalendar11 extends BackupDataStream implements BackupUtils.Defs
{
	private static final String TAG = "BackupCalendar11";
	private static final boolean DBG = false;

    /**
     * Column order here matches the index constants CALENDAR_ID through CALENDAR_OWNER_ACCOUNT (0
     * to 17); parse looks columns up by name and does not rely on this order.
     */
    public static final String[] mCalendarsCols = new String[]
    {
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
    	CalendarsColumns.NAME,
    	CalendarsColumns.DISPLAY_NAME,
    	CalendarsColumns.LOCATION,
    	CalendarsColumns.OWNER_ACCOUNT,
    };
    
    public static class CalendarsColumns implements BaseColumns
    {
        /**
         * The color of the calendar
         * <P>Type: INTEGER (color value)</P>
         */
        public static final String COLOR = "color";

        /**
         * The access level for the user for the calendar
         * <P>Type: INTEGER (Calendars.*_ACCESS constant value)</P>
         */
        public static final String ACCESS_LEVEL = "access_level";
        
        /**
         * Is the calendar selected for viewing
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String SELECTED = "selected";
        
        /**
         * The default timezone for the calendar
         * <P>Type: TEXT (time zone type)</P>
         */
        public static final String TIMEZONE = "timezone";
        
        /**
         * Determines whether we need to sync data of this calendar
         * <P>Type: INTEGER (1 or 0)</P>
         */
        public static final String SYNC_EVENTS = "sync_events";
        
        /**
         * Read by parse as a string, compared as text in the restore update check, and only put
         * into restore values when it is not blank.
         */
        public static final String _SYNC_ACCOUNT = "_sync_account";
        
        /**
         * The account type for the calendar row, ex. "com.google"
         * <P>Type: TEXT</P>
         */
        public static final String _SYNC_ACCOUNT_TYPE = "_sync_account_type";
        
        /**
         * The sync version of this row. This is used for syncing.
         * <P>Type: TEXT</P>
         */
        public static final String _SYNC_VERSION = "_sync_version";
        
        /**
         * The account's sync id for the row
         * <P>Type: TEXT (long)</P>
         */
        public static final String _SYNC_ID = "_sync_id";
        
        /**
         * The last synced time for the row
         * <P>Type: INTEGER</P>
         */
        public static final String _SYNC_TIME = "_sync_time";
        
        /**
         * Index to link a row in calendar table to a row in the _sync_state table
         * <P>Type: INTEGER</P>
         */
        public static final String _SYNC_DATA = "_sync_local_id";
        
        /**
         * Flag to indicate that the row is in a dirty state and the server hasn't
         * been changed. This is used after a change has been made.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String _SYNC_DIRTY = "_sync_dirty";
        
        /**
         * Flag indicating that the row is visible only to the client, therefore
         * should not be synced.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String _SYNC_MARK = "_sync_mark";
        
        /**
         * The display name of the calendar
         * <P>Type: TEXT</P>
         */
        public static final String NAME = "name";
        
        /**
         * The displayed name of the calendar
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_NAME = "displayName";
        
        /**
         * The location the calendar is synced to
         * <P>Type: TEXT</P>
         */
        public static final String LOCATION = "location";
        
        /**
         * The email used to purchase access to this calendar if user has
         * no access.
         * <P>Type: TEXT</P>
         */
        public static final String OWNER_ACCOUNT = "ownerAccount";
        
        /**
         * Whether organizers can respond to event in this calendar
         * <P>Type: INTEGER (1 or 0)</P>
         */
        public static final String ORGANIZER_CAN_RESPOND = "organizerCanRespond";

    	/**
    	 * Positions 0 to 17 follow the order of mCalendarsCols; CALENDAR_ORGANIZER_CAN_RESPOND
    	 * (18) has no entry in that array.
    	 */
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
    	public static final int CALENDAR_NAME = 14;
    	public static final int CALENDAR_DISPLAY_NAME = 15;
    	public static final int CALENDAR_LOCATION = 16;
    	public static final int CALENDAR_OWNER_ACCOUNT = 17;
    	public static final int CALENDAR_ORGANIZER_CAN_RESPOND = 18;
    }
    
	/**
	 * The cursor must already be on a row, because parse reads it directly. A required column that
	 * is missing makes parse throw IllegalArgumentException instead of returning false.
	 */
	public static boolean backupCursor(RandomAccessFile output, Cursor cursor)
	{
		if(output == null || cursor == null)
			return false;
		
		StructCalendarCalendars obj = parse(cursor);
		// Type 0 marks a row written exactly as read, unlike the type 1 records written by the
		// merge and history paths.
		obj.backupType = 0;
		write(true, output, obj);
		
		return true;
	}
	
	/**
	 * Merges two views of one calendar: the cursor row wins, and smartObj only fills text fields
	 * that came back empty. For example, a real name of "" with a smart name of "Work" is written
	 * as "Work". Numeric fields are never taken from smartObj.
	 */
	public static boolean backupSmartCalendar(RandomAccessFile output, Cursor cursor, StructCalendarCalendars smartObj)
	{
		if(output == null || cursor == null || smartObj == null)
			return false;

		StructCalendarCalendars realObj = parse(cursor);

		// equals("") is safe on realObj because parse has already replaced every null string with
		// "".
		if(realObj.timezone.equals("") && !TextUtils.isEmpty(smartObj.timezone))
			realObj.timezone = smartObj.timezone;
		if(realObj._sync_account.equals("") && !TextUtils.isEmpty(smartObj._sync_account))
			realObj._sync_account = smartObj._sync_account;
		if(realObj._sync_account_type.equals("") && !TextUtils.isEmpty(smartObj._sync_account_type))
			realObj._sync_account_type = smartObj._sync_account_type;
		if(realObj._sync_id.equals("") && !TextUtils.isEmpty(smartObj._sync_id))
			realObj._sync_id = smartObj._sync_id;
		if(realObj._sync_version.equals("") && !TextUtils.isEmpty(smartObj._sync_version))
			realObj._sync_version = smartObj._sync_version;
		if(realObj.name.equals("") && !TextUtils.isEmpty(smartObj.name))
			realObj.name = smartObj.name;
		if(realObj.displayName.equals("") && !TextUtils.isEmpty(smartObj.displayName))
			realObj.displayName = smartObj.displayName;
		if(realObj.location.equals("") && !TextUtils.isEmpty(smartObj.location))
			realObj.location = smartObj.location;
		if(realObj.alert.equals("") && !TextUtils.isEmpty(smartObj.alert))
			realObj.alert = smartObj.alert;
		
		realObj.backupType = 1;
		write(true, output, realObj);
		
		return true;
	}
	
	/**
	 * Writes the caller's object unchanged, so the id/backupType header is included only when the
	 * caller asks for it, and backupType is whatever the object already holds.
	 */
	public static boolean backupStructCalendar(boolean bWriteIdType, RandomAccessFile output, StructCalendarCalendars obj)
	{
		if(output == null || obj == null)
			return false;
		
		write(bWriteIdType, output, obj);
		
		return true;
	}

	/**
	 * Nothing is written when every compared field matches, yet the method still returns true, so
	 * true does not mean a record was written. The id and backupType are not compared.
	 */
	public static boolean backupHistoryCalendar(RandomAccessFile output, Cursor dbCursor, StructCalendarCalendars fileObj)
	{
		if(output == null || dbCursor == null || fileObj == null)
			return false;
		
		StructCalendarCalendars dbObj = parse(dbCursor);

		// dbObj strings come from parse and are never null, so a null string in fileObj counts as
		// a difference instead of throwing.
		if(dbObj.color != fileObj.color
				|| dbObj.access_level != fileObj.access_level
				|| dbObj.selected != fileObj.selected
				|| !dbObj.timezone.equals(fileObj.timezone)
				|| dbObj.sync_events != fileObj.sync_events
				|| !dbObj._sync_account.equals(fileObj._sync_account)
				|| !dbObj._sync_account_type.equals(fileObj._sync_account_type)
				|| !dbObj._sync_id.equals(fileObj._sync_id)
				|| dbObj._sync_time != fileObj._sync_time
				|| !dbObj._sync_version.equals(fileObj._sync_version)
				|| dbObj._sync_data != fileObj._sync_data
				|| dbObj._sync_mark != fileObj._sync_mark
				|| dbObj._sync_dirty != fileObj._sync_dirty
				|| !dbObj.name.equals(fileObj.name)
				|| !dbObj.displayName.equals(fileObj.displayName)
				|| !dbObj.location.equals(fileObj.location)
				|| !dbObj.alert.equals(fileObj.alert)
				|| dbObj.organizerCanRespond != fileObj.organizerCanRespond)
		{
			// The pair is written in a fixed order: the database record with its id/type header
			// first, then the file record with no header. Anything that reads the file must read
			// it in that order.
			dbObj.backupType = 1;
			write(true, output, dbObj);
			write(false, output, fileObj);
		}
		
		return true;
	}
	
	/**
	 * Returns the inserted row's Uri only when a new calendar was inserted. It returns null after
	 * an update, when nothing changed, when bRestore is false, or when getContentValues gives null
	 * because both name and displayName are blank.
	 */
	@SuppressWarnings("deprecation")
	public static Uri restoreCursor(Context context, boolean bRestore, StructCalendarCalendars calendars)
	{
		Uri uri = null;

		if(context == null || calendars == null)
		{
			return uri;
		}
		
		// An id of zero or below cannot address an existing row through withAppendedId, so such
		// records are skipped.
		if(calendars.id <= 0)
			return uri;
		
		ContentValues cv = getContentValues(calendars);
		if(cv != null && bRestore)
		{
			ContentResolver cr = context.getContentResolver();
			Uri uriRet = ContentUris.withAppendedId(URI_CALENDARS, calendars.id);
			Cursor cursor = cr.query(uriRet, null, null, null, null);
			// A null or empty query result counts as no row with this id, so the calendar is
			// inserted. The values include _ID, so the provider is asked to reuse the backed-up
			// id.
			if(cursor == null || cursor.getCount() == 0)
			{
				uri = cr.insert(URI_CALENDARS, cv);
			}
			else
			{
				if(cursor.moveToFirst())
				{
					// Existing calendar: update only when one of the key fields differs.
					StructCalendarCalendars targetCalendar = parse(cursor);
					// Only color and the non-null text fields shown below decide whether to
					// update. Differences in access_level, selected, sync flags or
					// organizerCanRespond alone never cause an update. The chain stops at the
					// first difference, which is enough to set the flag.
					boolean bNeedUpdate = false;
					if(calendars.color != targetCalendar.color)
					{
						bNeedUpdate = true;
					}
					else if(calendars.timezone != null && !calendars.timezone.equals(targetCalendar.timezone))
					{
						bNeedUpdate = true;
					}
					else if(calendars._sync_account != null && !calendars._sync_account.equals(targetCalendar._sync_account))
					{
						bNeedUpdate = true;
					}
					else if(calendars.name != null && !calendars.name.equals(targetCalendar.name))
					{
						bNeedUpdate = true;
					}
					else if(calendars.displayName != null && !calendars.displayName.equals(targetCalendar.displayName))
					{
						bNeedUpdate = true;
					}
					else if(calendars.location != null && !calendars.location.equals(targetCalendar.location))
					{
						bNeedUpdate = true;
					}
					else if(calendars.alert != null && !calendars.alert.equals(targetCalendar.alert))
					{
						bNeedUpdate = true;
					}
					if(bNeedUpdate)
					{
						// The update writes every column present in cv, not only the differing
						// field; blank text fields are left out of cv and so keep their current
						// values.
						cr.update(uriRet, cv, null, null);	
					}
				}
			}
			// This close is reached whether or not the cursor had rows or moveToFirst succeeded.
			if(cursor != null)
				cursor.close();
		}
		
		return uri;
	}
	
	/**
	 * Reads the cursor's current row. Required columns go through getColumnIndexOrThrow, so a
	 * missing one throws IllegalArgumentException to the caller.
	 */
	private static StructCalendarCalendars parse(Cursor cursor)
	{
		StructCalendarCalendars calendars = new StructCalendarCalendars();
		// _sync_time is read with getInt even though it is a time value, and write stores it as an
		// int as well.
		calendars.id = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarsColumns._ID));
		calendars.access_level = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.ACCESS_LEVEL));
		calendars.selected = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.SELECTED));
		calendars.timezone = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns.TIMEZONE));
		calendars.sync_events = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.SYNC_EVENTS));
		calendars._sync_account = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_ACCOUNT));
		calendars._sync_account_type = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_ACCOUNT_TYPE));
		calendars._sync_id = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_ID));
		calendars._sync_time = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_TIME));
		calendars._sync_version = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_VERSION));
		calendars._sync_data = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_DATA));
		calendars._sync_mark = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_MARK));
		calendars._sync_dirty = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns._SYNC_DIRTY));
		calendars.name = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns.NAME));
		calendars.displayName = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns.DISPLAY_NAME));
		calendars.location = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns.LOCATION));
		// The owner account column is stored in the alert field, and write and getContentValues
		// map alert back to OWNER_ACCOUNT.
		calendars.alert = cursor.getString(cursor.getColumnIndexOrThrow(CalendarsColumns.OWNER_ACCOUNT));
		
		// -1 is the value kept when the optional color or organizerCanRespond column cannot be
		// read; it is written to the file the same way as a real value.
		calendars.color = -1;
		calendars.organizerCanRespond = -1;
		
		// Optional columns: keep -1 when they cannot be read.
		try
		{
			// Both IllegalStateException and IllegalArgumentException leave color at -1.
			calendars.color = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.COLOR));
		}
		catch(IllegalStateException e)
		{
		}
		catch(IllegalArgumentException e)
		{
		}
		try
		{
			// Only IllegalArgumentException (column absent) is caught here. Any other exception
			// from reading organizerCanRespond reaches the caller.
			calendars.organizerCanRespond = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.ORGANIZER_CAN_RESPOND));
		}
		catch(IllegalArgumentException e)
		{
		}

		// After this block no string field is null, which the merge and history comparisons rely
		// on when they call equals.
		if(calendars.timezone == null)
			calendars.timezone = "";
		if(calendars._sync_account == null)
			calendars._sync_account = "";
		if(calendars._sync_account_type == null)
			calendars._sync_account_type = "";
		if(calendars._sync_id == null)
			calendars._sync_id = "";
		if(calendars._sync_version == null)
			calendars._sync_version = "";
		if(calendars.name == null)
			calendars.name = "";
		if(calendars.displayName == null)
			calendars.displayName = "";
		if(calendars.location == null)
			calendars.location = "";
		if(calendars.alert == null)
			calendars.alert = "";
		
		return calendars;
	}
	
	/**
	 * Sets the on-disk record layout: an optional long id and int backupType, then the fields in a
	 * fixed order. Readers of existing backups depend on this exact sequence, so reordering or
	 * adding a field breaks them. It returns true whatever the write helpers do.
	 */
	public static boolean write(boolean bWriteIdType, RandomAccessFile output, StructCalendarCalendars obj)
	{
		if(output == null || obj == null)
			return false;
		
		// The history path passes false for the second record of a pair, so that record has no id
		// or type header.
		if(bWriteIdType)
		{
			writeLong(output, obj.id);
			writeInt(output, obj.backupType);
		}

		writeInt(output, obj.color);
		writeInt(output, obj.access_level);
		writeInt(output, obj.selected);
		writeString(output, obj.timezone);
		writeInt(output, obj.sync_events);
		writeString(output, obj._sync_account);
		writeString(output, obj._sync_account_type);
		writeString(output, obj._sync_id);
		writeInt(output, obj._sync_time);
		writeString(output, obj._sync_version);
		writeInt(output, obj._sync_data);
		writeInt(output, obj._sync_mark);
		writeInt(output, obj._sync_dirty);
		
		// A constant empty string is written here and a constant -1 after location. These keep
		// fixed slots in the record, and readers must still read past them.
		writeString(output, "");
		writeString(output, obj.name);
		writeString(output, obj.displayName);
		writeString(output, obj.location);
		writeInt(output, -1);
		writeString(output, obj.alert);
		writeInt(output, obj.organizerCanRespond);
		
		return true;
	}
	
	/**
	 * Returns null when no usable name exists, which makes restoreCursor skip the row. Blank text
	 * fields are left out, so an insert does not set them and an update leaves them unchanged.
	 */
	private static ContentValues getContentValues(StructCalendarCalendars calendars)
	{
		ContentValues cv = null;
		
		String name = calendars.name;			
		// A name that is only whitespace falls back to displayName. For example, name "  " with
		// displayName "Home" is restored with NAME "Home"; if displayName is also empty, the
		// method returns null.
		if(TextUtils.isEmpty(name.trim()))
			name = calendars.displayName;
		if(!TextUtils.isEmpty(name))
		{
			cv = new ContentValues();
			
			cv.put(CalendarsColumns._ID, calendars.id);
			cv.put(CalendarsColumns.COLOR, calendars.color);
			cv.put(CalendarsColumns.ACCESS_LEVEL, calendars.access_level);
			cv.put(CalendarsColumns.SELECTED, calendars.selected);
			if(calendars.timezone != null && !calendars.timezone.trim().equals(""))
				cv.put(CalendarsColumns.TIMEZONE, calendars.timezone);

			cv.put(CalendarsColumns.SYNC_EVENTS, calendars.sync_events);
			if(calendars._sync_account != null && !calendars._sync_account.trim().equals(""))
				cv.put(CalendarsColumns._SYNC_ACCOUNT, calendars._sync_account);
			if(calendars._sync_account_type != null && !calendars._sync_account_type.trim().equals(""))
				cv.put(CalendarsColumns._SYNC_ACCOUNT_TYPE, calendars._sync_account_type);
			if(calendars._sync_id != null && !calendars._sync_id.trim().equals(""))
				cv.put(CalendarsColumns._SYNC_ID, calendars._sync_id);
			cv.put(CalendarsColumns._SYNC_TIME, calendars._sync_time);
			if(calendars._sync_version != null && !calendars._sync_version.trim().equals(""))
				cv.put(CalendarsColumns._SYNC_VERSION, calendars._sync_version);
			cv.put(CalendarsColumns._SYNC_DATA, calendars._sync_data);
			cv.put(CalendarsColumns._SYNC_MARK, calendars._sync_mark);
			cv.put(CalendarsColumns._SYNC_DIRTY, calendars._sync_dirty);
			
			if(!TextUtils.isEmpty(name))
				cv.put(CalendarsColumns.NAME, name);
			if(calendars.displayName != null && !calendars.displayName.trim().equals(""))
				cv.put(CalendarsColumns.DISPLAY_NAME, calendars.displayName);
			if(calendars.location != null && !calendars.location.trim().equals(""))
				cv.put(CalendarsColumns.LOCATION, calendars.location);
			if(calendars.alert != null && !calendars.alert.trim().equals(""))
				cv.put(CalendarsColumns.OWNER_ACCOUNT, calendars.alert);
		}
		return cv;
	}
}
