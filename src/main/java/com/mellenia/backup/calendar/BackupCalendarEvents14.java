/*
 * Converts calendar event rows between a content-provider cursor and StructCalendarEvent, and
 * writes them to or restores them from a backup. parse turns the cursor's current row into a
 * struct and replaces null text with empty strings. The three backup methods rely on that before
 * handing the struct to BackupCalendarEvents.write over a RandomAccessFile. backupCursor writes a
 * plain record, backupSmartEvent fills blank text from a stored copy and tags the record as update
 * or delete, and backupHistoryEvent writes only when the row differs from its stored copy.
 * restoreCursor and insert go the other way, building ContentValues with getContentValues and
 * inserting into or updating the provider.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.calendar.setting.CalendarConfig;
import com.mellenia.backup.parse.StructCalendarEvent;

import java.io.RandomAccessFile;

/**
 * All members are static. writeLong, writeInt and URI_CALENDAR_EVENT are reached unqualified
 * through the superclass or the implemented interface.
 */
public class BackupCalendarEvents14 extends BackupDataStream implements BackupUtils.Defs {
	
	private static final boolean DBG = false;
	private static final String TAG = "BackupCalendarEvents14";

	/**
	 * Projection used by restoreCursor when it reads an existing row back. Its 28 entries line up
	 * one-to-one with the position constants at the end of CalendarsColumns, so adding or moving a
	 * column here means renumbering those too. parse looks columns up by name, so this order does
	 * not matter to it, and parse never reads COLOR even though it is fetched.
	 */
	public static final String[] mCalendarsCols = new String[] {
		CalendarsColumns._ID,
		CalendarsColumns.CALENDARS_ID,
		CalendarsColumns.TITLE,
		CalendarsColumns.DESCRIPTION,
		CalendarsColumns.EVENT_LOCATION,
		CalendarsColumns.STATUS,
		CalendarsColumns.DTEND,
		CalendarsColumns.DTSTART,
		CalendarsColumns.DURATION,
		CalendarsColumns.EVENT_TIMEZONE,
		CalendarsColumns.ALL_DAY,
		CalendarsColumns.AVAILABILITY,
		CalendarsColumns.HAS_ALARM,
		CalendarsColumns.HAS_EXTENDED_PROPERTIES,
		CalendarsColumns.RRULE,
		CalendarsColumns.RDATE,
		CalendarsColumns.EXRULE,
		CalendarsColumns.EXDATE,
		CalendarsColumns.ORIGINAL_INSTANCE_TIME,
		CalendarsColumns.ORIGINAL_ALL_DAY,
		CalendarsColumns.LAST_DATE,
		CalendarsColumns.HAS_ATTENDEE_DATA,
		CalendarsColumns.GUESTS_CAN_MODIFY,
		CalendarsColumns.GUESTS_CAN_INVITE_OTHERS,
		CalendarsColumns.GUESTS_CAN_SEE_GUESTS,
		CalendarsColumns.ORGANIZER,
		CalendarsColumns.COLOR,
		CalendarsColumns.DELETED,
	};
	
	/**
	 * Column names of the event table and, at the end, each name's index in mCalendarsCols. The
	 * javadoc types match how parse reads each column: INTEGER ones with getInt or getLong, TEXT
	 * ones with getString.
	 */
	public static class CalendarsColumns {
        /**
         * The row id of a event.
         * <P>Type: INTEGER</P>
         */
        public static final String  _ID = "_id";
        
        /**
         * The ID of the calendar that the event belongs to.
         * <P>Type: INTEGER</P>
         */
        public static final String  CALENDARS_ID = "calendar_id";
        
        /**
         * The title of the event.
         * <P>Type: TEXT</P>
         */
        public static final String  TITLE = "title";
        
        /**
         * The description of the event.
         * <P>Type: TEXT</P>
         */
        public static final String  DESCRIPTION = "description";
        
        /**
         * Where the event takes place
         * <P>Type: TEXT</P>
         */
        public static final String EVENT_LOCATION = "eventLocation";
        
        /**
         * The status of the event.
         * <P>Type: INTEGER</P>.
         */
        public static final String  STATUS = "eventStatus";

        /**
         * The time the event starts
         * <P>Type: INTEGER (long, millis since epoch)</P>
         */
        public static final String DTSTART = "dtstart";
        
        /**
         * The time the event ends
         * <P>Type: INTEGER (long; millis since epoch)</P>
         */
        public static final String DTEND = "dtend";
        
        /**
         * The duration of the event in RFC2445 format
         * <P>Type: TEXT</P>
         */
        public static final String DURATION = "duration";
        
        /**
         * The timezone for the event.
         * <P>Type: TEXT</P>
         */
        public static final String EVENT_TIMEZONE = "eventTimezone";
        
        /**
         * Whether the event is all day.
         * If this is set to 1, the event's timezone is ignored.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String ALL_DAY = "allDay";
        
        /**
         * Whether the event is free time or busy time.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String  AVAILABILITY = "availability";
        
        /**
         * Whether the event has been deleted.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String DELETED = "deleted";

        /**
         * Whether the event has an alarm or not
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String HAS_ALARM = "hasAlarm";

        /**
         * Whether the event has extended properties or not
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";
        
        /**
         * The recurrence rule for the event.
         * <P>Type: TEXT (rfc2445 format)</P>
         */
        public static final String RRULE = "rrule";
        
        /**
         * The recurrence dates for the event.
         * <P>Type: TEXT (rfc2445 format)</P>
         */
        public static final String RDATE = "rdate";
        
        /**
         * The recurrence exception rule for the event.
         * <P>Type: TEXT (rfc2445 format)</P>
         */
        public static final String EXRULE = "exrule";
        
        /**
         * The recurrence exception dates for the event.
         * <P>Type: TEXT (rfc2445 format)</P>
         */
        public static final String EXDATE = "exdate";

        /**
         * The original instance time of the recurring event for which this event is an exception.
         * <P>Type: INTEGER (long; millis since epoch)</P>
         */
        public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";

        /**
         * The allDay status (0 or 1) of the original recurring event for which this event
         * is an exception.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String ORIGINAL_ALL_DAY = "originalAllDay";

        /**
         * The last date this event repeats on, or 0 if it never repeats
         * <P>Type: INTEGER (long; millis since epoch)</P>
         */
        public static final String LAST_DATE = "lastDate";

        /**
         * Whether or not the event has attendee data (names, emails, etc).
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";

        /**
         * Whether or not the guests can modify the event.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String GUESTS_CAN_MODIFY = "guestsCanModify";
        
        /**
         * Whether or not guests can invite their friends to the event.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
        
        /**
         * Whether or not guests can see the list of attendees.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
        
        /**
         * The color of the event.
         * <P>Type: INTEGER</P>
         */
        public static final String COLOR = "eventColor";
        
        /**
         * The organizer of the event.
         * <p>Type: TEXT</p>
         */
        public static final String ORGANIZER = "organizer";

        // Positions of the columns in mCalendarsCols
        public static final int CALENDAR_ID = 0;
        public static final int CALENDAR_CALENDARS_ID = 1;
        public static final int CALENDAR_TITLE = 2;
        public static final int CALENDAR_DESCRIPTION = 3;
        public static final int CALENDAR_EVENT_LOCATION = 4;
        public static final int CALENDAR_STATUS = 5;
        public static final int CALENDAR_DTEND = 6;
        public static final int CALENDAR_DTSTART = 7;
        public static final int CALENDAR_DURATION = 8;
        public static final int CALENDAR_EVENT_TIMEZONE = 9;
        public static final int CALENDAR_ALL_DAY = 10;
        public static final int CALENDAR_AVAILABILITY = 11;
        public static final int CALENDAR_HAS_ALARM = 12;
        public static final int CALENDAR_HAS_EXTENDED_PROPERTIES = 13;
        public static final int CALENDAR_RRULE = 14;
        public static final int CALENDAR_RDATE = 15;
        public static final int CALENDAR_EXRULE = 16;
        public static final int CALENDAR_EXDATE = 17;
        public static final int CALENDAR_ORIGINAL_INSTANCE_TIME = 18;
        public static final int CALENDAR_ORIGINAL_ALL_DAY = 19;
        public static final int CALENDAR_LAST_DATE = 20;
        public static final int CALENDAR_HAS_ATTENDEE_DATA = 21;
        public static final int CALENDAR_GUESTS_CAN_MODIFY = 22;
        public static final int CALENDAR_GUESTS_CAN_INVITE_OTHERS = 23;
        public static final int CALENDAR_GUESTS_CAN_SEE_GUESTS = 24;
        public static final int CALENDAR_ORGANIZER = 25;
        /**
         * COLOR sits at 26, ahead of DELETED at 27, matching mCalendarsCols rather than the order
         * in which the names are declared above.
         */
        public static final int CALENDAR_EVENT_COLOR = 26;
        public static final int CALENDAR_DELETED = 27;
    }


    /**
     * Writes the cursor's current row unchanged as a backup record with backupType 0. The caller
     * must already have moved the cursor onto a row. The result is false only for a null file or
     * cursor, and true whenever both are non-null.
     */
    public static boolean backupCursor(RandomAccessFile mOutput, Cursor cursor) {
    	if (mOutput == null || cursor == null) return false;
    	
    	StructCalendarEvent obj = parse(cursor);
    	// Type 0 sets this plain record apart from the 1 and 2 that backupSmartEvent and
    	// backupHistoryEvent assign.
    	obj.backupType = 0;
    	BackupCalendarEvents.write(true, mOutput, obj);
    	return true;
    }
    
    /**
     * Writes the current row as an incremental record. object, an earlier copy of the same event,
     * is used only to fill text fields that the live row has left empty. Non-empty live values
     * always win, and no numeric field is taken from object.
     */
    public static boolean backupSmartEvent(RandomAccessFile mOutput, Cursor cursor, StructCalendarEvent object) {
    	if (mOutput == null || cursor == null || object == null) return false;
    	
    	StructCalendarEvent obj = parse(cursor);
    	
    	// obj.title is never null here because parse converts null text to "", so only object's
    	// field needs the null check. Example: live title "" and stored "Dentist" gives "Dentist",
    	// while a live "Dentist 2" is kept as is.
    	if (obj.title.equals("") && object.title != null && !object.title.equals("")) {
    		obj.title = object.title;
    	}
    	
       	if (obj.description.equals("") && object.description != null && !object.description.equals("")) {
       		obj.description = object.description;
    	}
    	
       	if (obj.eventLocation.equals("") && object.eventLocation != null && !object.eventLocation.equals("")) {
       		obj.eventLocation = object.eventLocation;
    	}
    	
       	if (obj.duration.equals("") && object.duration != null && !object.duration.equals("")) {
       		obj.duration = object.duration;
    	}

       	if (obj.eventTimezone.equals("") && object.eventTimezone != null && !object.eventTimezone.equals("")) {
       		obj.eventTimezone = object.eventTimezone;
    	}

       	if (obj.rrule.equals("") && object.rrule != null && !object.rrule.equals("")) {
       		obj.rrule = object.rrule;
    	}

       	if (obj.rdate.equals("") && object.rdate != null && !object.rdate.equals("")) {
       		obj.rdate = object.rdate;
    	}

       	if (obj.exrule.equals("") && object.exrule != null && !object.exrule.equals("")) {
       		obj.exrule = object.exrule;
    	}

       	if (obj.exdate.equals("") && object.exdate != null && !object.exdate.equals("")) {
       		obj.exdate = object.exdate;
    	}

       	if (obj.organizer.equals("") && object.organizer != null && !object.organizer.equals("")) {
       		obj.organizer = object.organizer;
    	}
    	
    	// The delete type is chosen only when the stored copy was live (deleted 0) and the row is
    	// now flagged deleted, e.g. stored 0 and live 1 gives 2. Every other pair, such as stored
    	// 1 and live 1, or stored 1 and live 0, gives 1.
    	if (object.deleted == 0 && obj.deleted != 0) { // 删除
    		obj.backupType = 2;
    	} else { // 更新
    		obj.backupType = 1;
    	}
    	
    	// Passes true to write, as backupCursor does. backupHistoryEvent passes false and writes
    	// its own id and type header instead.
    	BackupCalendarEvents.write(true, mOutput, obj);
    	
    	return true;
    }
    
    /**
     * Writes a change record only when the live row differs from object in a compared field. If
     * nothing differs, the file is left untouched and true is still returned. The record is the
     * row id as a long, then the type as an int, then the live event unless it is a delete, then
     * object itself. A reader must therefore check the type to know whether one or two events
     * follow.
     */
    public static boolean backupHistoryEvent(RandomAccessFile mOutput, Cursor cursor, StructCalendarEvent object) {
    	if (mOutput == null || cursor == null || object == null) return false;
    	
    	StructCalendarEvent obj = parse(cursor);
    	
    	// The live strings come from parse and are non-null, so they sit on the left of equals; a
    	// null string in object compares unequal and counts as a change. The colour column,
    	// transparency, commentsUri and originalEvent are not compared, so a change limited to
    	// them writes nothing.
    	if (obj.calendar_id != object.calendar_id
    			|| !obj.title.equals(object.title)
    			|| !obj.description.equals(object.description)
    			|| !obj.eventLocation.equals(object.eventLocation)
    			|| obj.eventStatus != object.eventStatus
    			|| obj.dtstart != object.dtstart
    			|| obj.dtend != object.dtend
    			|| !obj.duration.equals(object.duration)
    			|| !obj.eventTimezone.equals(object.eventTimezone)
    			|| obj.allDay != object.allDay
    			|| obj.visibility != object.visibility
    			|| obj.hasAlarm != object.hasAlarm
    			|| obj.hasExtendedProperties != object.hasExtendedProperties
    			|| !obj.rrule.equals(object.rrule)
    			|| !obj.rdate.equals(object.rdate)
    			|| !obj.exrule.equals(object.exrule)
    			|| !obj.exdate.equals(object.exdate)
    			|| obj.originalInstanceTime != object.originalInstanceTime
    			|| obj.originalAllDay != object.originalAllDay
    			|| obj.lastDate != object.lastDate
    			|| obj.hasAttendeeData != object.hasAttendeeData
    			|| obj.guestsCanModify != object.guestsCanModify
    			|| obj.guestsCanInviteOthers != object.guestsCanInviteOthers
    			|| obj.guestsCanSeeGuests != object.guestsCanSeeGuests
    			|| !obj.organizer.equals(object.organizer)
    			|| obj.deleted != object.deleted) {
    		// Set below by the same rule as in backupSmartEvent. It decides whether the live event
    		// is written into the record.
    		boolean bDelete = false;
    		
    		Log.v("tag", "obj.deleted: " + obj.deleted + ", " + object.deleted);
    		
    		if (object.deleted == 0 && obj.deleted != 0) { // 删除
    			bDelete = true;
    			obj.backupType = 2;
    		} else { // 更新
    			obj.backupType = 1;
    		}
    		
    		//---obj---
        	writeLong(mOutput, obj.id);
        	writeInt(mOutput, obj.backupType);
        	
        	// A delete record leaves out the live event, so it holds only the id, the type and the
        	// stored copy.
        	if (!bDelete) {
        		BackupCalendarEvents.write(false, mOutput, obj);
        	}
    		
    		//---object---
    		BackupCalendarEvents.write(false, mOutput, object);
    	}
    	
    	return true;
    }
    
    /**
     * Restores one event into the provider. Returns null at once for a null context or object or a
     * negative id, and also when bHasCalendar is false, since only the true branch touches the
     * provider. With a calendar present, it inserts the event under its own id if no row has that
     * id, or updates the row if any compared field differs. Only the insert path yields a non-null
     * Uri, so an update or an unchanged row also returns null.
     */
    public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarEvent object) {
    	if (context == null || object == null || object.id < 0) return null;
    	
    	Uri uri = null;
    	
    	// Captured before getContentValues, because that call resets object.deleted to 0 and the
    	// fake-event check below needs the value as it was backed up.
    	int originalDeleted = object.deleted;
    	
        ContentValues initialValues = getContentValues(object);

        Uri mCalendarUri = URI_CALENDAR_EVENT;
        
        if (bHasCalendar) { // 存在
        	// When the fake-event setting is off, a backed-up event that was deleted and whose
        	// title starts with the localized fake-event hint text is skipped and not restored.
        	// Events that were not deleted, or that have an empty title, always go on to the
        	// query.
        	if (CalendarConfig.getFakeEvent() == false
        			&& originalDeleted != 0 
        			&& !TextUtils.isEmpty(object.title)) {
        		String hint = context.getString(R.string.calendar_setting_fake_event_msg);
        		if (object.title.startsWith(hint, 0)) { // FakeEvent
        			return null;
        		}
        	}
        	ContentResolver cr = context.getContentResolver();
        	// The event's own id is appended to the events URI, so the query and any later update
        	// target exactly that row.
        	Uri curi = ContentUris.withAppendedId(mCalendarUri, object.id);
        	Cursor query = cr.query(curi, BackupCalendarEvents14.mCalendarsCols, null, null, null);
        	
        	try {
        		// A null cursor is treated like an empty one, so the event is inserted. The
        		// ContentValues carry _id, so the new row keeps the backed-up id.
        		if (query == null || query.getCount() == 0) {
        			uri = cr.insert(mCalendarUri, initialValues);
        		} else if (query.moveToFirst()) {
        			StructCalendarEvent obj = parse(query);
        			// object.deleted is already 0 here, so a row the provider holds as deleted
        			// always differs and is updated to not deleted. parse sets originalEvent to
        			// "", so a backed-up event with any non-empty originalEvent is also always
        			// updated, even though getContentValues does not write that field.
        			if (object.calendar_id != obj.calendar_id
        					|| object.eventStatus != obj.eventStatus
        					|| object.dtstart != obj.dtstart
        					|| object.dtend != obj.dtend
        					|| object.allDay != obj.allDay
        					|| object.visibility != obj.visibility
        					|| object.hasAlarm != obj.hasAlarm
        					|| object.hasExtendedProperties != obj.hasExtendedProperties
        					|| object.originalInstanceTime != obj.originalInstanceTime
        					|| object.originalAllDay != obj.originalAllDay
        					|| object.lastDate != obj.lastDate
        					|| object.hasAttendeeData != obj.hasAttendeeData
        					|| object.guestsCanModify != obj.guestsCanModify
        					|| object.guestsCanInviteOthers != obj.guestsCanInviteOthers
        					|| object.guestsCanSeeGuests != obj.guestsCanSeeGuests
        					|| object.deleted != obj.deleted
        					|| !object.title.equals(obj.title)
        					|| !object.description.equals(obj.description)
        					|| !object.eventLocation.equals(obj.eventLocation)
        					|| !object.duration.equals(obj.duration)
        					|| !object.eventTimezone.equals(obj.eventTimezone)
        					|| !object.rrule.equals(obj.rrule)
        					|| !object.rdate.equals(obj.rdate)
        					|| !object.exrule.equals(obj.exrule)
        					|| !object.exdate.equals(obj.exdate)
        					|| !object.originalEvent.equals(obj.originalEvent)
        					|| !object.organizer.equals(obj.organizer)) {
        				
        				// The update count is not checked, and uri stays null on this path.
        				cr.update(curi, initialValues, null, null);
        			}
        		}
        	} finally {
        		// Closed in finally so the cursor is released even if insert, parse or update
        		// throws.
        		if (query != null) query.close();
        	}
        }
        
    	return uri;
    }
    
    /**
     * Inserts the event without checking for an existing row, unlike restoreCursor. An id of 0 is
     * rejected here while restoreCursor accepts it. The id goes into _id, and object.deleted is
     * reset to 0 as a side effect of getContentValues.
     */
    public static Uri insert(Context context, StructCalendarEvent object) {
    	if (context == null || object == null || object.id <= 0) return null;
    	
    	Uri uri = null;
    	
        ContentValues initialValues = getContentValues(object);

        Uri mCalendarUri = URI_CALENDAR_EVENT;
        
        uri = context.getContentResolver().insert(mCalendarUri, initialValues);
    	
    	return uri;
    }
    
    /**
     * Reads the cursor's current row into a new struct, so the cursor must already be on a row.
     * Columns are found by name with getColumnIndex, so any projection that includes every column
     * read here will do. Fields the event table does not supply get fixed values: the sync fields
     * "" or -1, commentsUri and originalEvent "", and transparency -1.
     */
    public static StructCalendarEvent parse(Cursor cursor) {
    	StructCalendarEvent obj = new StructCalendarEvent();
    	
    	obj.id = cursor.getLong(cursor.getColumnIndex(CalendarsColumns._ID));
    	obj._sync_account = "";
    	obj._sync_account_type = "";
    	obj._sync_id = "";
    	obj._sync_time = -1;
    	obj._sync_version = "";
    	obj._sync_local_id = -1;
    	obj._sync_dirty = -1;
    	
    	obj.calendar_id = cursor.getLong(cursor.getColumnIndex(CalendarsColumns.CALENDARS_ID));
    	obj.title = cursor.getString(cursor.getColumnIndex(CalendarsColumns.TITLE));
    	obj.description = cursor.getString(cursor.getColumnIndex(CalendarsColumns.DESCRIPTION));
    	obj.eventLocation = cursor.getString(cursor.getColumnIndex(CalendarsColumns.EVENT_LOCATION));
    	obj.eventStatus = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.STATUS));
    	obj.commentsUri = "";
    	obj.dtstart = cursor.getLong(cursor.getColumnIndex(CalendarsColumns.DTSTART));
    	obj.dtend = cursor.getLong(cursor.getColumnIndex(CalendarsColumns.DTEND));
    	obj.duration = cursor.getString(cursor.getColumnIndex(CalendarsColumns.DURATION));
    	obj.eventTimezone = cursor.getString(cursor.getColumnIndex(CalendarsColumns.EVENT_TIMEZONE));
    	obj.allDay = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.ALL_DAY));
    	// The availability column is stored in the struct's visibility field, and getContentValues
    	// writes it back to the same column.
    	obj.visibility = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.AVAILABILITY));
    	obj.transparency = -1;
    	obj.hasAlarm = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.HAS_ALARM));
    	obj.hasExtendedProperties = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.HAS_EXTENDED_PROPERTIES));
    	obj.rrule = cursor.getString(cursor.getColumnIndex(CalendarsColumns.RRULE));
    	obj.rdate = cursor.getString(cursor.getColumnIndex(CalendarsColumns.RDATE));
    	obj.exrule = cursor.getString(cursor.getColumnIndex(CalendarsColumns.EXRULE));
    	obj.exdate = cursor.getString(cursor.getColumnIndex(CalendarsColumns.EXDATE));
    	obj.originalEvent = "";
    	obj.originalInstanceTime = cursor.getLong(cursor.getColumnIndex(CalendarsColumns.ORIGINAL_INSTANCE_TIME));
    	obj.originalAllDay = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.ORIGINAL_ALL_DAY));
    	obj.lastDate = cursor.getLong(cursor.getColumnIndex(CalendarsColumns.LAST_DATE));
    	obj.hasAttendeeData = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.HAS_ATTENDEE_DATA));
    	obj.guestsCanModify = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.GUESTS_CAN_MODIFY));
    	obj.guestsCanInviteOthers = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.GUESTS_CAN_INVITE_OTHERS));
    	obj.guestsCanSeeGuests = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.GUESTS_CAN_SEE_GUESTS));
    	obj.organizer = cursor.getString(cursor.getColumnIndex(CalendarsColumns.ORGANIZER));
    	obj.deleted = cursor.getInt(cursor.getColumnIndex(CalendarsColumns.DELETED));
    	
    	if (null == obj._sync_account) {
    		obj._sync_account = "";
    	}
    	if (null == obj._sync_account_type) {
    		obj._sync_account_type = "";
    	}
    	if (null == obj._sync_id) {
    		obj._sync_id = "";
    	}
    	if (null == obj._sync_version) {
    		obj._sync_version = "";
    	}
    	// Null text becomes "" so callers can call equals on these fields without null checks.
    	// backupSmartEvent, backupHistoryEvent and restoreCursor's comparison all depend on this.
    	if (null == obj.title) {
    		obj.title = "";
    	}
    	if (null == obj.description) {
    		obj.description = "";
    	}
    	if (null == obj.eventLocation) {
    		obj.eventLocation = "";
    	}
    	if (null == obj.commentsUri) {
    		obj.commentsUri = "";
    	}
    	if (null == obj.duration) {
    		obj.duration = "";
    	}
    	if (null == obj.eventTimezone) {
    		obj.eventTimezone = "";
    	}
    	if (null == obj.rrule) {
    		obj.rrule = "";
    	}
    	if (null == obj.rdate) {
    		obj.rdate = "";
    	}
    	if (null == obj.exrule) {
    		obj.exrule = "";
    	}
    	if (null == obj.exdate) {
    		obj.exdate = "";
    	}
    	if (null == obj.originalEvent) {
    		obj.originalEvent = "";
    	}
    	if (null == obj.organizer) {
    		obj.organizer = "";
    	}
		
		return obj;
    }

	/**
	 * Builds the column values for an insert or update from the struct. _id is always included so
	 * a restored row keeps its backed-up id. Text fields that are null, empty or only whitespace
	 * are left out rather than stored as blanks; for example, a title of "  " adds no title entry.
	 * Numeric fields are always put, even when they are -1 or 0. The event colour is never
	 * written.
	 */
	private static ContentValues getContentValues(StructCalendarEvent object) {
        ContentValues values = new ContentValues();
        
        values.put(CalendarsColumns._ID, object.id);
        values.put(BackupCalendarEvents14.CalendarsColumns.CALENDARS_ID, object.calendar_id);
        if (object.title != null && !object.title.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.TITLE, object.title);
        if (object.description != null && !object.description.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.DESCRIPTION, object.description);
        if (object.eventLocation != null && !object.eventLocation.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.EVENT_LOCATION, object.eventLocation);
        values.put(BackupCalendarEvents14.CalendarsColumns.STATUS, object.eventStatus);
        values.put(BackupCalendarEvents14.CalendarsColumns.DTSTART, object.dtstart);
        values.put(BackupCalendarEvents14.CalendarsColumns.DTEND, object.dtend);
        if (object.duration != null && !object.duration.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.DURATION, object.duration);
        if (object.eventTimezone != null && !object.eventTimezone.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.EVENT_TIMEZONE, object.eventTimezone);
        values.put(BackupCalendarEvents14.CalendarsColumns.ALL_DAY, object.allDay);
        values.put(BackupCalendarEvents14.CalendarsColumns.AVAILABILITY, object.visibility);
        values.put(BackupCalendarEvents14.CalendarsColumns.HAS_ALARM, object.hasAlarm);
        values.put(BackupCalendarEvents14.CalendarsColumns.HAS_EXTENDED_PROPERTIES, object.hasExtendedProperties);
        if (object.rrule != null && !object.rrule.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.RRULE, object.rrule);
        if (object.rdate != null && !object.rdate.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.RDATE, object.rdate);
        if (object.exrule != null && !object.exrule.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.EXRULE, object.exrule);
        if (object.exdate != null && !object.exdate.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.EXDATE, object.exdate);
        values.put(BackupCalendarEvents14.CalendarsColumns.ORIGINAL_INSTANCE_TIME, object.originalInstanceTime);
        values.put(BackupCalendarEvents14.CalendarsColumns.ORIGINAL_ALL_DAY, object.originalAllDay);
        values.put(BackupCalendarEvents14.CalendarsColumns.LAST_DATE, object.lastDate);
        values.put(BackupCalendarEvents14.CalendarsColumns.HAS_ATTENDEE_DATA, object.hasAttendeeData);
        values.put(BackupCalendarEvents14.CalendarsColumns.GUESTS_CAN_MODIFY, object.guestsCanModify);
        values.put(BackupCalendarEvents14.CalendarsColumns.GUESTS_CAN_INVITE_OTHERS, object.guestsCanInviteOthers);
        values.put(BackupCalendarEvents14.CalendarsColumns.GUESTS_CAN_SEE_GUESTS, object.guestsCanSeeGuests);
        if (object.organizer != null && !object.organizer.trim().equals("")) values.put(BackupCalendarEvents14.CalendarsColumns.ORGANIZER, object.organizer);
        // This changes the caller's struct as well as the value put below, which is why
        // restoreCursor reads deleted before calling here.
        if (object.deleted != 0) object.deleted = 0; // 强制恢复未删除
        values.put(BackupCalendarEvents14.CalendarsColumns.DELETED, object.deleted);
        
        return values;
	}
}
